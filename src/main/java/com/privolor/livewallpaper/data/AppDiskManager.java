/*
 * Finds, checks and removes wallpaper folders under the "downloadedThemes/" apps directory, using
 * path helpers from the base class. A folder counts as usable when it holds a non-empty movie.mp4
 * or config.json. appDirectories treats the folder named after the running app's package
 * differently: its subfolders are the wallpapers and each is checked, while every other entry is
 * taken as it is. Instances come from the lazily created shared instance returned by get.
 */
package com.privolor.livewallpaper.data;

import android.content.Context;
import android.util.Log;

import com.privolor.keyboard.theme.utils.Utils;
import com.privolor.livewallpaper.inappcontent.DownloadPackageService;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class AppDiskManager extends AppDiskManagerBase {
    private static final String TAG = "ThemeDiskManager";
    private static AppDiskManager _instance = null;

    private AppDiskManager() {
    }

    /**
     * A throwaway LiveWallpaper is built only to reuse its file names; because && binds tighter
     * than ||, either file being present and non-empty is enough.
     */
    public static boolean appResourcesExist(File themeDir) {
        LiveWallpaper wallpaper = new LiveWallpaper();
        wallpaper.init(themeDir);

        File movieFile = wallpaper.getMovieFile();
        File movieConfig = wallpaper.getConfigFile();
        if (movieFile != null && movieFile.exists() && movieFile.length() != 0 || (movieConfig != null && movieConfig.exists() && movieConfig.length() != 0)) {
            return true;
        }
        Log.e(TAG, "no movie or config file " + themeDir.getName());
        return false;
    }

    /**
     * Checks only that the folder exists, not what it contains.
     */
    public static boolean callerThemeExists(Context context, String callerDir) {
        if (!appCallerDirectoryExists(context, callerDir)) {
            Log.e(TAG, "folder does not exist " + callerDir);
            return false;
        }
        return true;
    }

    /**
     * Created on the first call and returned on every later call.
     */
    public static AppDiskManager get() {
        if (_instance == null) {
            _instance = new AppDiskManager();
        }
        return _instance;
    }

    /**
     * mkdirs also creates missing parent folders; the File is returned either way.
     */
    public static File getOrCreateWallpaperDir(Context context, String wallpaperDirName) {
        File dir = new File(getWallpapersDir(context), wallpaperDirName);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }

    public static File getWallpapersDir(Context context) {
        return getAppsDir(context, "downloadedThemes/");
    }


    /**
     * The existence check runs first so a missing folder is logged by short name before any file
     * checks.
     */
    public static boolean appResourcesExist(Context context, String packageName, String shortName) {
        if (!appDirectoryExists(context, packageName, shortName)) {
            Log.e(TAG, "folder does not exist " + shortName);
            return false;
        }
        File themeDir = getAppDir(context, "downloadedThemes/", packageName, shortName);
        return appResourcesExist(themeDir);
    }

    public List<File> appDirectories(Context context) {
        List<File> result = new ArrayList<>();
        File mainDir = getAppsDir(context, "downloadedThemes/");
        // listFiles returns null when the path is not a readable directory, which the guard below
        // turns into an empty result.
        File[] installedThemes = mainDir.listFiles();
        if (installedThemes != null)
            for (File themeDir : installedThemes) {
                if (themeDir.getName().equals(context.getPackageName())) {  // the app's own themes live in sub directories of its package folder
                    File[] subDirectories = themeDir.listFiles();
                    for (File subDir : subDirectories) {
                        if (appResourcesExist(subDir)) {
                            Log.d(TAG, "appDirectories adding " + subDir.getAbsolutePath());
                            result.add(subDir);
                        } else {
                            Log.e(TAG, "invalid directory found " + subDir.getAbsolutePath());
                        }
                    }
                } else {
                    Log.d(TAG, "appDirectories adding " + themeDir.getAbsolutePath());
                    result.add(themeDir);
                }
            }
        return result;
    }

    /**
     * Files are removed first, then any pending download for the same package is cancelled.
     */
    public void delete(Context context, App app) {
        Utils.deleteRecursively(getAppDir(context, "downloadedThemes/", app.packageName, app.shortName));
        DownloadPackageService.doCancelDownload(context, app.packageName);
    }
}
