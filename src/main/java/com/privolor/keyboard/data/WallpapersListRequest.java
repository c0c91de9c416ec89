package com.privolor.keyboard.data;

import com.google.gson.annotations.SerializedName;

/**
 * Gson body of the best live wallpapers request; an empty uuid asks for the general list.
 */
public class WallpapersListRequest {

    @SerializedName("uuid")
    private String uuid;

    public WallpapersListRequest(String uuid) {
        this.uuid = uuid;
    }
}
