package com.privolor.keyboard.theme.supercolor.ads;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdView;
import com.privolor.keyboard.theme.supercolor.R;

/**
 * Renders a native ad into the given layout. The layout's root is a NativeAdView holding a
 * headline (ad_headline) and a call to action (call_to_action), optionally an icon (ad_icon).
 */
public class AdmobNativePresenter {

    protected final Context context;

    public AdmobNativePresenter(Context context) {
        this.context = context;
    }

    public View createView(NativeAd nativeAd, int layoutId) {
        return createView(nativeAd, layoutId, false);
    }

    /**
     * @param showIcon fill the layout's icon with the ad's icon; otherwise, or when the ad has
     *                 none, the icon is hidden
     */
    public View createView(NativeAd nativeAd, int layoutId, boolean showIcon) {
        NativeAdView adView = (NativeAdView) LayoutInflater.from(context).inflate(layoutId, null);
        bindViews(adView, nativeAd, showIcon);
        adView.setNativeAd(nativeAd);
        return adView;
    }

    protected void bindViews(NativeAdView adView, NativeAd nativeAd, boolean showIcon) {
        TextView headline = adView.findViewById(R.id.ad_headline);
        headline.setText(nativeAd.getHeadline());
        adView.setHeadlineView(headline);

        TextView callToAction = adView.findViewById(R.id.call_to_action);
        callToAction.setText(nativeAd.getCallToAction());
        adView.setCallToActionView(callToAction);

        ImageView icon = adView.findViewById(R.id.ad_icon);
        if (icon != null) {
            if (showIcon && nativeAd.getIcon() != null) {
                icon.setImageDrawable(nativeAd.getIcon().getDrawable());
                icon.setVisibility(View.VISIBLE);
                adView.setIconView(icon);
            } else {
                icon.setVisibility(View.GONE);
            }
        }
    }
}
