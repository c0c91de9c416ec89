package com.privolor.testing;

import android.app.WallpaperInfo;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.service.wallpaper.WallpaperService;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

/**
 * Android's wallpaper service under Robolectric (robolectric.properties registers it in place of Robolectric's own
 * shadow, which names an SDK 36 class that the SDK 35 jar lacks): it keeps the live wallpaper that the system picker
 * set and answers getWallpaperInfo() with it, null while none is set.
 */
@Implements(WallpaperManager.class)
public class ShadowLiveWallpaperManager {

    private static WallpaperInfo wallpaperInfo;

    @Implementation
    protected WallpaperInfo getWallpaperInfo() {
        return wallpaperInfo;
    }

    /** What the system picker does when the user sets the live wallpaper of this component. */
    public static void setLiveWallpaper(ComponentName component) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent service = new Intent(WallpaperService.SERVICE_INTERFACE).setComponent(component);
        wallpaperInfo = new WallpaperInfo(context,
                context.getPackageManager().resolveService(service, PackageManager.GET_META_DATA));
    }

    @Resetter
    public static void reset() {
        wallpaperInfo = null;
    }
}
