package com.privolor.keyboard.theme.supercolor.splittest;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.privolor.keyboard.theme.supercolor.R;
import com.privolor.keyboard.theme.supercolor.WaveApp;
import com.privolor.keyboard.theme.utils.StringUtils;

/**
 * Home screen split test: the layout inflated into main_parent (it holds the splash views) and
 * whether the home buttons are driven by their Lottie animations instead of plain clicks.
 */
public class SplitHome {

    /**
     * Control: the home buttons get plain click listeners.
     */
    public static final SplitHome variant0 = builder()
            .setVariantName("v0")
            .setLayoutId(R.layout.main_splash)
            .setUseLottieButtons(false)
            .build();

    /**
     * Lottie buttons: Main leaves the home buttons without plain click listeners.
     */
    public static final SplitHome variant1 = builder()
            .setVariantName("v1")
            .setLayoutId(R.layout.main_splash)
            .setUseLottieButtons(true)
            .build();

    public String variantName;
    public int layoutId;
    public boolean useLottieButtons;

    /**
     * Uses the dev override when the dev split name is "rc_split_home" and the dev variant is
     * non-empty; otherwise reads the "rc_split_home" remote value.
     */
    public static SplitHome get() {
        String rcSplitVariant;
        if (isSplitTesting()) {
            rcSplitVariant = WaveApp.getDevSplitVariant();
        } else {
            rcSplitVariant = FirebaseRemoteConfig.getInstance().getString("rc_split_home");
        }
        return resolveVariant(rcSplitVariant);
    }

    // An unknown or empty value falls through to variant0.
    private static SplitHome resolveVariant(String rcSplitVariant) {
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
            if ("rc_split_home".equals(splitName)) {
                String variant = WaveApp.getDevSplitVariant();
                isSplitTesting = StringUtils.isNotEmpty(variant);
            }
        }
        return isSplitTesting;
    }

    private SplitHome(Builder builder) {
        variantName = builder.variantName;
        layoutId = builder.layoutId;
        useLottieButtons = builder.useLottieButtons;
    }

    public static final class Builder {
        private String variantName;
        private int layoutId;
        private boolean useLottieButtons;

        private Builder() {
        }

        public SplitHome build() {
            return new SplitHome(this);
        }

        public Builder setVariantName(String val) {
            variantName = val;
            return this;
        }

        public Builder setLayoutId(int val) {
            layoutId = val;
            return this;
        }

        public Builder setUseLottieButtons(boolean val) {
            useLottieButtons = val;
            return this;
        }
    }
}
