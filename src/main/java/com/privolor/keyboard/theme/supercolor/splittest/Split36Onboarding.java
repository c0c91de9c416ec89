/*
 * Picks one of six onboarding split variants, which differ only in their name. fetchVariant reads
 * the variant string from the developer override when isSplitTesting allows it, otherwise from the
 * "rc_split36" Remote Config value, logs it under the tag "Split 36" and hands it to
 * resolveVariant, which returns the variant whose name matches and variant0 for anything else.
 */
package com.privolor.keyboard.theme.supercolor.splittest;

import android.util.Log;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.privolor.keyboard.theme.supercolor.WaveApp;
import com.privolor.keyboard.theme.utils.StringUtils;

public class Split36Onboarding {

    public static final Split36Onboarding variant0 = builder()
            .setVariantName("v0")
            .build();

    public static final Split36Onboarding variant1 = builder()
            .setVariantName("v1")
            .build();

    public static final Split36Onboarding variant2 = builder()
            .setVariantName("v2")
            .build();

    public static final Split36Onboarding variant3 = builder()
            .setVariantName("v3")
            .build();

    public static final Split36Onboarding variant4 = builder()
            .setVariantName("v4")
            .build();

    public static final Split36Onboarding variant5 = builder()
            .setVariantName("v5")
            .build();

    public String variantName;

    /**
     * Uses the dev override when the dev split name is "rc_split36" and the dev variant is
     * non-empty; otherwise reads the "rc_split36" remote value.
     */
    public static Split36Onboarding fetchVariant() {

        String rcSplitVariant;
        if (isSplitTesting()) {
            rcSplitVariant = WaveApp.getDevSplitVariant();
        } else {
            rcSplitVariant = FirebaseRemoteConfig.getInstance().getString("rc_split36");
        }
        Log.d("Split 36", "variant = " + rcSplitVariant);
        return resolveVariant(rcSplitVariant);
    }

    /**
     * Calls equals on each fixed name with the input as argument, so a null input matches none and
     * gives variant0; matching is exact and case-sensitive, so "v3" gives variant3 while "V3" or "
     * v3" gives variant0.
     */
    private static Split36Onboarding resolveVariant(String rcSplitVariant) {

        if (variant0.variantName.equals(rcSplitVariant)) {
            return variant0;
        } else if (variant1.variantName.equals(rcSplitVariant)) {
            return variant1;
        } else if (variant2.variantName.equals(rcSplitVariant)) {
            return variant2;
        } else if (variant3.variantName.equals(rcSplitVariant)) {
            return variant3;
        } else if (variant4.variantName.equals(rcSplitVariant)) {
            return variant4;
        } else if (variant5.variantName.equals(rcSplitVariant)) {
            return variant5;
        } else {
            return variant0;
        }
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Same check as in Split10 but keyed on the split name "rc_split36"; as the dev split name
     * holds one value, it can turn on the override for only one of the two classes at a time.
     */
    private static boolean isSplitTesting() {
        boolean isSplitTesting = false;
        String splitName = WaveApp.getDevSplitName();
        if (StringUtils.isNotEmpty(splitName)) {
            if ("rc_split36".equals(splitName)) {
                String variant = WaveApp.getDevSplitVariant();
                isSplitTesting = StringUtils.isNotEmpty(variant);
            }
        }
        return isSplitTesting;
    }

    /**
     * Only the name is copied; the builder holds nothing else.
     */
    private Split36Onboarding(Builder builder) {
        variantName = builder.getVariantName(builder);
    }

    public static final class Builder {
        private String variantName;

        private Builder() {
        }

        static String getVariantName(Builder builder) {
            return builder.variantName;
        }

        public Split36Onboarding build() {
            return new Split36Onboarding(this);
        }

        public Builder setVariantName(String val) {
            variantName = val;
            return this;
        }
    }
}
