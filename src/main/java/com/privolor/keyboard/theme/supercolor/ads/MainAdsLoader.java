package com.privolor.keyboard.theme.supercolor.ads;

import android.content.Context;

import com.privolor.keyboard.theme.supercolor.R;

import java.util.ArrayList;

import io.reactivex.android.schedulers.AndroidSchedulers;

/**
 * The app-wide ad loaders, one per process: the startup interstitial, the interstitial shown when
 * screens open, the native ad shared by the home screen and the carousels, the native ad held in
 * reserve during the splash and onboarding, and the full-screen native ad that fills in when no
 * interstitial is loaded.
 */
public class MainAdsLoader {

    private static MainAdsLoader instance;

    private final AdmobInterstitialLoader startupInterstitialLoader;
    private final AdmobInterstitialLoader interstitialLoader;
    private final AdmobNativeLoader nativeLoader;
    private final NativeFullscreenAd nativeFullscreenAd;
    private AdmobNativeBufferedLoader bufferedNativeLoader;
    private boolean initialized;

    private MainAdsLoader(Context context) {
        startupInterstitialLoader = new AdmobInterstitialLoader(context, context.getString(R.string.admob_interstitial_startup));
        interstitialLoader = new AdmobInterstitialLoader(context, context.getString(R.string.admob_interstitial));
        nativeLoader = new AdmobNativeLoader(context, context.getString(R.string.admob_native_main),
                "admob_native_main", 1, null, new ArrayList<>());
        nativeFullscreenAd = new NativeFullscreenAd(context);
    }

    public static synchronized MainAdsLoader getInstance(Context context) {
        if (instance == null) {
            instance = new MainAdsLoader(context);
        }
        return instance;
    }

    /**
     * Starts the loaders once; each time the interstitial closes the ads are loaded again, on the main thread after
     * every subscriber has had the CLOSED status.
     */
    public void init() {
        if (initialized) {
            return;
        }
        initialized = true;
        interstitialLoader.getStatusObservable()
                .filter(AdStatus.CLOSED::equals)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(status -> loadAds());
        loadAds();
    }

    /**
     * Requests whatever is neither loaded nor loading: the interstitial, the shared native and,
     * while the split has it on, the full-screen native.
     */
    public void loadAds() {
        interstitialLoader.load();
        nativeLoader.load();
        if (SplitNativeFullscreenStartAndFill.get().enabled) {
            nativeFullscreenAd.load();
        }
    }

    public AdmobInterstitialLoader getStartupInterstitialLoader() {
        return startupInterstitialLoader;
    }

    public AdmobInterstitialLoader getInterstitialLoader() {
        return interstitialLoader;
    }

    public AdmobNativeLoader getNativeLoader() {
        return nativeLoader;
    }

    public NativeFullscreenAd getFallbackInterstitial() {
        return nativeFullscreenAd;
    }

    /**
     * Created on first use.
     */
    public synchronized AdmobNativeBufferedLoader getBufferedNativeLoader(Context context) {
        if (bufferedNativeLoader == null) {
            bufferedNativeLoader = new AdmobNativeBufferedLoader(context, context.getString(R.string.admob_native_startup),
                    "admob_native_startup", 1, null, new ArrayList<>());
        }
        return bufferedNativeLoader;
    }
}
