package com.privolor.livewallpaper.data;

import android.content.Context;

import java.util.List;

/**
 * Looks up installed wallpapers by package name in the list InstalledAppRepository last fetched.
 */
public class AppManager {
    private static AppManager _instance = null;

    private final Context context;

    private AppManager(Context context) {
        this.context = context;
    }

    /**
     * Lazy singleton holding the application context.
     */
    public static AppManager getInstance(Context context) {
        if (_instance == null) {
            _instance = new AppManager(context.getApplicationContext());
        }
        return _instance;
    }

    /**
     * Returns null when the package is not in the fetched list; callers refresh the repository and
     * ask again.
     */
    public LiveWallpaper getAppByPackageName(String packageName) {
        List<LiveWallpaper> installedApps = InstalledAppRepository.get().getInstalledApps();
        synchronized (installedApps) {
            for (LiveWallpaper app : installedApps) {
                if (app.packageName != null && app.packageName.equals(packageName)) {
                    return app;
                }
            }
        }
        return null;
    }
}
