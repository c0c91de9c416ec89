package com.privolor.keyboard.theme.supercolor.ads;

import android.content.Context;

import java.util.List;

/**
 * Native loader that holds one ad in reserve, loaded ahead during the splash and onboarding, until
 * a screen uses it. Once marked displayed the held ad no longer counts as loaded, so it is not
 * used a second time; a new ad resets that.
 */
public class AdmobNativeBufferedLoader extends AdmobNativeLoader {

    private volatile boolean displayed;

    public AdmobNativeBufferedLoader(Context context, String adUnitId, String name, int count, String contentUrl,
                                     List<String> neighboringContentUrls) {
        super(context, adUnitId, name, count, contentUrl, neighboringContentUrls);
    }

    public void markDisplayed() {
        displayed = true;
    }

    /**
     * A displayed ad belongs to the screen showing it: a new result takes it out of the slot without destroying it.
     */
    @Override
    public void setResult(NativeAdResult newResult) {
        if (displayed && newResult != null) {
            super.setResult(null);
        }
        displayed = false;
        super.setResult(newResult);
    }

    @Override
    public boolean isLoaded() {
        return super.isLoaded() && !displayed;
    }
}
