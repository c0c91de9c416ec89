package com.privolor.livewallpaper.data;

import android.content.Context;

import java.io.File;

/**
 * Where downloaded wallpapers and call screens live in the app's internal storage. Nothing here
 * creates a directory.
 */
public class AppDiskManagerBase {

    /**
     * The sub directory of the files dir, e.g. "downloadedThemes/" or "callerThemes/"; "" gives the
     * files dir itself.
     */
    public static File getAppsDir(Context context, String subDirectory) {
        return new File(context.getFilesDir(), subDirectory);
    }

    /**
     * A package unzips into a folder named after the package; the short name is part of the
     * package name and does not add to the path.
     */
    public static File getAppDir(Context context, String directory, String packageName, String shortName) {
        return new File(getAppsDir(context, directory), packageName);
    }

    public static boolean appDirectoryExists(Context context, String packageName, String shortName) {
        return getAppDir(context, "downloadedThemes/", packageName, shortName).isDirectory();
    }

    public static boolean appCallerDirectoryExists(Context context, String callerDir) {
        return new File(getAppsDir(context, "callerThemes/"), callerDir).isDirectory();
    }
}
