package com.privolor.keyboard.theme.supercolor.ads;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.util.Log;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.privolor.keyboard.theme.supercolor.settings.ThemeSettings;
import com.privolor.keyboard.theme.utils.StringUtils;

import io.reactivex.Observable;
import io.reactivex.subjects.BehaviorSubject;

/**
 * Loads one AdMob interstitial for an ad unit and shows it on request. Each change of state is
 * published both as an Observable and as LiveData; a new subscriber gets the latest state. An ad
 * is shown once: after show it no longer counts as loaded. Showing moves the interstitial and
 * overall impression counters, a click the interstitial and overall click counters.
 */
public class AdmobInterstitialLoader {

    private final Context context;
    private final String adUnitId;

    private volatile InterstitialAd interstitialAd;
    private volatile boolean loading;

    private final BehaviorSubject<AdStatus> statusSubject = BehaviorSubject.create();
    private final MutableLiveData<AdStatus> statusLiveData = new MutableLiveData<>();

    public AdmobInterstitialLoader(Context context, String adUnitId) {
        this.context = context.getApplicationContext();
        this.adUnitId = adUnitId;
    }

    public boolean isLoaded() {
        return interstitialAd != null;
    }

    public boolean isLoading() {
        return loading;
    }

    /**
     * Requests an ad unless one is loaded or on its way, or ads are switched off.
     */
    public void load() {
        if (loading || isLoaded() || StringUtils.isEmpty(adUnitId) || !AdConfigHelper.isAdsEnabled()) {
            return;
        }
        loading = true;
        setStatus(AdStatus.LOADING);
        InterstitialAd.load(context, adUnitId, new AdRequest.Builder().build(), loadCallback);
    }

    /**
     * Shows the loaded ad over the activity; without one nothing happens.
     */
    public void show(Activity activity) {
        InterstitialAd ad = interstitialAd;
        if (ad == null) {
            return;
        }
        interstitialAd = null;
        ad.setFullScreenContentCallback(fullScreenCallback);
        ad.show(activity);
    }

    public Observable<AdStatus> getStatusObservable() {
        return statusSubject;
    }

    public LiveData<AdStatus> getStatusLiveData() {
        return statusLiveData;
    }

    private void setStatus(AdStatus status) {
        statusSubject.onNext(status);
        if (Looper.myLooper() == Looper.getMainLooper()) {
            statusLiveData.setValue(status);
        } else {
            statusLiveData.postValue(status);
        }
    }

    private final InterstitialAdLoadCallback loadCallback = new InterstitialAdLoadCallback() {
        @Override
        public void onAdLoaded(InterstitialAd ad) {
            interstitialAd = ad;
            loading = false;
            setStatus(AdStatus.READY);
        }

        @Override
        public void onAdFailedToLoad(LoadAdError loadAdError) {
            Log.d("AdmobInterstitial", "onAdFailedToLoad " + loadAdError);
            loading = false;
            setStatus(AdStatus.ERROR);
        }
    };

    private final FullScreenContentCallback fullScreenCallback = new FullScreenContentCallback() {
        @Override
        public void onAdShowedFullScreenContent() {
            ThemeSettings.incrementInterstImpressions(context);
            ThemeSettings.incrementAdsImpressions(context);
            setStatus(AdStatus.SHOWN);
        }

        @Override
        public void onAdDismissedFullScreenContent() {
            setStatus(AdStatus.CLOSED);
        }

        @Override
        public void onAdClicked() {
            ThemeSettings.incrementInterstitialAdsClicks(context);
            ThemeSettings.incrementInterstitialClickCount(context);
            ThemeSettings.incrementAdsClicks(context);
        }
    };
}
