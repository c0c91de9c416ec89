package com.privolor.keyboard.theme.supercolor.splittest;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.privolor.keyboard.theme.supercolor.WaveApp;
import com.privolor.keyboard.theme.utils.StringUtils;

/**
 * Home split test for the ad logo on the best-theme button.
 */
public class SplitWTA {

    /**
     * Control: the ad logo is shown.
     */
    public static final SplitWTA variant0 = builder()
            .setVariantName("v0")
            .setHideAdLogo(false)
            .build();

    /**
     * The ad logo is hidden.
     */
    public static final SplitWTA variant1 = builder()
            .setVariantName("v1")
            .setHideAdLogo(true)
            .build();

    public String variantName;
    public boolean hideAdLogo;

    /**
     * Uses the dev override when the dev split name is "rc_split_wta" and the dev variant is
     * non-empty; otherwise reads the "rc_split_wta" remote value.
     */
    public static SplitWTA get() {
        String rcSplitVariant;
        if (isSplitTesting()) {
            rcSplitVariant = WaveApp.getDevSplitVariant();
        } else {
            rcSplitVariant = FirebaseRemoteConfig.getInstance().getString("rc_split_wta");
        }
        return resolveVariant(rcSplitVariant);
    }

    // An unknown or empty value falls through to variant0.
    private static SplitWTA resolveVariant(String rcSplitVariant) {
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
            if ("rc_split_wta".equals(splitName)) {
                String variant = WaveApp.getDevSplitVariant();
                isSplitTesting = StringUtils.isNotEmpty(variant);
            }
        }
        return isSplitTesting;
    }

    private SplitWTA(Builder builder) {
        variantName = builder.variantName;
        hideAdLogo = builder.hideAdLogo;
    }

    public static final class Builder {
        private String variantName;
        private boolean hideAdLogo;

        private Builder() {
        }

        public SplitWTA build() {
            return new SplitWTA(this);
        }

        public Builder setVariantName(String val) {
            variantName = val;
            return this;
        }

        public Builder setHideAdLogo(boolean val) {
            hideAdLogo = val;
            return this;
        }
    }
}
