package com.privolor.keyboard.theme.utils;

/**
 * Package names of the companion apps and their store links.
 */
public class Constants {

    private Constants() {
    }

    /**
     * Store page prefix; the app id follows, and further parameters start with "&".
     */
    public static final String PLAY_STORE_URL_PREFIX = "https://play.google.com/store/apps/details?id=";

    /**
     * The keyboard app that applies this app's themes, published under two package names.
     */
    public static final String WAVE_KEYBOARD_PACKAGE = "com.privolor.keyboard";
    public static final String WAVE_KEYBOARD_ALT_PACKAGE = "com.privolor.keyboard.lite";
    public static final String WAVE_KEYBOARD_STORE_URL = PLAY_STORE_URL_PREFIX + WAVE_KEYBOARD_PACKAGE;

    /**
     * The live wallpapers app.
     */
    public static final String LIVE_WALLPAPER_PACKAGE = "com.privolor.livewallpaper";
    public static final String WAVE_LW_STORE_URL = PLAY_STORE_URL_PREFIX + LIVE_WALLPAPER_PACKAGE;
}
