package com.privolor.keyboard.theme.supercolor.wavenotifications;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.privolor.keyboard.theme.supercolor.R;
import com.privolor.keyboard.theme.supercolor.WaveApp;
import com.privolor.keyboard.theme.utils.StringUtils;

/**
 * Offer dialog split test: the variants differ by the layout WaveNotificationDialog inflates, a
 * card (v0) or a full-screen cover (v1).
 */
public class SplitOfferDialog {

    public static final SplitOfferDialog variant0 = builder()
            .setVariantName("v0")
            .setLayoutId(R.layout.dialog_offer_card)
            .build();

    public static final SplitOfferDialog variant1 = builder()
            .setVariantName("v1")
            .setLayoutId(R.layout.dialog_offer_fullscreen)
            .build();

    public String variantName;
    public int layoutId;

    /**
     * Uses the dev override when the dev split name is "rc_split_offer_dialog" and the dev
     * variant is non-empty; otherwise reads the "rc_split_offer_dialog" remote value.
     */
    public static SplitOfferDialog fetchVariant() {
        String rcSplitVariant;
        if (isSplitTesting()) {
            rcSplitVariant = WaveApp.getDevSplitVariant();
        } else {
            rcSplitVariant = FirebaseRemoteConfig.getInstance().getString("rc_split_offer_dialog");
        }
        return resolveVariant(rcSplitVariant);
    }

    /**
     * An unknown or empty value falls back to variant0.
     */
    private static SplitOfferDialog resolveVariant(String rcSplitVariant) {
        if (variant1.variantName.equals(rcSplitVariant)) {
            return variant1;
        } else {
            return variant0;
        }
    }

    private static boolean isSplitTesting() {
        boolean isSplitTesting = false;
        String splitName = WaveApp.getDevSplitName();
        if (StringUtils.isNotEmpty(splitName)) {
            if ("rc_split_offer_dialog".equals(splitName)) {
                String variant = WaveApp.getDevSplitVariant();
                isSplitTesting = StringUtils.isNotEmpty(variant);
            }
        }
        return isSplitTesting;
    }

    public static Builder builder() {
        return new Builder();
    }

    private SplitOfferDialog(Builder builder) {
        variantName = builder.variantName;
        layoutId = builder.layoutId;
    }

    public static final class Builder {
        private String variantName;
        private int layoutId;

        private Builder() {
        }

        public SplitOfferDialog build() {
            return new SplitOfferDialog(this);
        }

        public Builder setVariantName(String val) {
            variantName = val;
            return this;
        }

        public Builder setLayoutId(int val) {
            layoutId = val;
            return this;
        }
    }
}
