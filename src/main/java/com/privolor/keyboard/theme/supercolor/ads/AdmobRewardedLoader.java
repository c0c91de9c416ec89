/*
 * loadAd starts at most one request at a time and hands the result to loadCallback, which stores
 * the ad and clears the loading flag. showAd hands that stored ad to the SDK with
 * fullScreenCallback attached. The rewardedAd and loading fields are the only state shared between
 * calls and callbacks. Status goes out through LiveData setValue, which must be called on the main
 * thread, so the public methods belong there too. Impressions and clicks are counted in
 * ThemeSettings.
 */
package com.privolor.keyboard.theme.supercolor.ads;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.privolor.keyboard.theme.supercolor.settings.ThemeSettings;

/**
 * Loads and shows AdMob rewarded ads for one ad unit. The status goes LOADING, then READY or
 * ERROR; showing goes SHOWN, then CLOSED. An earned reward is published on getRewardEarned.
 */
public class AdmobRewardedLoader {

    private final Context context;
    private final String adUnitId;
    private RewardedAd rewardedAd;
    private boolean loading;

    private final MutableLiveData<AdStatus> adStatus = new MutableLiveData<>();
    private final MutableLiveData<RewardItem> rewardEarned = new MutableLiveData<>();

    public AdmobRewardedLoader(Context context, String adUnitId) {
        // The application context is kept so the loader can outlive the Activity that creates it.
        this.context = context.getApplicationContext();
        this.adUnitId = adUnitId;
    }

    public LiveData<AdStatus> getAdStatus() {
        return adStatus;
    }

    public LiveData<RewardItem> getRewardEarned() {
        return rewardEarned;
    }

    /**
     * Requests an ad; an ad that is already loaded is reported READY again.
     */
    public void loadAd() {
        // A ad that is stored but not yet shown is reused, and observers get READY again instead
        // of a new request.
        if (rewardedAd != null) {
            adStatus.setValue(AdStatus.READY);
            return;
        }
        // A second call while a request is in flight does nothing, so the status stays LOADING.
        if (loading) {
            return;
        }
        loading = true;
        adStatus.setValue(AdStatus.LOADING);
        RewardedAd.load(context, adUnitId, new AdRequest.Builder().build(), loadCallback);
    }

    /**
     * Shows the loaded ad over the activity; without one nothing happens.
     */
    public void showAd(Activity activity) {
        RewardedAd ad = rewardedAd;
        if (ad == null) {
            return;
        }
        // The field is cleared before showing so the same ad cannot be shown twice and the next
        // loadAd makes a fresh request. Nothing reloads on its own; the caller calls loadAd again.
        rewardedAd = null;
        ad.setFullScreenContentCallback(fullScreenCallback);
        // The SDK's reward callback passes its RewardItem straight to rewardEarned.
        ad.show(activity, rewardEarned::setValue);
    }

    private final RewardedAdLoadCallback loadCallback = new RewardedAdLoadCallback() {
        @Override
        public void onAdLoaded(RewardedAd ad) {
            rewardedAd = ad;
            loading = false;
            adStatus.setValue(AdStatus.READY);
        }

        @Override
        public void onAdFailedToLoad(LoadAdError loadAdError) {
            Log.d("AdmobRewarded", "onAdFailedToLoad " + loadAdError);
            // The flag is cleared so a later loadAd can retry.
            loading = false;
            adStatus.setValue(AdStatus.ERROR);
        }
    };

    private final FullScreenContentCallback fullScreenCallback = new FullScreenContentCallback() {
        @Override
        public void onAdShowedFullScreenContent() {
            ThemeSettings.incrementAdsImpressions(context);
            adStatus.setValue(AdStatus.SHOWN);
        }

        @Override
        public void onAdDismissedFullScreenContent() {
            adStatus.setValue(AdStatus.CLOSED);
        }

        @Override
        public void onAdClicked() {
            ThemeSettings.incrementAdsClicks(context);
        }
    };
}
