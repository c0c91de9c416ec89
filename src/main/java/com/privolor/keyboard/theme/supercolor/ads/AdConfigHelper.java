package com.privolor.keyboard.theme.supercolor.ads;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

/**
 * Ad limits, delays and styles from the remote config. The defaults come from
 * R.xml.remote_config_defaults until a fetch is activated.
 */
public class AdConfigHelper {

    public enum NativeAdStyle {
        ROUNDED_CORNERS, FULL_WIDTH
    }

    public enum CtaColor {
        WHITE, TRANSPARENT, BLUE
    }

    public enum TopbarColor {
        DEFAULT, AUTOCOLOR
    }

    private static FirebaseRemoteConfig config() {
        return FirebaseRemoteConfig.getInstance();
    }

    /**
     * Master switch: with ads off no loader requests anything.
     */
    public static boolean isAdsEnabled() {
        return config().getBoolean("ads_enabled");
    }

    public static boolean isBannerEnabled() {
        return config().getBoolean("ads_banner_enabled");
    }

    /**
     * Time a native ad stays on screen before the native loader is asked for a new one.
     */
    public static long getNativeRefreshDelay() {
        return config().getLong("ads_native_refresh_delay_ms");
    }

    /**
     * The native ad is refreshed only once the loader has loaded at least this many ads.
     */
    public static int getMinNativeLoadCount() {
        return (int) config().getLong("ads_native_min_load_count");
    }

    /**
     * Interstitials per session; once reached, screens open without one.
     */
    public static int getMaxInterstitialCount() {
        return (int) config().getLong("ads_max_interstitial_count");
    }

    /**
     * Ad clicks per session; once reached, native ads are hidden.
     */
    public static int getMaxAdClicksPerSession() {
        return (int) config().getLong("ads_max_clicks_per_session");
    }

    /**
     * Fake download ticks after which the download dialog shows an interstitial.
     */
    public static int getInterstitialTickThreshold() {
        return (int) config().getLong("ads_interstitial_tick_threshold");
    }

    /**
     * Time the call screen settings show their native ad before the interstitial follows.
     */
    public static long getCountdownMillis() {
        return config().getLong("ads_csa_countdown_ms");
    }

    /**
     * Native ads loaded before the call screen settings follow their native ad with an
     * interstitial.
     */
    public static int getImpressionLimit() {
        return (int) config().getLong("ads_csa_impression_limit");
    }

    /**
     * Time after a startup ad during which the splash does not wait for another one.
     */
    public static long getFullscreenCooldownMillis() {
        return config().getLong("ads_fullscreen_cooldown_ms");
    }

    /**
     * When on, an ad object that is delivered again is not rendered again.
     */
    public static boolean isDedupeNativeAdsEnabled() {
        return config().getBoolean("ads_dedupe_native");
    }

    public static NativeAdStyle getNativeAdStyle() {
        return "full_width".equals(config().getString("ads_native_style"))
                ? NativeAdStyle.FULL_WIDTH : NativeAdStyle.ROUNDED_CORNERS;
    }

    /**
     * Colour of the carousels' download button.
     */
    public static CtaColor getCtaColor() {
        switch (config().getString("ads_cta_color")) {
            case "transparent":
                return CtaColor.TRANSPARENT;
            case "blue":
                return CtaColor.BLUE;
            default:
                return CtaColor.WHITE;
        }
    }

    /**
     * AUTOCOLOR tints the carousels' top bar with the colour of the ad's call to action.
     */
    public static TopbarColor getTopbarColor() {
        return "autocolor".equals(config().getString("ads_topbar_color"))
                ? TopbarColor.AUTOCOLOR : TopbarColor.DEFAULT;
    }
}
