package com.privolor.keyboard.theme.supercolor.splittest;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.privolor.keyboard.theme.supercolor.WaveApp;
import com.privolor.keyboard.theme.utils.StringUtils;

/**
 * Daily chests split test: when enabled, the rewards screen works in chests mode (gift menu, gift
 * countdown, grid limited to the first and the opened items) and the home reward group is used.
 */
public class Split02Chests {

    /**
     * Control: chests mode off, the rewards grid shows every item.
     */
    public static final Split02Chests variant0 = builder()
            .setVariantName("v0")
            .setEnabled(false)
            .build();

    /**
     * Chests mode on.
     */
    public static final Split02Chests variant1 = builder()
            .setVariantName("v1")
            .setEnabled(true)
            .build();

    public String variantName;
    public boolean enabled;

    /**
     * Uses the dev override when the dev split name is "rc_split02" and the dev variant is
     * non-empty; otherwise reads the "rc_split02" remote value.
     */
    public static Split02Chests get() {
        String rcSplitVariant;
        if (isSplitTesting()) {
            rcSplitVariant = WaveApp.getDevSplitVariant();
        } else {
            rcSplitVariant = FirebaseRemoteConfig.getInstance().getString("rc_split02");
        }
        return resolveVariant(rcSplitVariant);
    }

    // An unknown or empty value falls through to variant0.
    private static Split02Chests resolveVariant(String rcSplitVariant) {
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
            if ("rc_split02".equals(splitName)) {
                String variant = WaveApp.getDevSplitVariant();
                isSplitTesting = StringUtils.isNotEmpty(variant);
            }
        }
        return isSplitTesting;
    }

    private Split02Chests(Builder builder) {
        variantName = builder.variantName;
        enabled = builder.enabled;
    }

    public static final class Builder {
        private String variantName;
        private boolean enabled;

        private Builder() {
        }

        public Split02Chests build() {
            return new Split02Chests(this);
        }

        public Builder setVariantName(String val) {
            variantName = val;
            return this;
        }

        public Builder setEnabled(boolean val) {
            enabled = val;
            return this;
        }
    }
}
