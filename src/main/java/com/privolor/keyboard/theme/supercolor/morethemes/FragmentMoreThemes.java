/*
 * Shows a vertical list of recommended themes and, once a native ad arrives, inserts it as the
 * second row. When online, loadThemes picks either the keyboard carousel content, with an optional
 * paired theme at the front, or the more-themes content. setThemes then builds the
 * RecThemesAdapter and subscribes to the view model's native ad stream only if the list has items.
 * Each Admob ad is placed at index 1 and starts a timer that may reload the native loader.
 * Offline, only the no-internet text is shown; the ad subscription is disposed in onStop and the
 * timer cancelled in onPause.
 */
package com.privolor.keyboard.theme.supercolor.morethemes;

import android.app.Activity;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.nativead.NativeAd;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.privolor.keyboard.data.ConfigResponse;
import com.privolor.keyboard.data.ThemeAttrib;
import com.privolor.keyboard.theme.supercolor.BaseFragment;
import com.privolor.keyboard.theme.supercolor.R;
import com.privolor.keyboard.theme.supercolor.ads.AdConfigHelper;
import com.privolor.keyboard.theme.supercolor.ads.AdmobNativePresenter;
import com.privolor.keyboard.theme.supercolor.ads.MainAdsLoader;
import com.privolor.keyboard.theme.supercolor.ads.NativeAdResult;
import com.privolor.keyboard.theme.supercolor.ads.NativeAdResultAdmobUnified;
import com.privolor.keyboard.theme.supercolor.helper.AppContentHelper;
import com.privolor.keyboard.theme.supercolor.settings.ThemeSettings;
import com.privolor.keyboard.theme.utils.Utility;

import io.reactivex.disposables.Disposable;

import java.util.List;

public class FragmentMoreThemes extends BaseFragment {

    RecyclerView recommendedList;

    private RecThemesAdapter adapter;

    private MoreThemesViewModel viewModel;

    private Disposable adDisposable;

    String logTag = "FragmentMoreThemes";

    private FirebaseAnalytics analytics;

    private CountDownTimer adTimer;

    @Override
    public int getLayoutResId() {
        return R.layout.fragment_more_themes;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Both are created here because onViewCreated logs an event and setThemes subscribes
        // through the activity-scoped MoreThemesViewModel.
        analytics = FirebaseAnalytics.getInstance(getContext());
        viewModel = new ViewModelProvider(requireActivity())
                .get(MoreThemesViewModel.class);
    }

    @Override
    public void onPause() {
        if(adTimer != null)
            adTimer.cancel();

        super.onPause();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Offline, recommendedList stays null and no adapter or ad subscription is created.
        if (Utility.isNetworkAvailable(getContext())) {
            recommendedList = view.findViewById(R.id.rvRecommended);
            loadThemes(); //recommendedList needs to be initialized
        }
        else {
            TextView errText = view.findViewById(R.id.noInternet);
            errText.setVisibility(View.VISIBLE);
        }

        view.findViewById(R.id.back).setOnClickListener(this::onBackClick);

        // Runs on every view creation, online or not: logs Show_Screen with Screen set to
        // more_themes, stores moreThemes as the visible screen and clears the stored carousel
        // shortname.
        Bundle bundle = new Bundle();
        bundle.putString("Screen", "more_themes");
        analytics.logEvent("Show_Screen", bundle);

        ThemeSettings.setCurrVisibleScreen(getContext(), "moreThemes");
        ThemeSettings.setCurrVisibleCarouselShortname(getContext(), "");
    }

    @Override
    public void onStop() {
        // Still null when the view never subscribed, that is offline or with an empty or null
        // theme list.
        if (adDisposable != null) {
            adDisposable.dispose();
        }
        super.onStop();
    }

    private void subscribeToAds() {
        adDisposable = viewModel.getMoreThemesNativeAd().subscribe(this::showAdResult, this::logAdError);
    }

    /**
     * Errors and Fiban results are dropped; only an Admob unified result is cast and displayed.
     */
    private void showAdResult(NativeAdResult result) {
        Log.d(logTag, "displayAd");
        if (result.isError()) {
            Log.d(logTag, "displayNative - error. Skipping.");
        } else {
            if (result.isFiban()) {
                // this ad type is not shown here
            } else if (result.isAdmobUnified()) {
                showNativeAd( ((NativeAdResultAdmobUnified)result).nativeAd);
            }
        }
    }

    private void showNativeAd(NativeAd nativeAd) {
        Log.d(logTag, "displayAdmobNative");
        // The ad is placed only into an existing, non-empty list, because it goes at index 1 right
        // after the first theme.
        if (adapter == null) {
            return;
        }
        List<ThemeAttrib> list = adapter.themes;
        if (list == null) {
            return;
        }
        if (list.isEmpty()) {
            return;
        }

        // Inserting at 1 shifts the later themes down, so [A, B, C] becomes [A, ad, B, C].
        // adapter.themes is the same list object passed to setThemes, so that list must accept
        // add.
        ThemeAttrib adMockupItem = new ThemeAttrib();
        adMockupItem.isAd = true;
        adapter.themes.add(1, adMockupItem);

        // The adapter learns of the insertion only here, through setAdView announcing row 1, after
        // the ad view has been built.
        AdmobNativePresenter admobAd = new AdmobNativePresenter(getContext());
        View adView = admobAd.createView(nativeAd, R.layout.admob_native_more_themes);
        adapter.setAdView(adView);

        // The loader's count is taken now and fixed in the timer, so the reload check uses the
        // count at display time.
        int adsShown = MainAdsLoader.getInstance(getContext()).getNativeLoader().getLoadCount();
        scheduleAdRefresh(adsShown);
    }

    private void logAdError(Throwable e) {
        Log.e(logTag, "getMoreThemesNativeAd", e);
    }

    /**
     * list may be null; the adapter then reports zero rows and no ad is requested.
     */
    private void setThemes(List<ThemeAttrib> list) {
        adapter = new RecThemesAdapter(list, getActivity());
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
        recommendedList.setLayoutManager(layoutManager);
        recommendedList.setAdapter(adapter);

        if (list != null && !list.isEmpty()) {
            subscribeToAds();
        }
    }

    private void loadThemes() {
        Bundle args = getArguments();
        List<ThemeAttrib> list = null;
        // Carousel content is used only when the hosting activity passed the argument. A paired
        // theme from the stored ConfigResponse goes in front, so [K1, K2] becomes [paired, K1, K2]
        // and a later ad lands after the paired theme.
        if (args != null && args.getBoolean("extra_use_kb_Carousel_content", false)) {
            list = AppContentHelper.get().getKeyboards(getContext());
            if (list!= null && !list.isEmpty()){
                // add corresponding paired theme
                ConfigResponse configResponse = ConfigResponse.load(getContext());
                if (!configResponse.isEmpty() && configResponse.hasPairedKeyboard()) {
                    ThemeAttrib paired = new ThemeAttrib();
                    paired.shortname = configResponse.getShortname();
                    paired.previewImage = configResponse.getPreviewImage();
                    paired.previewVideo = configResponse.getPreviewVideo();
                    paired.isPaired = true;
                    list.add(0,paired); // add at 0 pos!
                }
            }
        }
        // Falls back to the more-themes content when carousel content was not requested or
        // getKeyboards returned null; an empty keyboard list is kept and shows nothing.
        if (list == null) {
            list = AppContentHelper.get().getMoreThemes(getContext());
        }
        setThemes(list);
    }

    /**
     * Only one timer runs at a time, since the previous one is cancelled first. Ticks every 100 ms
     * do nothing; after getNativeRefreshDelay ms, onFinish reloads only if adsShown reached
     * getMinNativeLoadCount, so with a minimum of 2 a count of 1 never reloads.
     */
    private void scheduleAdRefresh(final int adsShown) {
        long delayMs = AdConfigHelper.getNativeRefreshDelay();
        if (adTimer != null) {
            adTimer.cancel();
        }

        adTimer = new CountDownTimer(delayMs, 100L) {
            public void onTick(long millisUntilFinished) {
            }

            public void onFinish() {
                if (adsShown >= AdConfigHelper.getMinNativeLoadCount()) {
                    MainAdsLoader.getInstance(getContext()).getNativeLoader().reload();
                }
            }
        }.start();
    }

    /**
     * Goes through the activity's onBackPressed so a tap on back takes the same view-model route
     * as the system back button.
     */
    private void onBackClick(View view) {
        Activity activity = requireActivity();
        activity.onBackPressed();
    }
}
