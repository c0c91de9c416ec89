package com.privolor.keyboard.theme.supercolor.ads;

import android.content.Context;
import android.preference.PreferenceManager;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

/**
 * First-run flow and startup ad settings from the remote config. The language screen and the
 * onboarding pager are shown while switched on and not yet shown; SessionStats records when they
 * were shown.
 */
public class OnboardingConfigHelper {

    private static FirebaseRemoteConfig config() {
        return FirebaseRemoteConfig.getInstance();
    }

    /**
     * Longest time the splash waits for the startup ads, in milliseconds.
     */
    public static long getSplashTimeout() {
        return config().getLong("onboarding_splash_timeout_ms");
    }

    /**
     * Label of the home wallpaper button; empty keeps the layout's own text.
     */
    public static String getWallpaperButtonText() {
        return config().getString("onboarding_wallpaper_button_text");
    }

    /**
     * Whether a native ad is loaded ahead during the splash and onboarding for the home screen.
     */
    public static boolean isBufferedNativeEnabled() {
        return config().getBoolean("onboarding_buffered_native_enabled");
    }

    public static boolean isStartupAdEnabled() {
        return config().getBoolean("onboarding_startup_ad_enabled");
    }

    /**
     * Whether the keyboard themes button runs the keyboard flow instead of its own screen.
     */
    public static boolean isSingleKeyboardButton() {
        return config().getBoolean("onboarding_single_keyboard_button");
    }

    public static boolean isNativeAdEnabled() {
        return config().getBoolean("onboarding_native_ad_enabled");
    }

    public static boolean shouldShowLanguageScreen(Context context) {
        return config().getBoolean("onboarding_show_language_screen")
                && !PreferenceManager.getDefaultSharedPreferences(context).getBoolean("key_pref_language_screen_shown", false);
    }

    public static boolean shouldShowOnboarding(Context context) {
        return config().getBoolean("onboarding_show_onboarding")
                && !PreferenceManager.getDefaultSharedPreferences(context).getBoolean("key_pref_onboarding_shown", false);
    }
}
