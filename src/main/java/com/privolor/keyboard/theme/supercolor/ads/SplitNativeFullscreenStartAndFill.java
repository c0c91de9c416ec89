package com.privolor.keyboard.theme.supercolor.ads;

import android.util.Log;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.privolor.keyboard.theme.supercolor.WaveApp;
import com.privolor.keyboard.theme.utils.StringUtils;

/**
 * Split test of the full-screen native ad: when enabled, NativeFullscreenAd is loaded for the
 * startup and fills in where no interstitial is loaded. v0 is the control (off), v1 turns it on.
 */
public class SplitNativeFullscreenStartAndFill {

    public static final SplitNativeFullscreenStartAndFill variant0 =
            new SplitNativeFullscreenStartAndFill("v0", false);

    public static final SplitNativeFullscreenStartAndFill variant1 =
            new SplitNativeFullscreenStartAndFill("v1", true);

    public final String variantName;
    public final boolean enabled;

    private SplitNativeFullscreenStartAndFill(String variantName, boolean enabled) {
        this.variantName = variantName;
        this.enabled = enabled;
    }

    /**
     * Uses the dev override when the dev split name is "split_native_fs_start_fill" and the
     * dev variant is non-empty; otherwise reads the "split_native_fs_start_fill" remote value. An
     * unknown value gives variant0.
     */
    public static SplitNativeFullscreenStartAndFill get() {
        String rcSplitVariant;
        if (isSplitTesting()) {
            rcSplitVariant = WaveApp.getDevSplitVariant();
        } else {
            rcSplitVariant = FirebaseRemoteConfig.getInstance().getString("split_native_fs_start_fill");
        }
        Log.d("SplitNativeFullscreen", "variant = " + rcSplitVariant);
        if (variant1.variantName.equals(rcSplitVariant)) {
            return variant1;
        }
        return variant0;
    }

    private static boolean isSplitTesting() {
        String splitName = WaveApp.getDevSplitName();
        return "split_native_fs_start_fill".equals(splitName) && StringUtils.isNotEmpty(WaveApp.getDevSplitVariant());
    }
}
