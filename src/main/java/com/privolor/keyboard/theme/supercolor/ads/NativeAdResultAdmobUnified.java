package com.privolor.keyboard.theme.supercolor.ads;

import com.google.android.gms.ads.nativead.NativeAd;

/**
 * A loaded AdMob native ad. The load time lets the loader tell when the ad has expired.
 */
public class NativeAdResultAdmobUnified extends NativeAdResult {

    public final NativeAd nativeAd;
    final long loadTime;

    NativeAdResultAdmobUnified(AdmobNativeLoader loader, NativeAd nativeAd) {
        super(loader, AdStatus.READY);
        this.nativeAd = nativeAd;
        this.loadTime = System.currentTimeMillis();
    }

    @Override
    public boolean isAdmobUnified() {
        return true;
    }
}
