package com.privolor.keyboard.theme.supercolor.splittest;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.privolor.keyboard.theme.supercolor.WaveApp;
import com.privolor.keyboard.theme.utils.StringUtils;

/**
 * Premium app split test: the home premium app button opens either the app detail sheet or the
 * store page directly.
 */
public class SplitPremiumAppScreen {

    /**
     * Control: the detail sheet is shown first.
     */
    public static final SplitPremiumAppScreen variant0 = builder()
            .setVariantName("v0")
            .setShowDetailSheet(true)
            .build();

    /**
     * The store page opens directly.
     */
    public static final SplitPremiumAppScreen variant1 = builder()
            .setVariantName("v1")
            .setShowDetailSheet(false)
            .build();

    public String variantName;
    public boolean showDetailSheet;

    /**
     * Uses the dev override when the dev split name is "rc_split_premium_app_screen" and the
     * dev variant is non-empty; otherwise reads the "rc_split_premium_app_screen" remote value.
     */
    public static SplitPremiumAppScreen get() {
        String rcSplitVariant;
        if (isSplitTesting()) {
            rcSplitVariant = WaveApp.getDevSplitVariant();
        } else {
            rcSplitVariant = FirebaseRemoteConfig.getInstance()
                    .getString("rc_split_premium_app_screen");
        }
        return resolveVariant(rcSplitVariant);
    }

    // An unknown or empty value falls through to variant0.
    private static SplitPremiumAppScreen resolveVariant(String rcSplitVariant) {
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
            if ("rc_split_premium_app_screen".equals(splitName)) {
                String variant = WaveApp.getDevSplitVariant();
                isSplitTesting = StringUtils.isNotEmpty(variant);
            }
        }
        return isSplitTesting;
    }

    private SplitPremiumAppScreen(Builder builder) {
        variantName = builder.variantName;
        showDetailSheet = builder.showDetailSheet;
    }

    public static final class Builder {
        private String variantName;
        private boolean showDetailSheet;

        private Builder() {
        }

        public SplitPremiumAppScreen build() {
            return new SplitPremiumAppScreen(this);
        }

        public Builder setVariantName(String val) {
            variantName = val;
            return this;
        }

        public Builder setShowDetailSheet(boolean val) {
            showDetailSheet = val;
            return this;
        }
    }
}
