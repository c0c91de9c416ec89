/*
 * Adds the ad's body text to what the base presenter binds. The body is bound in bindViews, before
 * createView hands the ad to the NativeAdView.
 */
package com.privolor.keyboard.theme.supercolor.ads;

import android.content.Context;
import android.widget.TextView;

import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdView;
import com.privolor.keyboard.theme.supercolor.R;

/**
 * AdmobNativePresenter that also fills the ad's body text (ad_body) in layouts that have one.
 */
public class AdmobNativePresenterWithBody extends AdmobNativePresenter {

    public AdmobNativePresenterWithBody(Context context) {
        super(context);
    }

    @Override
    protected void bindViews(NativeAdView adView, NativeAd nativeAd, boolean showIcon) {
        super.bindViews(adView, nativeAd, showIcon);
        // Unlike the icon, ad_body is not checked for null, so every layout given to this
        // presenter must contain it.
        TextView body = adView.findViewById(R.id.ad_body);
        body.setText(nativeAd.getBody());
        // Registering the view tells the SDK which view holds the body asset.
        adView.setBodyView(body);
    }
}
