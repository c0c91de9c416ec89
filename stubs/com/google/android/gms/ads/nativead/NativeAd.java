// Plain stand-in for the Google Mobile Ads SDK (not the real SDK).
package com.google.android.gms.ads.nativead;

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
}
