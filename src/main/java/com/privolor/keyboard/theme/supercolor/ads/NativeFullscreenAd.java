package com.privolor.keyboard.theme.supercolor.ads;

import android.content.Context;
import android.content.Intent;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.privolor.keyboard.theme.supercolor.R;

import java.util.ArrayList;

/**
 * A native ad shown over the whole screen, used at startup and in place of a missing
 * interstitial. It has its own ad unit; show opens NativeFullscreenAdActivity with the loaded ad,
 * and the status goes to SHOWN, then to CLOSED when that screen is left. The single instance is
 * created by MainAdsLoader.
 */
public class NativeFullscreenAd {

    public static NativeFullscreenAd instance;

    private final Context context;
    private final AdmobNativeLoader loader;
    private final MutableLiveData<AdStatus> statusLiveData = new MutableLiveData<>();
    /**
     * The ad on screen, held from show until the screen closes.
     */
    private NativeAdResultAdmobUnified shownResult;

    NativeFullscreenAd(Context context) {
        this.context = context.getApplicationContext();
        this.loader = new AdmobNativeLoader(this.context, this.context.getString(R.string.admob_native_fullscreen),
                "admob_native_fullscreen", 1, null, new ArrayList<>());
        instance = this;
    }

    void load() {
        loader.load();
    }

    public boolean isLoaded() {
        return loader.isLoaded();
    }

    public boolean isExpired() {
        return loader.isExpired();
    }

    /**
     * Takes the loaded ad out of the loader and opens the full-screen ad screen with it.
     *
     * @return false when there was no ad to show
     */
    public boolean show() {
        if (!loader.isLoaded() || loader.isExpired()) {
            return false;
        }
        loader.getResults().firstElement().subscribe(result -> shownResult = (NativeAdResultAdmobUnified) result);
        loader.setResult(null);
        context.startActivity(new Intent(context, NativeFullscreenAdActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        statusLiveData.setValue(AdStatus.SHOWN);
        return true;
    }

    NativeAdResultAdmobUnified getShownResult() {
        return shownResult;
    }

    /**
     * Called when the full-screen ad screen is left; the next ad is requested at once.
     */
    void onClosed() {
        shownResult = null;
        statusLiveData.setValue(AdStatus.CLOSED);
        loader.load();
    }

    public LiveData<AdStatus> getStatusLiveData() {
        return statusLiveData;
    }
}
