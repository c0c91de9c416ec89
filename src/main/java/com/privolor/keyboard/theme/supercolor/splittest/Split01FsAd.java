package com.privolor.keyboard.theme.supercolor.splittest;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.privolor.keyboard.theme.supercolor.WaveApp;
import com.privolor.keyboard.theme.utils.StringUtils;

/**
 * Home best-theme split test: v1 hides the best-theme (premium app) button on the home screen.
 */
public class Split01FsAd {

    /**
     * Control: the best-theme button is shown.
     */
    public static final Split01FsAd variant0 = builder()
            .setVariantName("v0")
            .setHideBestTheme(false)
            .build();

    /**
     * The best-theme button is hidden.
     */
    public static final Split01FsAd variant1 = builder()
            .setVariantName("v1")
            .setHideBestTheme(true)
            .build();

    public String variantName;
    public boolean hideBestTheme;

    /**
     * Uses the dev override when the dev split name is "rc_split01" and the dev variant is
     * non-empty; otherwise reads the "rc_split01" remote value.
     */
    public static Split01FsAd get() {
        String rcSplitVariant;
        if (isSplitTesting()) {
            rcSplitVariant = WaveApp.getDevSplitVariant();
        } else {
            rcSplitVariant = FirebaseRemoteConfig.getInstance().getString("rc_split01");
        }
        return resolveVariant(rcSplitVariant);
    }

    // An unknown or empty value falls through to variant0.
    private static Split01FsAd resolveVariant(String rcSplitVariant) {
        if (variant1.variantName.equals(rcSplitVariant)) {
            return variant1;
        }
        return variant0;
    }

    public static Builder builder() {
        return new Builder();
    }

    private static boolean isSplitTesting() {
        boolean isSplitTesting = false;
        String splitName = WaveApp.getDevSplitName();
        if (StringUtils.isNotEmpty(splitName)) {
            if ("rc_split01".equals(splitName)) {
                String variant = WaveApp.getDevSplitVariant();
                isSplitTesting = StringUtils.isNotEmpty(variant);
            }
        }
        return isSplitTesting;
    }

    private Split01FsAd(Builder builder) {
        variantName = builder.variantName;
        hideBestTheme = builder.hideBestTheme;
    }

    public static final class Builder {
        private String variantName;
        private boolean hideBestTheme;

        private Builder() {
        }

        public Split01FsAd build() {
            return new Split01FsAd(this);
        }

        public Builder setVariantName(String val) {
            variantName = val;
            return this;
        }

        public Builder setHideBestTheme(boolean val) {
            hideBestTheme = val;
            return this;
        }
    }
}
