package com.privolor.keyboard.theme.supercolor.ads;

import android.os.SystemClock;

import com.google.android.gms.ads.nativead.NativeAd;

/**
 * A loaded AdMob native ad. The load time (elapsed realtime, which a change of the wall clock does not move)
 * lets the loader tell when the ad has expired.
 */
public class NativeAdResultAdmobUnified extends NativeAdResult {

    public final NativeAd nativeAd;
    final long loadTime;

    NativeAdResultAdmobUnified(AdmobNativeLoader loader, NativeAd nativeAd) {
        super(loader, AdStatus.READY);
        this.nativeAd = nativeAd;
        this.loadTime = SystemClock.elapsedRealtime();
    }

    @Override
    public boolean isAdmobUnified() {
        return true;
    }
}
