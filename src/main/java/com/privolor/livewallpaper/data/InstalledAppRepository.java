/*
 * Keeps an in-memory list of installed wallpapers, rebuilt from the folders that AppDiskManager
 * reports, and compares it with the app list from the server. fetchInstalledApps must run before
 * the list or getAppsToRemove reflect the disk. The list object itself is shared and refilled in
 * place.
 */
package com.privolor.livewallpaper.data;

import android.util.Log;

import com.privolor.keyboard.theme.utils.FirebaseHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class InstalledAppRepository extends BaseInstalledAppRepository {
    private static final String TAG = "ThemesRepo";
    private static InstalledAppRepository _instance = null;
    List<LiveWallpaper> installedApps = new ArrayList<>();

    public static InstalledAppRepository get() {
        if (_instance == null) {
            _instance = new InstalledAppRepository();
        }
        return _instance;
    }

    @Override
    public void fetchInstalledApps(String caller) {
        FirebaseHelper.log(TAG, "fetchInstalledApps " + caller);
        // Clear and refill happen under the list's own lock, so other code locking on the same
        // list never sees it half-built.
        synchronized (installedApps) {
            installedApps.clear();
            List<File> themeDirectories = AppDiskManager.get().appDirectories(context);
            for (File themeDirectory : themeDirectories) {
                LiveWallpaper installedApp = new LiveWallpaper();
                installedApp.init(themeDirectory);
                installedApps.add(installedApp);
            }
        }
    }

    @Override
    public List<AppAttrib> getAppsToRemove(List<AppAttrib> appsOnServer) {
        List<AppAttrib> appsToRemove = new ArrayList<>();
        Log.d(TAG, "appAtribs " + appsToRemove);
        Log.d(TAG, "installedApps " + installedApps);
        for (App installedApp : installedApps) {
            for (AppAttrib serverApp : appsOnServer) {
                if (serverApp.packageName != null && serverApp.packageName.equals(installedApp.packageName))
                {
                    appsToRemove.add(serverApp);
                } else if (serverApp.shortname != null && serverApp.shortname.equals(installedApp.shortName))
                {
                    appsToRemove.add(serverApp);
                }

            }
        }
        return appsToRemove;
    }

    /**
     * Returns the same list that fetchInstalledApps refills, not a copy.
     */
    public List<LiveWallpaper> getInstalledApps() {
        return installedApps;
    }
}
