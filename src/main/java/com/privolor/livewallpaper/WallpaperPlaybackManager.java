package com.privolor.livewallpaper;

import android.app.WallpaperInfo;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.File;

/**
 * What the live wallpaper services play: the short name and the folders of the wallpaper handed to
 * the default and the alternate service, and which of the two the picker last set. The values are
 * kept in one preferences file that the services read when they start.
 */
public class WallpaperPlaybackManager {
    private static final String TAG = "WallpaperPlayback";
    private static final String PREFS_NAME = "wallpaper_playback";
    private static final String DEFAULT_SERVICE = "com.privolor.livewallpaper.libgdx.LibGdxLiveWallpaper";
    private static final String ALTERNATE_SERVICE = "com.privolor.livewallpaper.libgdx.LibGdxLiveWallpaperAlternate";

    private static SharedPreferences getPrefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static void putString(Context context, String key, String value) {
        getPrefs(context).edit().putString(key, value).apply();
    }

    /**
     * Returns "" for a key that was never written.
     */
    public static String getString(Context context, String key) {
        return getPrefs(context).getString(key, "");
    }

    /**
     * The picker only restarts a wallpaper whose component differs from the one already running.
     * When the default service is the system wallpaper, the next wallpaper goes to the alternate
     * service, and the other way round.
     */
    public static boolean isAlternateEnabled(Context context) {
        return isServiceActive(context, DEFAULT_SERVICE);
    }

    /**
     * True when the default service is the system wallpaper and plays this short name's folder.
     */
    public static boolean isActiveDefault(Context context, String shortName) {
        return isServiceActive(context, DEFAULT_SERVICE)
                && isFolderOf(getString(context, "wallpaper_disk_path"), shortName);
    }

    /**
     * True when the alternate service is the system wallpaper and plays this short name's folder.
     */
    public static boolean isActiveAlternate(Context context, String shortName) {
        return isServiceActive(context, ALTERNATE_SERVICE)
                && isFolderOf(getString(context, "wallpaper_disk_path_alternate"), shortName);
    }

    /**
     * True when the picker reported this short name as set ("wallpaper_set" is written from the
     * picker's result), also where the system does not tell which wallpaper is running.
     */
    public static boolean isLastSet(Context context, String shortName) {
        String set = getString(context, "wallpaper_set");
        return !set.isEmpty() && shortName.equals(getString(context, "wallpaper_shortname"));
    }

    private static boolean isFolderOf(String path, String shortName) {
        return !path.isEmpty() && new File(path).getName().endsWith("." + shortName);
    }

    private static boolean isServiceActive(Context context, String serviceClassName) {
        try {
            WallpaperInfo info = WallpaperManager.getInstance(context).getWallpaperInfo();
            return info != null
                    && context.getPackageName().equals(info.getPackageName())
                    && serviceClassName.equals(info.getServiceName());
        } catch (Exception e) {
            Log.e(TAG, "isServiceActive", e);
            return false;
        }
    }
}
