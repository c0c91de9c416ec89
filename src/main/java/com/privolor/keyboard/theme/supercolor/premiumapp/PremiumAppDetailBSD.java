/*
 * Shows a bottom-sheet dialog that promotes a premium app: it plays a preview video in a child
 * ExoPlayerFragment, has a download button that calls Main.openPremiumApp, and has a close button.
 * A native ad from the activity-scoped PremiumAppViewModel is shown only after two things happen:
 * the first successful ad result arrives, and the video reports its first frame or its preview
 * image. onViewCreated sets up the container and the video state observable, and subscribeToAd,
 * called from onResume, relies on both. The combined subscription is disposed in onPause and made
 * again on the next resume, unless an ad is already in the container.
 */
package com.privolor.keyboard.theme.supercolor.premiumapp;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;

import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.privolor.keyboard.theme.GlobalEventBus;
import com.privolor.keyboard.theme.supercolor.Main;
import com.privolor.keyboard.theme.supercolor.R;
import com.privolor.keyboard.theme.supercolor.ads.AdmobNativePresenter;
import com.privolor.keyboard.theme.supercolor.ads.AdsHelper;
import com.privolor.keyboard.theme.supercolor.ads.NativeAdResult;
import com.privolor.keyboard.theme.supercolor.ads.NativeAdResultAdmobUnified;
import com.privolor.keyboard.theme.supercolor.callscreen.ExoPlayerFragment;
import com.privolor.keyboard.theme.supercolor.helper.ThemeUtils;

import io.reactivex.Observable;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

public class PremiumAppDetailBSD extends BottomSheetDialogFragment {

    private PremiumAppViewModel viewModel;
    private FirebaseAnalytics analytics;
    private ViewGroup nativeAdContainer;
    private TextView downloadButton;
    private View closeButton;
    private CompositeDisposable disposables;
    /**
     * Set in onViewCreated from the newly created player fragment. subscribeToAd, which runs in
     * onResume after that, reads it without a null check.
     */
    private Observable<ExoPlayerFragment.State> videoStateObservable;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Both the dialog and its window are checked for null, so the animation is skipped when
        // the fragment has no dialog.
        Window window = null;
        if (getDialog() != null) {
            window = getDialog().getWindow();
        }
        if (window != null) {
            window.setWindowAnimations(R.style.BottomSheetDialogAnimation);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NORMAL, R.style.BottomSheetDialogTheme);
        setHasOptionsMenu(true);
        // The ViewModel is scoped to the hosting activity, not to this fragment, so it keeps its
        // ad result when the sheet is dismissed and shown again.
        viewModel = ViewModelProviders.of(getActivity()).get(PremiumAppViewModel.class);
        analytics = FirebaseAnalytics.getInstance(getContext());
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.bsd_premiumapp, container, false);

        // When the fragment is not shown as a dialog, getDialog() is null, so the window setup
        // below would throw.
        if (!getShowsDialog()) {
            return view;
        }

        // requestFeature only works before the dialog's content is set, which is why it happens
        // here and not later.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        GlobalEventBus.unregister(this);
        // Disposing stops a pending ad and video wait while paused. getDisposables makes a new
        // container on the next resume.
        if (disposables != null) {
            disposables.dispose();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        GlobalEventBus.register(this);
        subscribeToAd();
    }

    private void configureCallToAction(View root) {
        View appInstallCallToAction = root.findViewById(R.id.appinstall_call_to_action);
        View contentAdCallToAction = root.findViewById(R.id.contentad_call_to_action);

        // Tries three ids in order: the app-install call to action, then the content-ad one, then
        // a generic call_to_action. Only the first view found is configured.
        View callToAction = appInstallCallToAction != null ? appInstallCallToAction : contentAdCallToAction;
        if (callToAction == null) {
            callToAction = root.findViewById(R.id.call_to_action);
        }

        if (callToAction != null) {
            AdsHelper.setupCallToAction(callToAction);
        }
    }

    private void displayNative(NativeAdResult result) {
        Log.d("PremiumAppDetailBSD", "displayNative");
        // Error results are skipped, and results that are not AdMob unified ads are ignored.
        if (result.isError()) {
            Log.d("PremiumAppDetailBSD", "displayNative - error. Skipping.");
            return;
        }

        if (result.isAdmobUnified()) {
            NativeAd nativeAd = ((NativeAdResultAdmobUnified) result).nativeAd;
            showAdmobNative(nativeAd);
        }
    }

    private void subscribeToAd() {
        // Prevents a second resume from replacing an ad that is already displayed.
        if (isNativeAdShown()) {
            return;
        }

        // zip pairs the nth item of each side. The ad side emits at most one item because of
        // firstElement, so zip emits at most once. It pairs that item with the first ready video
        // state, even when that state came before the ad arrived.
        Disposable disposable = Observable.zip(
                viewModel.getAdResultObservable()
                        .filter(PremiumAppDetailBSD::isAdSuccessful)
                        .firstElement().toObservable(),
                videoStateObservable.filter(PremiumAppDetailBSD::isVideoReady),
                PremiumAppDetailBSD::combineAdAndVideoState)
                .subscribe(
                        this::displayNative,
                        PremiumAppDetailBSD::logAdError
                );


        getDisposables().add(disposable);
    }

    private void onAdResultReady(NativeAdResult result) {
        // The observer removes itself on the first value, so observation ends after a single
        // result.
        viewModel.getAdResultLiveData().removeObserver(adResultObserver);
    }

    private void onDownloadClicked(View view) {
        Main.openPremiumApp(getContext());
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        nativeAdContainer = view.findViewById(R.id.wallpaper_detail_native_small);
        // Stays hidden until showAdmobNative fills it.
        nativeAdContainer.setVisibility(View.GONE);
        downloadButton = view.findViewById(R.id.wallpaper_detail_download);
        downloadButton.setOnClickListener(downloadClickListener);
        closeButton = view.findViewById(R.id.close);
        closeButton.setOnClickListener(this::onCloseClicked);
        ExoPlayerFragment exoPlayerFragment = ExoPlayerFragment
                .newInstance(getPreviewVideoUrl(),
                        getPreviewImageUrl());
        // The state observable comes from the same instance that is committed below, so the zip in
        // subscribeToAd follows this player.
        videoStateObservable = exoPlayerFragment.observeState();
        getChildFragmentManager().beginTransaction().replace(R.id.wallpaper_detail_video,
                exoPlayerFragment,
                "ExoPlayerFragment").commit();

        viewModel.getAdResultLiveData().observe(getViewLifecycleOwner(), adResultObserver);

        Bundle bundle = new Bundle();
        bundle.putString("Screen", "set_wallpaper");
        analytics.logEvent("Show_Screen", bundle);
    }

    private static boolean isAdSuccessful(NativeAdResult result) {
        return !result.isError();
    }

    private void showAdmobNative(NativeAd nativeAd) {
        View view = new AdmobNativePresenter(getContext()).createView(nativeAd,
                R.layout.admob_native_big_premiumapp);

        // Removing the old views keeps at most one ad view in the container, which isNativeAdShown
        // relies on.
        nativeAdContainer.removeAllViews();
        nativeAdContainer.addView(view);
        nativeAdContainer.setVisibility(View.VISIBLE);
        configureCallToAction(view);
    }

    private boolean isNativeAdShown() {
        // Before onViewCreated the container is unset, so no ad counts as shown.
        if (nativeAdContainer == null) {
            return false;
        }

        return nativeAdContainer.getChildCount() > 0;
    }

    private static void logAdError(Throwable throwable) {
        Log.e("PremiumAppDetailBSD", "displayAdAfterFirstVideoFrame", throwable);
    }

    private static boolean isVideoReady(ExoPlayerFragment.State state) {
        // Either the first rendered video frame or the fallback preview image counts as ready for
        // the ad.
        return ExoPlayerFragment.State.RENDERED_FIRST_FRAME.equals(state)
                || ExoPlayerFragment.State.PREVIEW_IMAGE.equals(state);
    }

    private CompositeDisposable getDisposables() {
        // A disposed CompositeDisposable disposes anything added to it at once, so a fresh one is
        // made after onPause.
        if (disposables == null || disposables.isDisposed()) {
            disposables = new CompositeDisposable();
        }
        return disposables;
    }

    private String getPreviewImageUrl() {
        return ThemeUtils.getPremiumAppPreview(getContext());
    }

    private String getPreviewVideoUrl() {
        return ThemeUtils.getPremiumAppPreviewVideo(getContext());
    }

    /**
     * Only the ad is passed on. The video state serves only as the signal that decides when the ad
     * appears.
     */
    private static NativeAdResult combineAdAndVideoState(NativeAdResult adResult, ExoPlayerFragment.State state) {
        return adResult;
    }

    /**
     * Kept in a field so that removeObserver receives the same instance that was passed to
     * observe.
     */
    private final Observer<NativeAdResult> adResultObserver = this::onAdResultReady;

    private final View.OnClickListener downloadClickListener = this::onDownloadClicked;

    private static void configureBottomSheet(DialogInterface dialogInterface) {
        // The cast holds because onCreateDialog always creates a BottomSheetDialog.
        BottomSheetDialog bottomSheetDialog = (BottomSheetDialog) dialogInterface;
        FrameLayout bottomSheet = bottomSheetDialog.findViewById(R.id.design_bottom_sheet);
        BottomSheetBehavior bottomSheetBehavior = BottomSheetBehavior.from(bottomSheet);
        int height =
                (int) (Resources.getSystem().getDisplayMetrics().heightPixels * 0.85f);
        // Skipping the collapsed state and setting STATE_EXPANDED opens the sheet fully instead of
        // stopping at the peek height.
        bottomSheetBehavior.setSkipCollapsed(true);
        bottomSheetBehavior.setFitToContents(true);
        bottomSheetBehavior.setPeekHeight(height);
        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
    }

    private void onCloseClicked(View view) {
        dismiss();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new BottomSheetDialog(getContext(), R.style.BottomSheetDialogTheme);
        // The sheet is set up on show, after design_bottom_sheet exists in the dialog.
        dialog.setOnShowListener(PremiumAppDetailBSD::configureBottomSheet);

        return dialog;
    }
}
