/*
 * Hands the wallpaper_disk_path key to the WaveLiveWallpaper base through setDiskPath.
 */
package com.privolor.livewallpaper.libgdx;

public class LibGdxLiveWallpaper extends WaveLiveWallpaper {

    @Override
    protected void useDiskPathPreference() {
        setDiskPath("wallpaper_disk_path");
    }
}
