package com.privolor.keyboard.theme.supercolor.ads;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MediatorLiveData;

import com.privolor.keyboard.theme.supercolor.MainViewModel;

/**
 * Routes a screen's back key through an ad: when the full-screen native ad is loaded it is shown
 * first and the back action follows once it is closed; otherwise the back action follows at once.
 * The screen does the real back navigation when getBackAction emits.
 */
public class BackInterstitialViewModel extends AndroidViewModel {

    private final NativeFullscreenAd fullscreenAd;
    private final MediatorLiveData<MainViewModel.UserAction> backAction = new MediatorLiveData<>();
    private boolean waitingForAd;

    public BackInterstitialViewModel(@NonNull Application application) {
        super(application);
        fullscreenAd = MainAdsLoader.getInstance(application).getFallbackInterstitial();
        backAction.addSource(fullscreenAd.getStatusLiveData(), this::onAdStatus);
    }

    private void onAdStatus(AdStatus status) {
        if (waitingForAd && AdStatus.CLOSED.equals(status)) {
            waitingForAd = false;
            backAction.setValue(MainViewModel.UserAction.MAIN);
        }
    }

    public LiveData<MainViewModel.UserAction> getBackAction() {
        return backAction;
    }

    public void onBackPressed() {
        if (fullscreenAd.show()) {
            waitingForAd = true;
            return;
        }
        backAction.setValue(MainViewModel.UserAction.MAIN);
    }
}
