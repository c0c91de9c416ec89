/*
 * Reads and writes the wallpaper's config.json as JSON through Gson, mapped onto
 * LiveWallpaperConfig.
 */
package com.privolor.livewallpaper.data;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.privolor.keyboard.theme.utils.Utility;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

public class LiveWallpaperConfigReader {
    private static final String TAG = "WallpaperConfigReader";

    /**
     * Loads the wallpaper config from the given file; a missing, unreadable or malformed file
     * gives LiveWallpaperConfig.EMPTY.
     */
    public static LiveWallpaperConfig read(File configFile) {
        // The reader is closed even when parsing fails. An empty file makes Gson return null
        // rather than EMPTY, so callers still check for null.
        try (BufferedReader br = new BufferedReader(new FileReader(configFile))) {
            return new Gson().fromJson(br, LiveWallpaperConfig.class);
        } catch (IOException | JsonParseException e) {
            Log.e(TAG, "read", e);
        }
        return LiveWallpaperConfig.EMPTY;
    }

    public static void save(File configFile, LiveWallpaperConfig config) {
        // The whole config is serialized each time, so fields left null are not written.
        String json = new Gson().toJson(config);
        Utility.writeFile(configFile.getAbsolutePath(), json);
    }
}
