/*
 * Holds one call-screen entry read by Gson. Each field is filled from the JSON key named in its
 * SerializedName annotation, and the getters return those values unchanged, so a key absent from
 * the JSON comes back as null.
 */
package com.privolor.keyboard.data;

import com.google.gson.annotations.SerializedName;

public class CallScreen {

    @SerializedName("preview")
    private String preview;
    @SerializedName("preview_video")
    private String previewVideo;
    @SerializedName("resources")
    private String resources;
    @SerializedName("shortname")
    private String shortname;
    @SerializedName("title")
    private String title;
    @SerializedName("uuid")
    private String uuid;

    public String getPreview() {
        return preview;
    }

    public String getPreviewVideo() {
        return previewVideo;
    }

    public String getResources() {
        return resources;
    }

    public String getShortname() {
        return shortname;
    }

    public String getTitle() {
        return title;
    }

    public String getUuid() {
        return uuid;
    }

}
