package com.privolor.keyboard.theme.supercolor.videocarousel;

import androidx.lifecycle.ViewModel;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.privolor.keyboard.theme.supercolor.WaveApp;
import com.privolor.keyboard.theme.supercolor.ads.AdmobNativeLoader;
import com.privolor.keyboard.theme.supercolor.ads.MainAdsLoader;
import com.privolor.keyboard.theme.supercolor.ads.NativeAdResult;
import com.privolor.keyboard.theme.supercolor.ads.NativeAdResultAdmobUnified;
import com.privolor.keyboard.theme.supercolor.splittest.Split10;

import io.reactivex.Observable;

/**
 * State shared by the video carousels of one screen.
 */
public class VideoCarouselViewModel extends ViewModel {

    /**
     * True once remote config has been fetched, so the values read from it are the server's and
     * not the defaults.
     */
    public boolean isConfigLoaded() {
        return FirebaseRemoteConfig.getInstance().getInfo().getLastFetchStatus()
                == FirebaseRemoteConfig.LAST_FETCH_STATUS_SUCCESS;
    }

    /**
     * The carousels' ad split decides whether the next native ad is fetched ahead of time.
     */
    public boolean isPreloadEnabled() {
        return Split10.fetchVariant().preloadEnabled;
    }

    private AdmobNativeLoader nativeLoader() {
        return MainAdsLoader.getInstance(WaveApp.getAppContext()).getNativeLoader();
    }

    /**
     * The native ads of the shared native loader, starting with the current one; with load set a
     * request is made first unless an ad is loaded or on its way.
     */
    public Observable<NativeAdResultAdmobUnified> getNativeAd(boolean load) {
        if (load) {
            nativeLoader().load();
        }
        return nativeLoader().getResults()
                .filter(NativeAdResult::isAdmobUnified)
                .map(result -> (NativeAdResultAdmobUnified) result);
    }

    public boolean isNativeAdLoaded() {
        return nativeLoader().isLoaded();
    }

    public boolean isNativeAdExpired() {
        return nativeLoader().isExpired();
    }
}
