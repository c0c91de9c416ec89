package com.privolor.livewallpaper.vfx;

import android.util.Log;

import com.google.gson.Gson;
import com.privolor.keyboard.theme.utils.StringUtils;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.Reader;
import java.io.Writer;

/**
 * The effects chosen for one wallpaper, by title ("none" for no effect). It is stored as
 * vfx_config.json inside the wallpaper folder, where the preview and the live wallpaper read it.
 */
public class VfxConfigFile {
    private static final String TAG = "VfxConfigFile";
    private static final String FILE_NAME = "vfx_config.json";

    public String overlayVfx;
    public String touchVfx;

    /**
     * path is the wallpaper folder.
     */
    public void save(String path) {
        File file = new File(path, FILE_NAME);
        try (Writer writer = new FileWriter(file)) {
            new Gson().toJson(this, writer);
        } catch (Exception e) {
            Log.e(TAG, "save " + file, e);
        }
    }

    /**
     * Never returns null: a missing or unreadable file gives a config with no effects.
     */
    public static VfxConfigFile load(String path) {
        File file = new File(path, FILE_NAME);
        if (file.exists()) {
            try (Reader reader = new FileReader(file)) {
                VfxConfigFile config = new Gson().fromJson(reader, VfxConfigFile.class);
                if (config != null) {
                    return config;
                }
            } catch (Exception e) {
                Log.e(TAG, "load " + file, e);
            }
        }
        return new VfxConfigFile();
    }

    public boolean hasOverlayVfx() {
        return StringUtils.isNotEmpty(overlayVfx);
    }

    public boolean hasTouchVfx() {
        return StringUtils.isNotEmpty(touchVfx);
    }
}
