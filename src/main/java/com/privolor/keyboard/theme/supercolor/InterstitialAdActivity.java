/*
 * Hosts one interstitial ad and reports the outcome through its activity result. It returns
 * RESULT_CANCELED when there is no intent or no loaded ad for the placement, and RESULT_OK once
 * the loader reports CLOSED. The placement name travels as an intent extra and picks between the
 * startup loader and the general loader of MainAdsLoader. The status stream is watched only
 * between onStart and onStop.
 */
package com.privolor.keyboard.theme.supercolor;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.privolor.keyboard.theme.supercolor.ads.AdStatus;
import com.privolor.keyboard.theme.supercolor.ads.AdmobInterstitialLoader;
import com.privolor.keyboard.theme.supercolor.ads.MainAdsLoader;
import com.privolor.keyboard.theme.utils.StringUtils;

import io.reactivex.disposables.Disposable;

public class InterstitialAdActivity extends AppCompatActivity {

    private AdmobInterstitialLoader adLoader;
    private Disposable adSubscription;

    private void finishCanceled() {
        setResult(RESULT_CANCELED);
        finish();
    }

    private void finishOk() {
        setResult(RESULT_OK);
        finish();
    }

    private static Intent createPlacementIntent(Context context, String placementName) {
        Intent intent = new Intent(context, InterstitialAdActivity.class);
        intent.putExtra("extra_placement_name", placementName);
        return intent;
    }

    public static Intent createStartupIntent(Context context) {
        // The only public entry point, so external callers always get the STARTUP placement.
        return createPlacementIntent(context, "STARTUP");
    }

    private void onAdStatusChanged(AdStatus status) {
        if (AdStatus.CLOSED.equals(status)) {
            finishOk();
        }
    }

    private AdmobInterstitialLoader loaderForPlacement(String placementName) {
        if (StringUtils.isEmpty(placementName)) {
            return null;
        }

        // Placements other than STARTUP share the general interstitial loader; unknown or empty
        // names yield null and the activity cancels.
        switch (placementName) {
            case "STARTUP":
                return MainAdsLoader.getInstance(getApplicationContext()).getStartupInterstitialLoader();
            case "PREMIUM_APP":
            case "MORE_THEMES":
            case "WALLPAPER":
            case "KEYBOARD":
                return MainAdsLoader.getInstance(getApplicationContext()).getInterstitialLoader();
        }

        return null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_interstitial_ad);

        // finish() inside onCreate makes the system skip onStart, so onStart only runs after
        // adLoader has been set.
        if (getIntent() == null) {
            finishCanceled();
            return;
        }

        adLoader = loaderForPlacement(getIntent().getStringExtra("extra_placement_name"));

        if (adLoader == null || !adLoader.isLoaded()) {
            finishCanceled();
            return;
        }

        adLoader.show(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        adSubscription = adLoader.getStatusObservable().subscribe(this::onAdStatusChanged);
    }

    @Override
    protected void onStop() {
        // Disposing here stops CLOSED from reaching this activity while it is stopped; onStart
        // subscribes again on return.
        if (adSubscription != null && !adSubscription.isDisposed()) {
            adSubscription.dispose();
        }
        super.onStop();
    }


}
