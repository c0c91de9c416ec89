/*
 * Holds one promoted app entry that Gson fills from the keys named in the SerializedName
 * annotations; its getters return the parsed values, and any key absent from the JSON leaves null.
 */
package com.privolor.keyboard.data;

import com.google.gson.annotations.SerializedName;

public class PromotedAppConfig {

    @SerializedName("preview")
    private String preview;

    @SerializedName("preview_video")
    private String previewVideo;

    @SerializedName("title")
    private String title;

    @SerializedName("url")
    private String url;

    @SerializedName("uuid")
    private String uuid;

    public String getPreview() {
        return preview;
    }

    public String getPreviewVideo() {
        return previewVideo;
    }

    public String getTitle() {
        return title;
    }

    public String getUrl() {
        return url;
    }

    public String getUuid() {
        return uuid;
    }
}
