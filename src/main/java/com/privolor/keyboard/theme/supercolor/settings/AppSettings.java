package com.privolor.keyboard.theme.supercolor.settings;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Base URLs of the app's servers. The media CDN (images/, videos/, callerthemes/) and the resource
 * CDN (wallpaper packages and effects) come with the server config; until a config has arrived the
 * default hosts are used. Every base ends with "/".
 */
public class AppSettings {

    private static final String API_BASE_URL = "https://config.example/";

    private static final String SERVER_BASE_URL = "https://files.example/";

    private static final String DEFAULT_CDN = "https://media-cdn.example/";

    private static final String DEFAULT_RES_CDN = "https://files.example/";

    /**
     * Base of the config server's getconfig.php and getcountry.php.
     */
    public static String getApiBaseUrl() {
        return API_BASE_URL;
    }

    /**
     * Base of the file server, whose "res/" folder holds the wallpaper packages by name.
     */
    public static String getServerBaseUrl() {
        return SERVER_BASE_URL;
    }

    /**
     * Media CDN from the config, followed by "images/", "videos/" or "callerthemes/".
     */
    public static String getBaseUrl(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString("key_pref_cdn", DEFAULT_CDN);
    }

    /**
     * A null cdn (a config without one) removes the stored value, so the default is used again.
     */
    public static void setCdn(Context context, String cdn) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("key_pref_cdn", cdn).apply();
    }

    /**
     * Resource CDN from the config, followed by a resource path.
     */
    public static String getResourceBaseUrl(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString("key_pref_res_cdn", DEFAULT_RES_CDN);
    }

    public static void setResCdn(Context context, String resCdn) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("key_pref_res_cdn", resCdn).apply();
    }
}
