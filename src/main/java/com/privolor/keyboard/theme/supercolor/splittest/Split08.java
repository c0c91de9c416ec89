package com.privolor.keyboard.theme.supercolor.splittest;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.privolor.keyboard.theme.supercolor.R;
import com.privolor.keyboard.theme.supercolor.WaveApp;
import com.privolor.keyboard.theme.utils.StringUtils;

/**
 * Engagement split test: the daily reward button on the home screen, the after-call dialog layout
 * and its congratulation panel, and the wallpaper detail's auto-apply and native ad preload.
 */
public class Split08 {

    /**
     * Control: the daily reward button replaces more themes on the home screen; after the
     * permissions are granted without a known number the after-call dialog closes; a finished
     * download is not applied by itself and the detail ad is not preloaded.
     */
    public static final Split08 variant0 = builder()
            .setVariantName("v0")
            .setLayoutId(R.layout.dialog_call_end)
            .setShowDailyReward(true)
            .setCongratsEnabled(false)
            .setAutoApply(false)
            .setPreloadEnabled(false)
            .build();

    /**
     * More themes stays on the home screen, the after-call dialog shows its congratulation panel,
     * finished downloads are applied at once and the detail ad is preloaded.
     */
    public static final Split08 variant1 = builder()
            .setVariantName("v1")
            .setLayoutId(R.layout.dialog_call_end)
            .setShowDailyReward(false)
            .setCongratsEnabled(true)
            .setAutoApply(true)
            .setPreloadEnabled(true)
            .build();

    public String variantName;
    public int layoutId;
    public boolean showDailyReward;
    public boolean congratsEnabled;
    public boolean autoApply;
    public boolean preloadEnabled;

    /**
     * Uses the dev override when the dev split name is "rc_split08" and the dev variant is
     * non-empty; otherwise reads the "rc_split08" remote value.
     */
    public static Split08 get() {
        String rcSplitVariant;
        if (isSplitTesting()) {
            rcSplitVariant = WaveApp.getDevSplitVariant();
        } else {
            rcSplitVariant = FirebaseRemoteConfig.getInstance().getString("rc_split08");
        }
        return resolveVariant(rcSplitVariant);
    }

    // An unknown or empty value falls through to variant0.
    private static Split08 resolveVariant(String rcSplitVariant) {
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
            if ("rc_split08".equals(splitName)) {
                String variant = WaveApp.getDevSplitVariant();
                isSplitTesting = StringUtils.isNotEmpty(variant);
            }
        }
        return isSplitTesting;
    }

    private Split08(Builder builder) {
        variantName = builder.variantName;
        layoutId = builder.layoutId;
        showDailyReward = builder.showDailyReward;
        congratsEnabled = builder.congratsEnabled;
        autoApply = builder.autoApply;
        preloadEnabled = builder.preloadEnabled;
    }

    public static final class Builder {
        private String variantName;
        private int layoutId;
        private boolean showDailyReward;
        private boolean congratsEnabled;
        private boolean autoApply;
        private boolean preloadEnabled;

        private Builder() {
        }

        public Split08 build() {
            return new Split08(this);
        }

        public Builder setVariantName(String val) {
            variantName = val;
            return this;
        }

        public Builder setLayoutId(int val) {
            layoutId = val;
            return this;
        }

        public Builder setShowDailyReward(boolean val) {
            showDailyReward = val;
            return this;
        }

        public Builder setCongratsEnabled(boolean val) {
            congratsEnabled = val;
            return this;
        }

        public Builder setAutoApply(boolean val) {
            autoApply = val;
            return this;
        }

        public Builder setPreloadEnabled(boolean val) {
            preloadEnabled = val;
            return this;
        }
    }
}
