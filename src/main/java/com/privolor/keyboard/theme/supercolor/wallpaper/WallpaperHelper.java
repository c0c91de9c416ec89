/*
 * Supports the live wallpaper flow: finding out by reflection whether the libGDX wallpaper classes
 * are in the app, checking whether a wallpaper's resources are already on disk, and opening the
 * system live wallpaper chooser for a downloaded wallpaper. launchDiskWallpaper checks the module
 * first. It then stores the short name and disk path through WallpaperPlaybackManager before
 * starting the chooser, picking the primary or the alternate component from that manager's flag.
 */
package com.privolor.keyboard.theme.supercolor.wallpaper;

import android.app.Activity;
import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import com.privolor.keyboard.theme.utils.FirebaseHelper;
import com.privolor.keyboard.theme.utils.StringUtils;
import com.privolor.livewallpaper.WallpaperPlaybackManager;
import com.privolor.livewallpaper.data.AppDiskManager;
import com.privolor.livewallpaper.data.LiveWallpaper;

public class WallpaperHelper {
    /**
     * The two components use distinct request codes, so the activity's result callback can tell
     * which one was requested.
     */
    private static final int LW_SET_REQUEST_CODE = 1234;
    private static final int LW_ALTERNATE_SET_REQUEST_CODE = 4321;

    /**
     * Class.forName succeeds only when the class is on the classpath. A missing class is only
     * logged, while any other Exception is also reported through FirebaseHelper. Either way the
     * result is false.
     */
    public static boolean isLibgdxModuleInstalled() {
        boolean isInstalled = false;
        try {
            Class.forName("com.privolor.livewallpaper.libgdx.LibGdxLiveWallpaper");
            isInstalled = true;
        } catch (ClassNotFoundException e) {
            Log.e("WallpaperHelper", "isLibgdxModuleInstalled - ClassNotFoundException", e);
        } catch (Exception e) {
            Log.e("WallpaperHelper", "isLibgdxModuleInstalled", e);
            FirebaseHelper.logException(e);
        }
        return isInstalled;
    }

    /**
     * An empty short name returns false. Otherwise the package name is built as
     * "com.privolor.livewallpaper." plus the short name, as the gallery fragment does.
     */
    public static boolean isWallpaperOnDisk(Context context, String shortName) {
        if (StringUtils.isEmpty(shortName)) {
            return false;
        }
        String LW_PACKAGE_PREFIX = "com.privolor.livewallpaper";
        return AppDiskManager.appResourcesExist(context, LW_PACKAGE_PREFIX + "." + shortName, shortName);
    }

    public static void launchDiskWallpaper(Activity context, LiveWallpaper wallpaper) {
        // Stops before writing any playback settings, so a missing module leaves the stored
        // wallpaper choice unchanged.
        if (!isLibgdxModuleInstalled()) {
            Log.w("WallpaperHelper", "onLaunchDiskWallpaper - Libgdx is missing or an error occurred. Skipping");
            Toast.makeText(context, "Wallpaper module missing. Please restart and try again.", Toast.LENGTH_LONG).show();
            return;
        }

        Log.d("WallpaperHelper", "onLaunchDiskWallpaper");
        String wallpaperDiskPath = wallpaper.getPath();
        WallpaperPlaybackManager.putString(context, "wallpaper_shortname", wallpaper.shortName);

        // The disk path is written under a key specific to the chosen component before the chooser
        // starts. The primary and alternate paths are stored separately.
        if (WallpaperPlaybackManager.isAlternateEnabled(context)) {
            Log.d("WallpaperHelper", "launching LibGdxLiveWallpaperAlternate ");
            WallpaperPlaybackManager.putString(context, "wallpaper_disk_path_alternate", wallpaperDiskPath);

            Intent intent = new Intent(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER);
            ComponentName componentName = new ComponentName(context, "com.privolor.livewallpaper.libgdx.LibGdxLiveWallpaperAlternate");
            intent.putExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT, componentName);
            try {
                context.startActivityForResult(intent, LW_ALTERNATE_SET_REQUEST_CODE);
            } catch (ActivityNotFoundException e) {
                FirebaseHelper.logException(e);
                Toast.makeText(context, "Live wallpaper not supported", Toast.LENGTH_SHORT).show();
            }
        } else {
            Log.d("WallpaperHelper", "launching LibGdxLiveWallpaper ");
            WallpaperPlaybackManager.putString(context, "wallpaper_disk_path", wallpaperDiskPath);

            Intent intent = new Intent(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER);
            ComponentName componentName = new ComponentName(context, "com.privolor.livewallpaper.libgdx.LibGdxLiveWallpaper");
            intent.putExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT, componentName);
            try {
                context.startActivityForResult(intent, LW_SET_REQUEST_CODE);
            } catch (ActivityNotFoundException e) {
                FirebaseHelper.logException(e);
                Toast.makeText(context, "Live wallpaper not supported", Toast.LENGTH_SHORT).show();
            }
        }
    }
}
