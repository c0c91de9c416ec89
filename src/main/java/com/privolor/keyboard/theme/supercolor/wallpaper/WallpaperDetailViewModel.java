package com.privolor.keyboard.theme.supercolor.wallpaper;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.privolor.keyboard.theme.supercolor.ads.MainAdsLoader;
import com.privolor.keyboard.theme.supercolor.ads.NativeAdResult;

import io.reactivex.Observable;

/**
 * Activity-scoped native ad of the wallpaper detail. The ad can be requested before the detail's
 * view exists (preloadNativeAd); the results of the shared native loader pass through
 * getNativeAdStream, and the last one is kept in getNativeAdLiveData.
 */
public class WallpaperDetailViewModel extends AndroidViewModel {

    private final MutableLiveData<NativeAdResult> nativeAdLiveData = new MutableLiveData<>();
    private boolean adRequested;

    public WallpaperDetailViewModel(@NonNull Application application) {
        super(application);
    }

    public void preloadNativeAd() {
        if (adRequested) {
            return;
        }
        adRequested = true;
        MainAdsLoader.getInstance(getApplication()).getNativeLoader().load();
    }

    /**
     * Requests the ad if preloading did not already.
     */
    public Observable<NativeAdResult> getNativeAdStream() {
        preloadNativeAd();
        Observable<NativeAdResult> results = MainAdsLoader.getInstance(getApplication()).getNativeLoader().getResults();
        return results.doOnNext(nativeAdLiveData::postValue);
    }

    public LiveData<NativeAdResult> getNativeAdLiveData() {
        return nativeAdLiveData;
    }
}
