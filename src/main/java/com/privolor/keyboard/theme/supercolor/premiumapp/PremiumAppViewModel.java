package com.privolor.keyboard.theme.supercolor.premiumapp;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.privolor.keyboard.theme.supercolor.ads.MainAdsLoader;
import com.privolor.keyboard.theme.supercolor.ads.NativeAdResult;

import io.reactivex.Observable;

/**
 * Native ad of the premium app sheet. The shared native ad is requested when the sheet subscribes;
 * its results pass through getAdResultObservable, and the last one is kept in
 * getAdResultLiveData.
 */
public class PremiumAppViewModel extends AndroidViewModel {

    private final MutableLiveData<NativeAdResult> adResultLiveData = new MutableLiveData<>();

    public PremiumAppViewModel(@NonNull Application application) {
        super(application);
    }

    public Observable<NativeAdResult> getAdResultObservable() {
        MainAdsLoader.getInstance(getApplication()).getNativeLoader().load();
        return MainAdsLoader.getInstance(getApplication()).getNativeLoader().getResults()
                .doOnNext(adResultLiveData::postValue);
    }

    public LiveData<NativeAdResult> getAdResultLiveData() {
        return adResultLiveData;
    }
}
