package com.privolor.keyboard.theme.supercolor.ads;

import android.util.Log;

/**
 * One state of a native ad slot as delivered by an AdmobNativeLoader: empty (nothing requested),
 * loading, failed, or loaded. Only loaded AdMob ads come as NativeAdResultAdmobUnified, which
 * carries the ad itself. A result can ask its loader to load, so a screen holding an empty result
 * can start the request.
 */
public class NativeAdResult {

    private final AdmobNativeLoader loader;
    /**
     * Null while the slot is empty.
     */
    private final AdStatus status;
    volatile boolean destroyed;

    NativeAdResult(AdmobNativeLoader loader, AdStatus status) {
        this.loader = loader;
        this.status = status;
    }

    public boolean isEmpty() {
        return status == null;
    }

    public boolean isLoading() {
        return status == AdStatus.LOADING;
    }

    public boolean isLoaded() {
        return status == AdStatus.READY;
    }

    public boolean isError() {
        return status == AdStatus.ERROR;
    }

    /**
     * True once the loader has released the ad, for example after replacing it with a newer one;
     * a destroyed ad must not be shown.
     */
    public boolean isDestroyed() {
        return destroyed;
    }

    public boolean isAdmobUnified() {
        return false;
    }

    /**
     * The app loads AdMob ads only, so no result comes from the other network.
     */
    public boolean isFiban() {
        return false;
    }

    /**
     * Starts a request on the loader that produced this result.
     */
    public void load() {
        loader.load();
    }

    /**
     * Called by screens that got a result they cannot render; nothing is shown for it.
     */
    public void handleUnsupported() {
        Log.w("NativeAdResult", "unsupported native ad result, status " + status);
    }
}
