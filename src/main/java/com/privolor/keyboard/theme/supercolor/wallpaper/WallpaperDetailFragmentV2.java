/*
 * Shows one live wallpaper: its video preview in a child player fragment, a download/apply button
 * and, once the video is showing, a native ad. The wallpaper comes from the fragment arguments or,
 * when there are none, from the paired wallpaper in the stored config. Each resume re-registers on
 * the global event bus and refreshes the button label. Unless the ad click limit is reached, it
 * also zips three sources: the first loaded ad, the first ready player state and a palette from
 * the preview image. The palette is stored before the ad is shown, so the call-to-action button
 * can be tinted from it.
 */
package com.privolor.keyboard.theme.supercolor.wallpaper;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.PaintDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;
import androidx.palette.graphics.Palette;

import com.google.android.gms.ads.nativead.NativeAd;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.squareup.otto.Subscribe;
import com.squareup.picasso.Picasso;
import com.uber.autodispose.AutoDispose;
import com.uber.autodispose.android.lifecycle.AndroidLifecycleScopeProvider;
import com.privolor.keyboard.data.ConfigResponse;
import com.privolor.keyboard.theme.GlobalEventBus;
import com.privolor.keyboard.theme.supercolor.Main;
import com.privolor.keyboard.theme.supercolor.R;
import com.privolor.keyboard.theme.supercolor.ads.AdmobNativePresenter;
import com.privolor.keyboard.theme.supercolor.ads.NativeAdResult;
import com.privolor.keyboard.theme.supercolor.ads.NativeAdResultAdmobUnified;
import com.privolor.keyboard.theme.supercolor.callscreen.ExoPlayerFragment;
import com.privolor.keyboard.theme.supercolor.helper.image.PreviewFetcherSingle;
import com.privolor.keyboard.theme.supercolor.helper.image.PreviewPalette;
import com.privolor.keyboard.theme.supercolor.reward.RewardsViewModel;
import com.privolor.keyboard.theme.supercolor.settings.AppSettings;
import com.privolor.keyboard.theme.supercolor.settings.ThemeSettings;
import com.privolor.keyboard.theme.supercolor.splittest.Split08;
import com.privolor.keyboard.theme.utils.ResolutionUtils;
import com.privolor.keyboard.theme.utils.StringUtils;
import com.privolor.keyboard.theme.utils.Utility;
import com.privolor.livewallpaper.data.AppDiskManager;
import com.privolor.livewallpaper.events.DialogDissmisedEvent;
import com.privolor.livewallpaper.events.OnApplyPackage;
import com.privolor.livewallpaper.events.OpenMoreLiveWallpapersEvent;

import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.SingleSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;

public class WallpaperDetailFragmentV2 extends Fragment {

    private static final String TAG = "WallpaperDetailFragV2";

    /**
     * Both view models are scoped to the host activity in onCreate, so their state is shared with
     * other fragments of that activity and outlives this fragment's view.
     */
    private WallpaperDetailViewModel viewModel;
    private RewardsViewModel rewardsViewModel;

    private ViewGroup smallNativeContainer;
    private ViewGroup bigNativeContainer;
    private TextView downloadButton;

    private FirebaseAnalytics analytics;
    /**
     * Set in onViewCreated from the child player, and loadNativeAfterVideo reads it, so that
     * method must only run after the view exists.
     */
    private Observable<ExoPlayerFragment.State> playerStateObservable;
    /**
     * Filled in onViewCreated from the arguments or the config, where empty strings mean no value.
     * An empty short name switches the button to sharing the thumbnail.
     */
    private String wallpaperShortName, videoFileName, previewPortrait;
    private CompositeDisposable disposables;
    @Nullable
    private Palette palette;

    /**
     * Set when an apply request is posted. The next onResume clears it together with the stored
     * pending apply and refreshes the rewards UI.
     */
    private boolean applyPending;

    private final Observer<NativeAdResult> nativeAdObserver = this::observeNativeAd;

    /**
     * Replaces whatever is already in the big container, so calling it again swaps the ad rather
     * than stacking views.
     */
    private void showNativeAd(final NativeAd nativeAd) {
        AdmobNativePresenter presenter = new AdmobNativePresenter(getContext());
        final View adView = presenter.createView(nativeAd, R.layout.admob_native_packed);
        bigNativeContainer.removeAllViews();
        bigNativeContainer.addView(adView);
        bigNativeContainer.setVisibility(View.VISIBLE);

        // The call_to_action view may be absent from the inflated layout, in which case
        // styleCtaButton returns early on null.
        final View callToActionButton = adView.findViewById(R.id.call_to_action);
        styleCtaButton(callToActionButton);
    }

    private Single<Palette> loadPreviewPalette() {
        Picasso picasso = Picasso.get();
        PreviewFetcherSingle.Builder builder = PreviewFetcherSingle
            .builder()
            .picasso(picasso);
        // With a portrait preview the image is fetched from the server. Otherwise the bundled
        // placeholder drawable is used, so a palette is still produced.
        if (StringUtils.isNotEmpty(previewPortrait)) {
            builder.url(getPreviewImageUrl());
        } else {
            builder.fallbackImage(R.drawable.wallpaper_thumb);
        }
        return Single
            .create(builder.build())
            .observeOn(AndroidSchedulers.mainThread())
            .flatMap(WallpaperDetailFragmentV2::extractPalette);
    }

    private String getPreviewImageUrl() {
        // Example: a previewPortrait of "a.jpg" gives the image base URL followed by
        // "images/a.jpg". Without a preview, the placeholder's resource name (package:type/entry)
        // is returned instead of a URL.
        if (StringUtils.isNotEmpty(previewPortrait)) {
            String baseUrl = AppSettings.getBaseUrl(getContext());
            return baseUrl + "images/" + previewPortrait;
        }
        return getResources().getResourceName(R.drawable.wallpaper_thumb);
    }

    private String getVideoUrl() {
        String baseUrl = AppSettings.getBaseUrl(getContext());
        // With an empty videoFileName the result is just the video base URL plus "videos/".
        return baseUrl + "videos/" + videoFileName;
    }

    private boolean hasArguments() {
        return getArguments() != null;
    }

    private boolean hasNativeAdViews() {
        // The null checks cover calls made before onViewCreated has bound the containers.
        boolean hasSmall = smallNativeContainer != null && smallNativeContainer.getChildCount() > 0;
        boolean hasBig = bigNativeContainer != null && bigNativeContainer.getChildCount() > 0;
        return hasSmall || hasBig;
    }

    private boolean isWallpaperNameEmpty() {
        return StringUtils.isEmpty(wallpaperShortName);
    }

    private static boolean isNativeAdLoaded(NativeAdResult adResult) {
        return !adResult.isError();
    }

    /**
     * Either the first rendered video frame or the preview image counts as ready, so the ad can
     * follow whichever of the two appears.
     */
    private static boolean isVideoFrameReady(ExoPlayerFragment.State state) {
        return ExoPlayerFragment.State.RENDERED_FIRST_FRAME.equals(state)
            || ExoPlayerFragment.State.PREVIEW_IMAGE.equals(state);
    }

    private static SingleSource<Palette> extractPalette(Bitmap bitmap) {
        return PreviewPalette.fromBitmap(bitmap, Color.parseColor("#42a847"));
    }

    private static void logAdError(Throwable throwable) {
        Log.e(TAG, "displayAdAfterFirstVideoFrame", throwable);
    }

    /**
     * Combiner for the zip in loadNativeAfterVideo. The player state only gates timing and is
     * dropped. The palette is kept on the field before the ad result passes on, so displayNative
     * and styleCtaButton see it.
     */
    private NativeAdResult storePalette(
            NativeAdResult result,
            ExoPlayerFragment.State state,
            Palette palette
    ) {
        this.palette = palette;
        return result;
    }

    private void openMoreLiveWallpapers() {
        OpenMoreLiveWallpapersEvent event = new OpenMoreLiveWallpapersEvent();
        GlobalEventBus.getInstance().post(event);
    }

    private void loadPairedWallpaperFromConfig() {
        // Cleared first so that a config without a paired wallpaper leaves no stale file name.
        // wallpaperShortName is not cleared and keeps any earlier value.
        videoFileName = "";
        ConfigResponse config = ConfigResponse.load(getActivity());
        if (!config.isEmpty() && config.hasPairedLW()) {
            wallpaperShortName = config.pairedLW.shortname;
            videoFileName = config.pairedLW.shortname + ".mp4";
        }
        // For one fixed application package, the config choice is overridden by a fixed wallpaper
        // whatever the config holds.
        String appPackage = getContext().getApplicationContext().getPackageName();
        if("com.privolor.keyboard.theme.supercolorkey".equals(appPackage)){
            wallpaperShortName = "christmasevelivewallpaper";
            videoFileName = wallpaperShortName + ".mp4";
        }
    }

    private void loadArguments() {
        Bundle arguments = getArguments();
        // Missing keys default to empty strings, never null.
        wallpaperShortName = arguments.getString("arg_wallpaper_shortname", "");
        videoFileName = arguments.getString("arg_wallpaper_video_url", "");
        previewPortrait = arguments.getString("arg_wallpaper_preview_por", "");
    }

    private void updateButtonLabel() {
        // Resources are looked up under the package prefix plus the short name; for example, short
        // name "ocean" checks "com.privolor.livewallpaper.ocean".
        String packageName = "com.privolor.livewallpaper." + wallpaperShortName;
        boolean resourcesExists = AppDiskManager.appResourcesExist(
            getContext(),
            packageName,
            wallpaperShortName
        );
        // The downloaded flag is read by context alone, not per wallpaper.
        boolean downloadedByUser = ThemeSettings.isUserDownloadedLw(getContext());
        // && binds tighter than ||, so the label is Apply when there is no wallpaper name, or when
        // resources exist and the flag is set. For example, resources present but the flag unset
        // gives Unlock.
        int text = (isWallpaperNameEmpty() || resourcesExists && downloadedByUser)
            ? R.string.apply
            : R.string.unlock;
        downloadButton.setText(text);
    }

    private Observable<ExoPlayerFragment.State> getVideoReadyStates() {
        return playerStateObservable.filter(WallpaperDetailFragmentV2::isVideoFrameReady);
    }

    /**
     * Error results are skipped and only the first good ad is taken, so this emits at most once
     * and then completes.
     */
    private Observable<NativeAdResult> getFirstLoadedAd() {
        return viewModel
            .getNativeAdStream()
            .filter(WallpaperDetailFragmentV2::isNativeAdLoaded)
            .firstElement()
            .toObservable();
    }

    private void observeNativeAd(NativeAdResult nativeAdResult) {
        viewModel
            .getNativeAdLiveData()
            .removeObserver(this.nativeAdObserver);
    }

    /**
     * A result that is not an error but carries no native ad is ignored silently. Otherwise the
     * result is cast to the Admob unified type.
     */
    private void displayNative(NativeAdResult result) {
        Log.d(TAG, "displayNative");
        if (result.isError()) {
            Log.d(TAG, "displayNative - error. Skipping.");
            return;
        }
        if (result.isAdmobUnified()) {
            showNativeAd(((NativeAdResultAdmobUnified) result).nativeAd);
        }
    }

    private void loadNativeAfterVideo() {
        // Once an ad view is in place, later resumes do not start another load.
        if (hasNativeAdViews()) {
            return;
        }
        // zip waits for one item from each of the three sources, and the ad source yields at most
        // one, so the subscriber runs at most once per resume. The subscription is disposed on
        // ON_PAUSE, so if no ad has arrived by then, the whole wait restarts on the next onResume.
        Observable
            .zip(
                getFirstLoadedAd(),
                getVideoReadyStates(),
                loadPreviewPalette().toObservable(),
                this::storePalette
            )
            .as(
                AutoDispose.autoDisposable(
                    AndroidLifecycleScopeProvider.from(
                        this,
                        Lifecycle.Event.ON_PAUSE
                    )
                )
            )
            .subscribe(this::displayNative, WallpaperDetailFragmentV2::logAdError);
    }

    private void styleCtaButton(@Nullable View callToActionButton) {
        if (callToActionButton == null) {
            return;
        }
        Context context = getContext();
        if (context == null) {
            return;
        }
        // Up to three swatches are tried in order, each only when the previous one is null. With
        // no palette or no swatch, the detail_native_cta color is used.
        Palette palette = this.palette;
        Palette.Swatch colorSwatch = palette != null ? palette.getDominantSwatch() : null;
        if (colorSwatch == null && palette != null) {
            colorSwatch = palette.getVibrantSwatch();
        }
        if (colorSwatch == null && palette != null) {
            colorSwatch = palette.getMutedSwatch();
        }
        int defaultColor = colorSwatch == null
                ? ContextCompat.getColor(context, R.color.detail_native_cta)
                : colorSwatch.getRgb();
        // An empty state set matches every state, so the button keeps the same rounded 30dp
        // background whether pressed or not.
        StateListDrawable selector = new StateListDrawable();
        PaintDrawable background = new PaintDrawable(defaultColor);
        background.setCornerRadius(ResolutionUtils.dpToPx(context, 30.0F));
        selector.addState(new int[0], background);
        callToActionButton.setBackground(selector);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Required for onCreateOptionsMenu to be called, which adds the more-wallpapers item.
        setHasOptionsMenu(true);
        viewModel = ViewModelProviders
            .of(getActivity())
            .get(WallpaperDetailViewModel.class);
        rewardsViewModel = ViewModelProviders
            .of(getActivity())
            .get(RewardsViewModel.class);
        analytics = FirebaseAnalytics.getInstance(getContext());
        // Preloading starts the ad request before the view exists, so the ad may already be loaded
        // when the video becomes ready.
        if (Split08.get().preloadEnabled) {
            viewModel.preloadNativeAd();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.wallpapers_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Nullable
    @Override
    public View onCreateView(
            @NonNull LayoutInflater inflater,
            @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState
    ) {
        return inflater.inflate(R.layout.fragment_wallpaper_detail_v2, container, false);
    }

    @Subscribe
    public void onDownloadEvent(DialogDissmisedEvent event) {
        // Events without a package name are ignored. A match on this wallpaper's short name marks
        // the user download and refreshes the label. Under the split flag, auto-apply applies any
        // finished download even if its short name differs.
        if (event != null && !StringUtils.isEmpty(event.packageName)) {
            final String shortName = Utility.toShortName(event.packageName);
            if (shortName.equals(wallpaperShortName)) {
                ThemeSettings.setUserDownloadedLw(getContext(), true);
                updateButtonLabel();
            }
            if (Split08.get().autoApply && event.isDownloadFinished) {
                applyWallpaper(event.packageName);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_more:
                // Records set_wallpaper as the install location and logs the dialog show before
                // the more-wallpapers event is posted. Returning true marks the item as handled.
                SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
                mPrefs.edit().putString("install_lw_location", "set_wallpaper").apply();
                Bundle bundle = new Bundle();
                bundle.putString("action", "Show");
                bundle.putString("label", "set_wallpaper");
                analytics.logEvent("install_wave_lw_dialog", bundle);
                openMoreLiveWallpapers();
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the register in onResume, so bus events such as download results are handled
        // only while the fragment is resumed.
        GlobalEventBus.unregister(this);
        if (disposables != null) {
            disposables.dispose();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        GlobalEventBus.register(this);
        // Re-read on every resume, since the resources on disk and the downloaded flag may have
        // changed while paused.
        updateButtonLabel();
        // Over the click limit the ad is cleared and the container made INVISIBLE, which, unlike
        // the GONE set at creation, keeps its layout space.
        if (ThemeSettings.isAdClicksOverLimit(getContext())) {
            if (bigNativeContainer != null) {
                bigNativeContainer.removeAllViews();
                bigNativeContainer.setVisibility(View.INVISIBLE);
            }
        } else {
            loadNativeAfterVideo();
        }
        // applyPending survives the trip to the apply screen. On return it is consumed once and
        // the stored pending apply is cleared.
        if (applyPending) {
            applyPending = false;
            ThemeSettings.setClickApplyWallpaper(getContext());
            rewardsViewModel.refreshUiState();
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Arguments take precedence; without them, the paired wallpaper from the stored config is
        // shown.
        if (hasArguments()) {
            loadArguments();
        } else {
            loadPairedWallpaperFromConfig();
        }
        smallNativeContainer = view.findViewById(R.id.wallpaper_detail_native_small);
        // Both ad containers start hidden and are only made visible by showNativeAd.
        smallNativeContainer.setVisibility(View.GONE);
        bigNativeContainer = view.findViewById(R.id.wallpaper_detail_native_big);
        bigNativeContainer.setVisibility(View.GONE);
        downloadButton = view.findViewById(R.id.wallpaper_detail_download);
        downloadButton.setOnClickListener(downloadClickListener);
        // The URLs are built from the wallpaper fields loaded above, so this step must stay after
        // loading them.
        ExoPlayerFragment playerFragment = ExoPlayerFragment.newInstance(
                getVideoUrl(),
                getPreviewImageUrl()
        );
        // The state stream is taken from the player before it is added, so it is ready for the zip
        // started in onResume.
        playerStateObservable = playerFragment.observeState();
        getChildFragmentManager()
                .beginTransaction()
                .replace(R.id.wallpaper_detail_video, playerFragment, "ExoPlayerFragment")
                .commit();
        // Observed with the view lifecycle owner, so the observer is removed when the view is
        // destroyed.
        viewModel.getNativeAdLiveData().observe(getViewLifecycleOwner(), nativeAdObserver);
        Bundle bundle = new Bundle();
        bundle.putString("Screen", "set_wallpaper");
        analytics.logEvent("Show_Screen", bundle);
    }

    /**
     * Only posts the apply request, which is carried out by the handler of OnApplyPackage.
     * applyPending makes the next onResume refresh the rewards state.
     */
    private void applyWallpaper(String packageName) {
        Log.d(TAG, "applyWallpaper");
        applyPending = true;
        GlobalEventBus.getInstance().post(
            OnApplyPackage
                .newBuilder()
                .packageName(packageName)
                .showPreviewScreen(true)
                .build()
        );
    }

    private final View.OnClickListener downloadClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Without a wallpaper name there is nothing to download, so the thumbnail is shared
            // instead.
            if (isWallpaperNameEmpty()) {
                Log.d(TAG, "onDownloadClick - isPairedLivewallpaperMissing");
                Main.shareWallpaperThumb(getContext());
                return;
            }
            final String packageName = "com.privolor.livewallpaper." + getWallpaperShortName();
            final String shortName = getWallpaperShortName();
            boolean exists = AppDiskManager.appResourcesExist(
                getContext(),
                packageName,
                shortName
            );
            if (exists) {
                Log.d(TAG, "onDownloadClick - appResourcesExist");
                // Resources on disk are not enough for the apply path, which also needs the
                // user-downloaded flag. Without the flag, it is set now and the dialog opens with
                // true.
                final boolean downloadedByUser = ThemeSettings.isUserDownloadedLw(getContext());
                if (downloadedByUser) {
                    Log.d(TAG, "resources for " + shortName + " already exist. Skipping.");
                    Bundle analyticsBundle = new Bundle();
                    analyticsBundle.putString("label", "apply_default_lw");
                    getAnalytics()
                            .logEvent("buttonClick", analyticsBundle);
                    applyPackage(packageName);
                    return;
                } else {
                    ThemeSettings.setUserDownloadedLw(getContext(), true);
                    DownloadThemeDialogWithAd.newInstance(packageName, true)
                            .show(getFragmentManager(), TAG);
                    return;
                }
            } else {
                // Nothing is on disk, so the download dialog is opened with false.
                Log.d(TAG, "onDownloadClick - appResourcesExist false");
                Bundle analyticsBundle = new Bundle();
                analyticsBundle.putString("label", "download_default_lw");
                getAnalytics()
                        .logEvent("buttonClick", analyticsBundle);
                DownloadThemeDialogWithAd.newInstance(packageName, false)
                        .show(getFragmentManager(), TAG);
            }
        }
    };

    private FirebaseAnalytics getAnalytics() {
        return analytics;
    }

    private String getWallpaperShortName() {
        return wallpaperShortName;
    }

    private void applyPackage(final String appPackage) {
        applyWallpaper(appPackage);
    }

}
