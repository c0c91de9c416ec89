package com.privolor.livewallpaper.events;

/**
 * Tells that the package of a wallpaper has been downloaded.
 */
public class NewThemeDownloaded {
    public String packageName;
}
