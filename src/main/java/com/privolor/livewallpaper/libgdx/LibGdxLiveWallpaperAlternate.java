/*
 * Second wallpaper service with the same scene as LibGdxLiveWallpaper, reading its folder from
 * wallpaper_disk_path_alternate. The picker only restarts a wallpaper when the component changes,
 * so a new wallpaper goes to whichever of the two is not running.
 */
package com.privolor.livewallpaper.libgdx;

public class LibGdxLiveWallpaperAlternate extends WaveLiveWallpaper {

    @Override
    protected void useDiskPathPreference() {
        setDiskPath("wallpaper_disk_path_alternate");
    }
}
