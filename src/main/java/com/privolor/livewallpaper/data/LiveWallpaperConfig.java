package com.privolor.livewallpaper.data;

import java.util.List;

/**
 * The config.json of a wallpaper folder, e.g.
 * {"type":"slideshow","minAppVersion":"1","images":["image_0.png","image_1.png"]}. The image paths
 * are relative to the wallpaper folder.
 */
public class LiveWallpaperConfig {
    /**
     * Returned when the folder has no config.json.
     */
    public static final LiveWallpaperConfig EMPTY = new LiveWallpaperConfig();

    public String type;
    public String minAppVersion;
    public List<String> images;
}
