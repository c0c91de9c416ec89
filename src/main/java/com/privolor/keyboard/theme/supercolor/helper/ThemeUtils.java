/*
 * Static helpers that return the keyboard's package name and the names derived from it, and read
 * premium app details from the config with fixed fallbacks. They also check whether an installed
 * keyboard app is older than a minimum version. Each config getter calls ConfigResponse.load
 * itself on every call.
 */
package com.privolor.keyboard.theme.supercolor.helper;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.Log;

import com.privolor.keyboard.data.ConfigResponse;
import com.privolor.keyboard.theme.utils.Constants;
import com.privolor.keyboard.theme.utils.Utility;

public class ThemeUtils {

    private static String TAG = "ThemeUtils";

    /*
     * Package name of the keyboard target app
     */
    public static String getKeyboardPackageName() {
        return "com.privolor.keyboard.theme.ghostanimatedkeyboard";
    }
    /*
    * Keyboard display name
    */
    public static String getKeyboardDisplayName() {
        return Utility.toShortName(getKeyboardPackageName());
    }
    /**
     * Returns the keyboard display name with dots replaced by underscores.
     */
    public static String getKeyboardPackageKey() {
        // For example, a display name a.b becomes a_b. The dot is escaped because replaceAll
        // treats its first argument as a regex.
        return ThemeUtils.getKeyboardDisplayName().replaceAll("\\.", "_");
    }


    /**
     * Returns an empty string rather than null when the config, its premium app or the preview is
     * missing.
     */
    public static String getPremiumAppPreview(Context context) {
        ConfigResponse configResponse = ConfigResponse.load(context);
        if (configResponse == null || configResponse.getPremiumApp() == null || TextUtils.isEmpty(configResponse.getPremiumApp().getPreview())) {
            return "";
        }
        return configResponse.getPremiumApp().getPreview();
    }

    /**
     * Returns null when the config reports itself empty, and the premium app's title otherwise.
     */
    public static String getPremiumAppTitle(Context context) {
        ConfigResponse configResponse = ConfigResponse.load(context);
        if (!configResponse.isEmpty()) {
            return configResponse.getPremiumApp().getTitle();
        } else {
            return null;
        }
    }
    /**
     * Any exception while reading the URL, such as one from a missing premium app, falls back to a
     * fixed store link.
     */
    public static String getPremiumAppUrl(Context context) {
        ConfigResponse configResponse = ConfigResponse.load(context);
        String url;
        try{
            url = configResponse.getPremiumApp().getUrl();
        }catch (Exception e){
            url = "https://play.google.com/store/apps/details?id=com.privolor.livewallpaper";
        }
        return url;
    }
    public static String getPremiumAppPreviewVideo(Context context) {
        ConfigResponse configResponse = ConfigResponse.load(context);
        if (configResponse == null || configResponse.getPremiumApp() == null || TextUtils.isEmpty(configResponse.getPremiumApp().getPreviewVideo())) {
            return "https://media-cdn.example/api/sys-files/6262aaa9cbdfc_downloadPremiumapp_promo_video.mp4";
        }
        return configResponse.getPremiumApp().getPreviewVideo();
    }
    public static String getKeyboardName() {
        return getKeyboardDisplayName();
    }

    /**
     * Reads the versionName of the app installed under Constants.WAVE_KEYBOARD_PACKAGE and
     * compares it with 1.62.6. When that app is not installed, the result is false, so an absent
     * keyboard is not reported as outdated.
     */
    public static boolean isKeyboardVersionBelowMinimum(Context context) {
        AppVersion appVersion = null;
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(Constants.WAVE_KEYBOARD_PACKAGE, 0);
            appVersion = new AppVersion(packageInfo.versionName);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "isKeyboardVersionBelowMinimum", e);
        }
        if (appVersion == null) {
            return false;
        }
        // Returns whether the installed version is below 1.62.6.
        return !appVersion.isAtLeast(new AppVersion("1.62.6"));
    }
}
