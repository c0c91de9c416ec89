/*
 * Takes the ad that NativeFullscreenAd.show kept as shownResult, through the static instance, and
 * adds its view to the container.
 */
package com.privolor.keyboard.theme.supercolor.ads;

import android.os.Bundle;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;

import com.privolor.keyboard.theme.supercolor.R;

/**
 * The screen of NativeFullscreenAd: the ad it took fills the screen until the close button or
 * back is pressed.
 */
public class NativeFullscreenAdActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_native_fullscreen_ad);

        NativeFullscreenAd fullscreenAd = NativeFullscreenAd.instance;
        NativeAdResultAdmobUnified result = fullscreenAd != null ? fullscreenAd.getShownResult() : null;
        // With no ad waiting, the screen finishes at once, and onDestroy still reports CLOSED.
        if (result == null) {
            finish();
            return;
        }

        ViewGroup container = findViewById(R.id.native_fullscreen_container);
        container.addView(new AdmobNativePresenterWithBody(this)
                .createView(result.nativeAd, R.layout.admob_native_fullscreen, true));
        findViewById(R.id.native_fullscreen_close).setOnClickListener(v -> finish());
    }

    @Override
    protected void onDestroy() {
        // isFinishing is false when a configuration change recreates the screen. So rotation
        // neither reports CLOSED nor clears shownResult, and the new instance shows the same ad.
        if (isFinishing() && NativeFullscreenAd.instance != null) {
            NativeFullscreenAd.instance.onClosed();
        }
        super.onDestroy();
    }
}
