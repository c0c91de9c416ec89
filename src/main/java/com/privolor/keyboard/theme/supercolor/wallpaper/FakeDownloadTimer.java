/*
 * A zero-length CountDownTimer whose finish shows an interstitial through MainAdsLoader for the
 * dialog's activity once tickCount reaches the configured threshold.
 */
package com.privolor.keyboard.theme.supercolor.wallpaper;

import android.os.CountDownTimer;

import com.privolor.keyboard.theme.supercolor.ads.AdConfigHelper;
import com.privolor.keyboard.theme.supercolor.ads.MainAdsLoader;

class FakeDownloadTimer extends CountDownTimer {

    DownloadThemeDialogWithAd dialog;
    int tickCount;

    protected FakeDownloadTimer() {
        super(0, 0);
    }

    @Override
    public void onTick(long millisUntilFinished) {
    }

    @Override
    public void onFinish() {
        // dialog must be set before the timer finishes, since its context and activity are read
        // here.
        if (tickCount >= AdConfigHelper.getInterstitialTickThreshold()) {
            MainAdsLoader.getInstance(dialog.getContext()).getInterstitialLoader().show(dialog.getActivity());
        }
    }
}
