/*
 * Models the configuration reply from the server, read and written with Gson and cached as JSON in
 * the default SharedPreferences under PREF_KEY_RESPONSE_NEW. fromJsonString never returns null,
 * and a config counts as empty exactly when cdn is null. save skips empty configs, so the cache
 * holds only replies with a cdn value. The has methods test which paired or promoted content the
 * reply carries.
 */
package com.privolor.keyboard.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;
import com.privolor.keyboard.theme.utils.StringUtils;
import com.privolor.livewallpaper.data.AppAttrib;

public class ConfigResponse {

    public static final String PREF_KEY_RESPONSE_NEW = "config_response_new";

    @SerializedName("application")
    private PromotedAppConfig premiumApp;

    @SerializedName("application_callscreen")
    private PromotedAppConfig callscreenApp;

    @SerializedName("app_icon")
    private String appIcon;

    @SerializedName("cdn")
    private String cdn;

    @SerializedName("res_cdn")
    private String resCdn;

    @SerializedName("preview_image")
    private String previewImage;

    @SerializedName("preview_video")
    private String previewVideo;

    @SerializedName("cover_image")
    private String coverImage;


    /**
     * The JSON key is the literal string uri.help, dot included.
     */
    @SerializedName("uri.help")
    public String helpUrl;

    /**
     * Gson leaves these ints at 0 when their keys are missing.
     */
    @SerializedName("is_top")
    private int isTop;

    @SerializedName("is_unity")
    private int isUnity;

    @SerializedName("pairedCallscreen")
    public PairedCallScreen pairedCSA;

    @SerializedName("pairedWallpaper")
    public AppAttrib pairedLW;

    @SerializedName("shortname")
    private String shortname;

    @SerializedName("title")
    private String title;

    @SerializedName("uuid")
    private String uuid;

    /**
     * Starts from an empty instance: if parsing throws, the assignment never happens and that
     * instance is returned. Gson returns null for an empty string, which is what load reads when
     * nothing is cached, and that null is also replaced by an empty instance.
     */
    public static ConfigResponse fromJsonString(String jsonString) {
        Gson gson = new GsonBuilder().create();
        ConfigResponse config = new ConfigResponse();
        try {
            config = gson.fromJson(jsonString, ConfigResponse.class);
            if (config == null) {
                config = new ConfigResponse();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return config;
    }

    public static ConfigResponse load(Context context) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String jsonData = prefs.getString(PREF_KEY_RESPONSE_NEW, "");
        return fromJsonString(jsonData);
    }

    public String getAppIcon() {
        return appIcon;
    }

    public PromotedAppConfig getCallscreenApp() {
        return callscreenApp;
    }

    public String getCdn() {
        return cdn;
    }

    public String getCoverImage() {
        return coverImage;
    }

    public int getIsTop() {
        return isTop;
    }

    public int getIsUnity() {
        return isUnity;
    }

    public PairedCallScreen getPairedCallscreen() {
        return pairedCSA;
    }

    public AppAttrib getPairedWallpaper() {
        return pairedLW;
    }

    public PromotedAppConfig getPremiumApp() {
        return premiumApp;
    }

    public String getPreviewImage() {
        return previewImage;
    }

    public String getPreviewVideo() {
        return previewVideo;
    }

    public String getResCdn() {
        return resCdn;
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

    public boolean hasCdn() {
        return cdn != null;
    }

    /**
     * Checks only that a wallpaper object is present; hasPairedLW also requires its shortname to
     * be non-empty.
     */
    public boolean hasLiveWallpaper() {
        return pairedLW != null;
    }

    /**
     * Requires a paired call screen whose shortname StringUtils.isNotEmpty accepts.
     */
    public boolean hasPairedCSA() {
        return pairedCSA != null && StringUtils.isNotEmpty(pairedCSA.getShortname());
    }

    /**
     * True only when shortname, previewImage and previewVideo are all non-null and non-empty.
     */
    public boolean hasPairedKeyboard() {

        return shortname != null && !shortname.isEmpty() &&
                previewImage != null && !previewImage.isEmpty() &&
                previewVideo != null && !previewVideo.isEmpty();

    }

    public boolean hasPairedLW() {
        return pairedLW != null && StringUtils.isNotEmpty(pairedLW.shortname);
    }

    public boolean isEmpty() {
        return !hasCdn();
    }

    /**
     * apply writes the preference asynchronously; an empty config returns early, so a failed or
     * blank reply never overwrites an earlier cached one.
     */
    public void save(Context context) {
        if (isEmpty()) {
            return;
        }
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefs.edit().putString(PREF_KEY_RESPONSE_NEW, toJsonString()).apply();
    }

    /**
     * Returns the empty string if Gson throws.
     */
    public String toJsonString() {
        String string = "";
        Gson gson = new GsonBuilder().create();
        try {
            string = gson.toJson(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return string;
    }

    @Override
    public String toString() {
        return toJsonString();
    }
}
