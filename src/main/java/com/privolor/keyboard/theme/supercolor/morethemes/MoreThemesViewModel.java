package com.privolor.keyboard.theme.supercolor.morethemes;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;

import com.privolor.keyboard.theme.supercolor.ads.AdmobNativeLoader;
import com.privolor.keyboard.theme.supercolor.ads.MainAdsLoader;
import com.privolor.keyboard.theme.supercolor.ads.NativeAdResult;

import io.reactivex.Observable;

/**
 * Native ad of the more-themes list: the shared native ad, whose loader the list reloads when its
 * refresh timer ends, so each reloaded ad comes through the same stream.
 */
public class MoreThemesViewModel extends AndroidViewModel {

    public MoreThemesViewModel(@NonNull Application application) {
        super(application);
    }

    /**
     * Requests the ad unless one is loaded or on its way; the current one comes first.
     */
    public Observable<NativeAdResult> getMoreThemesNativeAd() {
        AdmobNativeLoader nativeLoader = MainAdsLoader.getInstance(getApplication()).getNativeLoader();
        nativeLoader.load();
        return nativeLoader.getResults();
    }
}
