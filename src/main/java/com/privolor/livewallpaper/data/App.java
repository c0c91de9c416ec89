/*
 * Describes one installed wallpaper: its package name, short name, optional directory and
 * preferences, plus a preview image URI that is resolved on first request and then cached. When
 * the wallpaper has a directory, the preview is a file inside it; otherwise, or if no preview file
 * exists, it falls back to a bundled placeholder resource. Equality is decided by name fields
 * rather than object identity.
 */
package com.privolor.livewallpaper.data;

import android.content.SharedPreferences;
import android.net.Uri;

import androidx.annotation.DrawableRes;

import com.privolor.keyboard.theme.supercolor.R;

import java.io.File;

public class App {
    /**
     * Null means the wallpaper is not backed by a directory on disk, and fromFile reports exactly
     * that.
     */
    protected File appDirectory;
    public String packageName;
    public String shortName;
    private SharedPreferences prefs;
    private Uri previewImageUri;


    private enum PreviewImage {
        PLACEHOLDER(R.drawable.image_loading_placeholder, "image_loading_placeholder");

        @DrawableRes
        private int resId;
        private String resName;

        PreviewImage(@DrawableRes int resId, String resName) {

            this.resId = resId;
            this.resName = resName;
        }

        /**
         * Builds an android.resource URI from a fixed package and the resource name; resId plays
         * no part in it.
         */
        String path() {
            return "android.resource://com.privolor.keyboard.theme.ghostanimatedkeyboard/drawable/" + resName;
        }
    }

    public boolean fromFile() {
        return appDirectory != null;
    }

    public SharedPreferences getPrefs() {
        return prefs;
    }

    /**
     * The png is checked before the jpg, so the png wins when both exist; returns null when
     * neither exists.
     */
    public File getPreviewImageFile() {
        File previewInTheme = new File(appDirectory, "previewLW.png");
        File previewInThemeJpg = new File(appDirectory, "previewLW.jpg");

        if (previewInTheme.exists())
            return previewInTheme;
        if (previewInThemeJpg.exists())
            return previewInThemeJpg;
        return null;
    }

    private String getPreviewImagePlaceholder() {
        return PreviewImage.PLACEHOLDER.path();
    }

    /**
     * Removes every occurrence of the prefix, not just a leading one; e.g.
     * "com.privolor.livewallpaper.rain" with that prefix gives "rain".
     */
    public static String getShortName(String packageName, String namePrefix) {
        return packageName.replace(namePrefix, "");
    }

    public boolean isEqual(App anotherWallpaper) {
        return isEqual(anotherWallpaper.packageName, anotherWallpaper.shortName);
    }

    /**
     * A null shortname acts as a wildcard so only the package must match, e.g. ("pkg", null)
     * matches {pkg/rain}; an instance with a null name of its own never matches.
     */
    public boolean isEqual(String packageName, String shortname) {
        return this.packageName != null && this.shortName != null && this.packageName.equals(packageName) && (shortname == null || this.shortName.equals(shortname));
    }

    public Uri previewImageUri() {
        // The first result is kept, so a preview file that appears later is not picked up by this
        // instance.
        if (previewImageUri == null) {
            if (fromFile()) {
                File file = getPreviewImageFile();
                if (file != null) {
                    previewImageUri = Uri.fromFile(file);
                }
            }
            // Reached when there is no directory or no preview file; because of this fallback the
            // method does not return null.
            if (previewImageUri == null) {
                previewImageUri = Uri.parse(getPreviewImagePlaceholder());
            }
        }
        return previewImageUri;
    }

    public void setPrefs(SharedPreferences prefs) {
        this.prefs = prefs;
    }

    @Override
    public String toString() {
        return "{" + packageName + "/" + shortName + "}";
    }
}
