/*
 * Holds a paired call screen parsed by Gson; the field video_url is filled from the JSON key
 * preview_video, and getVideoUrl returns it.
 */
package com.privolor.keyboard.data;

import com.google.gson.annotations.SerializedName;

public class PairedCallScreen {
    @SerializedName("shortname")
    public String shortname;

    @SerializedName("preview_video")
    public String video_url;

    @SerializedName("preview")
    public String preview;

    @SerializedName("resources")
    public String resources;

    public String getPreview() {
        return preview;
    }

    public String getShortname() {
        return shortname;
    }

    public String getVideoUrl() {
        return video_url;
    }
}
