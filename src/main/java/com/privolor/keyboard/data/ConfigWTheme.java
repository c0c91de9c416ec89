/*
 * Caches a smaller configuration, a cdn value and a paired wallpaper, as JSON in the default
 * SharedPreferences under PREF_KEY_CONFIG_WTHEME.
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

public class ConfigWTheme {

    private static final String PREF_KEY_CONFIG_WTHEME = "prefs_key_config_wtheme";
    @SerializedName("cdn")
    private String cdn;

    @SerializedName("paired_lw")
    private AppAttrib pairedLW;

    /**
     * Unlike ConfigResponse, this returns null in three cases: when parsing throws, when Gson
     * yields null for the empty string read when nothing is stored, or when cdn fails the
     * StringUtils.isEmpty test; read passes that null on to its caller.
     */
    private static ConfigWTheme fromJsonString(String jsonString) {
        Gson gson = new GsonBuilder().create();
        ConfigWTheme config = null;
        try {
            config = gson.fromJson(jsonString, ConfigWTheme.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (config != null && StringUtils.isEmpty(config.cdn)) {
            return null;
        }
        return config;
    }

    public static ConfigWTheme read(Context context) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String jsonData = prefs.getString(PREF_KEY_CONFIG_WTHEME, "");
        return fromJsonString(jsonData);
    }

    private String toJsonString() {
        String string = "";
        Gson gson = new GsonBuilder().create();
        try {
            string = gson.toJson(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return string;
    }

    public String getCdn() {
        return cdn;
    }

    public AppAttrib getPairedLW() {
        return pairedLW;
    }

    /**
     * Serializes twice, once for the check and once to store; only a Gson exception produces the
     * empty string that makes save return early.
     */
    public void save(Context context) {
        if (StringUtils.isEmpty(toJsonString()))
            return;

        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefs.edit().putString(PREF_KEY_CONFIG_WTHEME, toJsonString()).apply();
    }

}
