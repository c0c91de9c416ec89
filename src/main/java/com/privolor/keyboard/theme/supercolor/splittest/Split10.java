/*
 * Holds six fixed ad and layout configurations for the ads split test and hands one of them to
 * callers through fetchVariant. Each variant is built once in a static initializer with the
 * chained Builder, whose setters store values and whose build copies them into a new Split10
 * through the Builder's static getters. fetchVariant takes its variant string from the developer
 * override when isSplitTesting allows it, and from the "split_ads_testing" Remote Config value
 * otherwise, then passes it to resolveVariant. Callers get shared static instances, so they all
 * see the same field values.
 */
package com.privolor.keyboard.theme.supercolor.splittest;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.privolor.keyboard.theme.supercolor.R;
import com.privolor.keyboard.theme.supercolor.WaveApp;
import com.privolor.keyboard.theme.utils.StringUtils;

public class Split10 {

    /**
     * Ads on, preload off, carousel layouts in the primary, carousel and CSA slots, the plain
     * settings layout and native ads shown; this is the instance fetchVariant yields.
     */
    public static final Split10 variant0 = builder()
            .setVariantName("v0")
            .setAdsEnabled(true)
            .setPreloadEnabled(false)
            .setPrimaryNativeLayout(R.layout.admob_native_carousel)
            .setNativeCarouselLayout(R.layout.admob_native_carousel)
            .setCsaLayout(R.layout.admob_native_csa)
            .setSettingsLayout(R.layout.csa_settings)
            .setKeyboardsCarouselLayout(R.layout.fragment_videocarousel_keyboards)
            .setThemesCarouselLayout(R.layout.fragment_videocarousel_themes)
            .setAdBottom(false)
            .setHideCsaButton(false)
            .setShowNativeAds(true)
            .build();

    /**
     * Same as variant0 except that showNativeAds is false.
     */
    public static final Split10 variant1 = builder()
            .setVariantName("v1")
            .setAdsEnabled(true)
            .setPreloadEnabled(false)
            .setPrimaryNativeLayout(R.layout.admob_native_carousel)
            .setNativeCarouselLayout(R.layout.admob_native_carousel)
            .setCsaLayout(R.layout.admob_native_csa)
            .setSettingsLayout(R.layout.csa_settings)
            .setKeyboardsCarouselLayout(R.layout.fragment_videocarousel_keyboards)
            .setThemesCarouselLayout(R.layout.fragment_videocarousel_themes)
            .setAdBottom(false)
            .setHideCsaButton(false)
            .setShowNativeAds(false)
            .build();

    /**
     * Same as variant0 except that the primary, carousel and CSA slots all use the small native
     * layout.
     */
    public static final Split10 variant2 = builder()
            .setVariantName("v2")
            .setAdsEnabled(true)
            .setPreloadEnabled(false)
            .setPrimaryNativeLayout(R.layout.admob_native_small)
            .setNativeCarouselLayout(R.layout.admob_native_small)
            .setCsaLayout(R.layout.admob_native_small)
            .setSettingsLayout(R.layout.csa_settings)
            .setKeyboardsCarouselLayout(R.layout.fragment_videocarousel_keyboards)
            .setThemesCarouselLayout(R.layout.fragment_videocarousel_themes)
            .setAdBottom(false)
            .setHideCsaButton(false)
            .setShowNativeAds(true)
            .build();

    /**
     * Turns ads off and preload on; every layout and the other flags match variant0.
     */
    public static final Split10 variant3 = builder()
            .setVariantName("v3")
            .setAdsEnabled(false)
            .setPreloadEnabled(true)
            .setPrimaryNativeLayout(R.layout.admob_native_carousel)
            .setNativeCarouselLayout(R.layout.admob_native_carousel)
            .setCsaLayout(R.layout.admob_native_csa)
            .setSettingsLayout(R.layout.csa_settings)
            .setKeyboardsCarouselLayout(R.layout.fragment_videocarousel_keyboards)
            .setThemesCarouselLayout(R.layout.fragment_videocarousel_themes)
            .setAdBottom(false)
            .setHideCsaButton(false)
            .setShowNativeAds(true)
            .build();

    /**
     * Ads and native ads off, with the adBottom flag set and the settings screen using its
     * ad-bottom layout.
     */
    public static final Split10 variant4 = builder()
            .setVariantName("v4")
            .setAdsEnabled(false)
            .setPreloadEnabled(false)
            .setPrimaryNativeLayout(R.layout.admob_native_carousel)
            .setNativeCarouselLayout(R.layout.admob_native_carousel)
            .setCsaLayout(R.layout.admob_native_csa)
            .setSettingsLayout(R.layout.csa_settings_adbottom)
            .setKeyboardsCarouselLayout(R.layout.fragment_videocarousel_keyboards)
            .setThemesCarouselLayout(R.layout.fragment_videocarousel_themes)
            .setAdBottom(true)
            .setHideCsaButton(false)
            .setShowNativeAds(false)
            .build();

    /**
     * Matches variant4 in ads, native ads and the ad-bottom settings layout, but adBottom is false
     * and hideCsaButton is true, so here the settings layout and the adBottom flag disagree.
     */
    public static final Split10 variant5 = builder()
            .setVariantName("v5")
            .setAdsEnabled(false)
            .setPreloadEnabled(false)
            .setPrimaryNativeLayout(R.layout.admob_native_carousel)
            .setNativeCarouselLayout(R.layout.admob_native_carousel)
            .setCsaLayout(R.layout.admob_native_csa)
            .setSettingsLayout(R.layout.csa_settings_adbottom)
            .setKeyboardsCarouselLayout(R.layout.fragment_videocarousel_keyboards)
            .setThemesCarouselLayout(R.layout.fragment_videocarousel_themes)
            .setAdBottom(false)
            .setHideCsaButton(true)
            .setShowNativeAds(false)
            .build();

    /**
     * Public and not final: the constructor sets them once, but any caller may change them, and
     * because fetchVariant returns a shared static instance such a change is seen by every later
     * caller.
     */
    public String variantName;
    public boolean adsEnabled;
    public boolean preloadEnabled;
    public boolean hideCsaButton;
    public boolean adBottom;
    public boolean showNativeAds;
    /**
     * Each int field holds the R.layout resource id passed to the matching Builder setter; a
     * setter left uncalled leaves 0.
     */
    public int nativeCarouselLayout;
    public int primaryNativeLayout;
    public int csaLayout;
    public int settingsLayout;
    public int keyboardsCarouselLayout;
    public int themesCarouselLayout;

    /**
     * Home-screen bottom native ad switches read by Main.setupMainScreen. No variant sets them, so
     * they stay false and the home keeps its default bottom native ad.
     */
    public boolean hideBottomNative;
    public boolean hideBottomNativeAlt;
    public boolean compactBottomNative;
    public boolean fullBottomNative;

    public static Split10 fetchVariant() {
        String rcSplitVariant;
        // The developer override wins only when isSplitTesting confirms both the split name and a
        // non-empty variant; otherwise the Remote Config string is read on every call.
        if (isSplitTesting()) {
            rcSplitVariant = WaveApp.getDevSplitVariant();
        } else {
            rcSplitVariant = FirebaseRemoteConfig.getInstance().getString("split_ads_testing");
        }
        return resolveVariant(rcSplitVariant);
    }

    // Always the control variant, whatever the remote value is
    private static Split10 resolveVariant(String rcSplitVariant) {
        return variant0;
    }

    /**
     * Each call returns a new Builder with a null name, false flags and 0 layouts until its
     * setters are called.
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * Copies each of the twelve Builder fields into this instance, so later changes to the Builder
     * never reach an already built Split10.
     */
    private Split10(Builder builder) {
        variantName = builder.getVariantName(builder);
        adsEnabled = builder.isAdsEnabled(builder);
        preloadEnabled = builder.isPreloadEnabled(builder);
        hideCsaButton = builder.isHideCsaButton(builder);
        adBottom = builder.isAdBottom(builder);
        showNativeAds = builder.isShowNativeAds(builder);
        nativeCarouselLayout = builder.getNativeCarouselLayout(builder);
        primaryNativeLayout = builder.getPrimaryNativeLayout(builder);
        csaLayout = builder.getCsaLayout(builder);
        settingsLayout = builder.getSettingsLayout(builder);
        keyboardsCarouselLayout = builder.getKeyboardsCarouselLayout(builder);
        themesCarouselLayout = builder.getThemesCarouselLayout(builder);
    }

    /**
     * True only when the dev split name equals "split_ads_testing" and the dev variant is non-empty;
     * an empty or absent value falls back to remote config.
     */
    private static boolean isSplitTesting() {
        boolean isSplitTesting = false;
        // The name is checked first, so the dev variant is read only for the exact name
        // "split_ads_testing"; a dev name of "rc_split36" leaves this false and the Remote Config
        // path is taken.
        String splitName = WaveApp.getDevSplitName();
        if (StringUtils.isNotEmpty(splitName)) {
            if ("split_ads_testing".equals(splitName)) {
                String variant = WaveApp.getDevSplitVariant();
                isSplitTesting = StringUtils.isNotEmpty(variant);
            }
        }
        return isSplitTesting;
    }

    /**
     * Mutable accumulator for one Split10: its private constructor means instances come only from
     * Split10.builder(), each setter overwrites one field and returns this for chaining, and the
     * static getters are what the Split10 constructor uses to read the values.
     */
    public static final class Builder {
        private String variantName;
        private boolean adsEnabled;
        private boolean preloadEnabled;
        private boolean hideCsaButton;
        private boolean adBottom;
        private boolean showNativeAds;
        private int nativeCarouselLayout;
        private int primaryNativeLayout;
        private int csaLayout;
        private int settingsLayout;
        private int keyboardsCarouselLayout;
        private int themesCarouselLayout;

        private Builder() {
        }

        /**
         * Static, package-visible accessors; each returns the field of the builder passed in, not
         * of the builder it is called through.
         */
        static int getCsaLayout(Builder builder) {
            return builder.csaLayout;
        }

        static int getPrimaryNativeLayout(Builder builder) {
            return builder.primaryNativeLayout;
        }

        static int getNativeCarouselLayout(Builder builder) {
            return builder.nativeCarouselLayout;
        }

        static int getSettingsLayout(Builder builder) {
            return builder.settingsLayout;
        }

        static int getKeyboardsCarouselLayout(Builder builder) {
            return builder.keyboardsCarouselLayout;
        }

        static boolean isShowNativeAds(Builder builder) {
            return builder.showNativeAds;
        }

        static boolean isPreloadEnabled(Builder builder) {
            return builder.preloadEnabled;
        }

        static boolean isAdsEnabled(Builder builder) {
            return builder.adsEnabled;
        }

        static boolean isAdBottom(Builder builder) {
            return builder.adBottom;
        }

        static boolean isHideCsaButton(Builder builder) {
            return builder.hideCsaButton;
        }

        static String getVariantName(Builder builder) {
            return builder.variantName;
        }

        static int getThemesCarouselLayout(Builder builder) {
            return builder.themesCarouselLayout;
        }

        /**
         * Calling a setter twice keeps the last value; no setter checks its argument, so any int
         * is stored as the layout id.
         */
        public Builder setCsaLayout(int val) {
            csaLayout = val;
            return this;
        }

        public Builder setPrimaryNativeLayout(int val) {
            primaryNativeLayout = val;
            return this;
        }

        public Builder setNativeCarouselLayout(int val) {
            nativeCarouselLayout = val;
            return this;
        }

        /**
         * May be called repeatedly; each call yields a separate Split10 holding the builder's
         * values at that moment.
         */
        public Split10 build() {
            return new Split10(this);
        }

        public Builder setSettingsLayout(int val) {
            settingsLayout = val;
            return this;
        }

        public Builder setKeyboardsCarouselLayout(int val) {
            keyboardsCarouselLayout = val;
            return this;
        }

        public Builder setShowNativeAds(boolean val) {
            showNativeAds = val;
            return this;
        }

        public Builder setPreloadEnabled(boolean val) {
            preloadEnabled = val;
            return this;
        }

        public Builder setAdsEnabled(boolean val) {
            adsEnabled = val;
            return this;
        }

        public Builder setAdBottom(boolean val) {
            adBottom = val;
            return this;
        }

        public Builder setHideCsaButton(boolean val) {
            hideCsaButton = val;
            return this;
        }

        public Builder setVariantName(String val) {
            variantName = val;
            return this;
        }

        public Builder setThemesCarouselLayout(int val) {
            themesCarouselLayout = val;
            return this;
        }
    }
}
