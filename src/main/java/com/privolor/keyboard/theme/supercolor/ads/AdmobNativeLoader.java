package com.privolor.keyboard.theme.supercolor.ads;

import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.nativead.NativeAd;
import com.privolor.keyboard.theme.supercolor.settings.ThemeSettings;
import com.privolor.keyboard.theme.utils.StringUtils;

import java.util.List;
import java.util.concurrent.TimeUnit;

import io.reactivex.Observable;
import io.reactivex.subjects.BehaviorSubject;

/**
 * Loads AdMob native ads for one ad unit and keeps the latest one. Finished results (loaded or
 * failed) are published on getResults; a new subscriber gets the current one at once. Taking the
 * current result out with setResult(null) makes the next screen wait for a fresh ad. Clicks and
 * impressions move the session counters in ThemeSettings.
 */
public class AdmobNativeLoader {

    /**
     * AdMob native ads should not be shown more than an hour after loading.
     */
    private static final long EXPIRY_MS = TimeUnit.HOURS.toMillis(1);

    protected final Context context;
    private final String adUnitId;
    private final String name;
    private final int count;
    private final String contentUrl;
    private final List<String> neighboringContentUrls;

    private final BehaviorSubject<NativeAdResult> results = BehaviorSubject.create();
    private volatile NativeAdResult result;
    private volatile boolean loading;
    private volatile int loadCount;

    /**
     * @param count                  ads asked for per request
     * @param contentUrl             content URL for targeting, or null
     * @param neighboringContentUrls further content URLs for targeting, may be empty
     */
    public AdmobNativeLoader(Context context, String adUnitId, String name, int count, String contentUrl,
                             List<String> neighboringContentUrls) {
        this.context = context.getApplicationContext();
        this.adUnitId = adUnitId;
        this.name = name;
        this.count = count;
        this.contentUrl = contentUrl;
        this.neighboringContentUrls = neighboringContentUrls;
        this.result = new NativeAdResult(this, null);
    }

    /**
     * A loader without an ad unit, or with ads switched off in the remote config, requests
     * nothing.
     */
    public boolean isEnabled() {
        return StringUtils.isNotEmpty(adUnitId) && AdConfigHelper.isAdsEnabled();
    }

    /**
     * Requests an ad unless one is loaded or on its way; an expired ad is replaced.
     */
    public void load() {
        if (isLoading() || isLoaded() && !isExpired()) {
            return;
        }
        request();
    }

    /**
     * Requests a new ad even when one is loaded; the current one stays until the new one
     * arrives.
     */
    public void reload() {
        if (isLoading()) {
            return;
        }
        request();
    }

    private void request() {
        if (!isEnabled()) {
            return;
        }
        Log.d(name, "load");
        NativeAdResult current = result;
        if (!current.isLoaded()) {
            result = new NativeAdResult(this, AdStatus.LOADING);
        }
        loading = true;

        AdRequest.Builder requestBuilder = new AdRequest.Builder();
        if (contentUrl != null) {
            requestBuilder.setContentUrl(contentUrl);
        }
        if (neighboringContentUrls != null && !neighboringContentUrls.isEmpty()) {
            requestBuilder.setNeighboringContentUrls(neighboringContentUrls);
        }
        AdLoader adLoader = new AdLoader.Builder(context, adUnitId)
                .forNativeAd(this::onNativeAdLoaded)
                .withAdListener(adListener)
                .build();
        adLoader.loadAds(requestBuilder.build(), count);
    }

    private void onNativeAdLoaded(NativeAd nativeAd) {
        Log.d(name, "onNativeAdLoaded");
        loading = false;
        loadCount++;
        setResult(new NativeAdResultAdmobUnified(this, nativeAd));
    }

    private final AdListener adListener = new AdListener() {
        @Override
        public void onAdFailedToLoad(LoadAdError loadAdError) {
            Log.d(name, "onAdFailedToLoad " + loadAdError);
            loading = false;
            // A failed reload keeps the ad that is still loaded.
            if (!result.isLoaded()) {
                setResult(new NativeAdResult(AdmobNativeLoader.this, AdStatus.ERROR));
            }
        }

        @Override
        public void onAdClicked() {
            ThemeSettings.incrementNativeAdsClicks(context);
            ThemeSettings.incrementNativeAdClickCount(context);
            ThemeSettings.incrementAdsClicks(context);
        }

        @Override
        public void onAdImpression() {
            ThemeSettings.incrementAdsImpressions(context);
        }
    };

    /**
     * Replaces the current result; null empties the slot without touching the ad, which then
     * belongs to whoever took it. A replaced loaded ad that nobody took is destroyed after the
     * new result went out.
     */
    public void setResult(NativeAdResult newResult) {
        NativeAdResult previous = result;
        result = newResult != null ? newResult : new NativeAdResult(this, null);
        if (newResult != null && (newResult.isLoaded() || newResult.isError())) {
            results.onNext(newResult);
        }
        if (newResult != null && previous != newResult && previous instanceof NativeAdResultAdmobUnified) {
            previous.destroyed = true;
            ((NativeAdResultAdmobUnified) previous).nativeAd.destroy();
        }
    }

    /**
     * Loaded and failed results, starting with the current one if it is finished.
     */
    public Observable<NativeAdResult> getResults() {
        return results.filter(r -> r == result);
    }

    public boolean isLoaded() {
        return result.isLoaded();
    }

    public boolean isLoading() {
        return loading;
    }

    public boolean isExpired() {
        NativeAdResult current = result;
        return current instanceof NativeAdResultAdmobUnified
                && SystemClock.elapsedRealtime() - ((NativeAdResultAdmobUnified) current).loadTime > EXPIRY_MS;
    }

    /**
     * Ads loaded by this loader since it was created.
     */
    public int getLoadCount() {
        return loadCount;
    }
}
