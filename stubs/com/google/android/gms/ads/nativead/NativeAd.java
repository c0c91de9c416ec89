// Plain stand-in for the Google Mobile Ads SDK (not the real SDK).
package com.google.android.gms.ads.nativead;

import android.graphics.drawable.Drawable;

/** A plain ad whose texts say it is a stand-in. */
public class NativeAd {
    public String getHeadline() {
        return "Stand-in ad";
    }

    public String getBody() {
        return "This is a stand-in ad, not a real one.";
    }

    public String getCallToAction() {
        return "Stand-in";
    }

    /** The stand-in ad has no icon. */
    public Image getIcon() {
        return null;
    }

    public void destroy() {
    }

    public abstract static class Image {
        public abstract Drawable getDrawable();
    }

    public interface OnNativeAdLoadedListener {
        void onNativeAdLoaded(NativeAd nativeAd);
    }
}
