package com.privolor.keyboard.theme.supercolor.splittest;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.privolor.keyboard.theme.supercolor.WaveApp;
import com.privolor.keyboard.theme.utils.StringUtils;

/**
 * Exit split test: when enabled, back on the home screen opens the forgot-to-apply sheet of the
 * first unfinished step instead of the exit dialog.
 */
public class SplitPopupExit {

    /**
     * Control: no reminder sheet on exit.
     */
    public static final SplitPopupExit variant0 = builder()
            .setVariantName("v0")
            .setEnabled(false)
            .build();

    /**
     * Forgot-to-apply sheets on exit.
     */
    public static final SplitPopupExit variant1 = builder()
            .setVariantName("v1")
            .setEnabled(true)
            .build();

    public String variantName;
    public boolean enabled;

    /**
     * Uses the dev override when the dev split name is "rc_split_popup_exit" and the dev variant is
     * non-empty; otherwise reads the "rc_split_popup_exit" remote value.
     */
    public static SplitPopupExit get() {
        String rcSplitVariant;
        if (isSplitTesting()) {
            rcSplitVariant = WaveApp.getDevSplitVariant();
        } else {
            rcSplitVariant = FirebaseRemoteConfig.getInstance().getString("rc_split_popup_exit");
        }
        return resolveVariant(rcSplitVariant);
    }

    // An unknown or empty value falls through to variant0.
    private static SplitPopupExit resolveVariant(String rcSplitVariant) {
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
            if ("rc_split_popup_exit".equals(splitName)) {
                String variant = WaveApp.getDevSplitVariant();
                isSplitTesting = StringUtils.isNotEmpty(variant);
            }
        }
        return isSplitTesting;
    }

    private SplitPopupExit(Builder builder) {
        variantName = builder.variantName;
        enabled = builder.enabled;
    }

    public static final class Builder {
        private String variantName;
        private boolean enabled;

        private Builder() {
        }

        public SplitPopupExit build() {
            return new SplitPopupExit(this);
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
