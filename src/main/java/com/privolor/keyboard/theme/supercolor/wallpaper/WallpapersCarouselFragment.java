/*
 * Shows a horizontal, scaling carousel of live wallpapers with a download/apply button and a
 * native ad area below it. onViewCreated styles the views from AdConfigHelper, builds the adapter
 * and loads the items. Each new selection sets selectedApp, refreshes the button and calls
 * loadNativeAd. The adapter reports each position's load state through onResourceLoaded into
 * resourceStates, and that map decides both whether the button is shown and whether an ad may
 * appear. loadNativeAd pairs an ad with a palette taken from the item's preview image, stores the
 * palette, shows the ad and tints its call-to-action with it. Event bus subscriptions live from
 * onResume to onPause, and onPause also cancels the ad timer.
 */
package com.privolor.keyboard.theme.supercolor.wallpaper;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.PaintDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.widget.ImageViewCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.ViewModelProvider;
import androidx.palette.graphics.Palette;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.nativead.NativeAd;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.singular.sdk.Singular;
import com.squareup.otto.Subscribe;
import com.squareup.picasso.Picasso;
import com.uber.autodispose.AutoDispose;
import com.uber.autodispose.ObservableSubscribeProxy;
import com.uber.autodispose.android.lifecycle.AndroidLifecycleScopeProvider;
import com.privolor.keyboard.data.ConfigResponse;
import com.privolor.keyboard.theme.GlobalEventBus;
import com.privolor.keyboard.theme.supercolor.R;
import com.privolor.keyboard.theme.supercolor.ads.AdConfigHelper;
import com.privolor.keyboard.theme.supercolor.ads.AdmobNativePresenter;
import com.privolor.keyboard.theme.supercolor.ads.AdmobNativePresenterWithBody;
import com.privolor.keyboard.theme.supercolor.ads.MainAdsLoader;
import com.privolor.keyboard.theme.supercolor.ads.NativeAdResult;
import com.privolor.keyboard.theme.supercolor.ads.NativeAdResultAdmobUnified;
import com.privolor.keyboard.theme.supercolor.ads.OnboardingConfigHelper;
import com.privolor.keyboard.theme.supercolor.helper.AppContentHelper;
import com.privolor.keyboard.theme.supercolor.helper.image.PreviewFetcherSingle;
import com.privolor.keyboard.theme.supercolor.helper.image.PreviewPalette;
import com.privolor.keyboard.theme.supercolor.helper.stats.SessionStats;
import com.privolor.keyboard.theme.supercolor.settings.AppSettings;
import com.privolor.keyboard.theme.supercolor.settings.ThemeSettings;
import com.privolor.keyboard.theme.supercolor.videocarousel.ResourceLoadedListener;
import com.privolor.keyboard.theme.supercolor.videocarousel.ResourceLoadedState;
import com.privolor.keyboard.theme.supercolor.videocarousel.VideoCarouselAdapter;
import com.privolor.keyboard.theme.supercolor.videocarousel.VideoCarouselItem;
import com.privolor.keyboard.theme.supercolor.videocarousel.VideoCarouselViewModel;
import com.privolor.keyboard.theme.supercolor.wallpaper.dialog.PremiumWallpaperDialog;
import com.privolor.keyboard.theme.utils.ResolutionUtils;
import com.privolor.keyboard.theme.utils.GDPRHelper;
import com.privolor.keyboard.theme.utils.StringUtils;
import com.privolor.keyboard.theme.utils.Utility;
import com.privolor.livewallpaper.data.AppAttrib;
import com.privolor.livewallpaper.data.AppDiskManager;
import com.privolor.livewallpaper.events.DialogDissmisedEvent;
import com.privolor.livewallpaper.events.NewThemeDownloaded;
import com.privolor.livewallpaper.events.OnApplyPackage;
import com.yarolegovich.discretescrollview.DSVOrientation;
import com.yarolegovich.discretescrollview.DiscreteScrollView;
import com.yarolegovich.discretescrollview.transform.Pivot;
import com.yarolegovich.discretescrollview.transform.ScaleTransformer;

import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.SingleSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import kohii.v1.exoplayer.Kohii;

/**
 * Carousel fragment for browsing and applying live wallpapers, with a native ad below.
 */
public class WallpapersCarouselFragment extends Fragment implements ResourceLoadedListener {

    //Carousel Vars
    private CompositeDisposable disposables = new CompositeDisposable();
    /**
     * Built in onViewCreated with the Kohii instance and this fragment as its
     * ResourceLoadedListener, so load states come back through onResourceLoaded.
     */
    private VideoCarouselAdapter adapter;
    /**
     * Raw AppAttrib entries whose indices match carousel positions; filled once by
     * loadCarouselItems and read by index in onCarouselItemSelected.
     */
    private List carouselItems = new ArrayList<>();
    /**
     * Starts at -1 so the first reported position is always processed; it is also the key into
     * resourceStates for the visible item.
     */
    private int currentPosition = -1;
    private boolean pendingLoad = false;
    /**
     * AppAttrib at currentPosition; null until the first selection, and most handlers return early
     * while it is null.
     */
    private AppAttrib selectedApp;
    /**
     * Set from the "extra_show_best_wallpapers" argument; it chooses the best-wallpapers list and
     * suppresses the paired item.
     */
    private boolean showBestWallpapers = false;

    //Download Button
    private TextView downloadButton;
    /**
     * Set by applyWallpaper and consumed in onResume. ThemeSettings.setClickApplyWallpaper then runs
     * once, after returning from the apply flow.
     */
    private boolean wallpaperApplied;
    /**
     * Assigned in the constructor as a method reference so the same listener instance is attached
     * to the button on every view creation.
     */
    private final View.OnClickListener downloadClickListener;

    //Main Views
    private DiscreteScrollView carousel;
    /**
     * Obtained in onCreate; it must exist before onViewCreated, which passes it to the adapter and
     * registers the carousel with it.
     */
    private Kohii kohii;
    /**
     * Scoped to the activity, so the cached native ad and config flags outlive this fragment's
     * view.
     */
    private VideoCarouselViewModel viewModel;
    private FirebaseAnalytics firebaseAnalytics;
    /**
     * Created lazily on the first premium click and reused for later clicks.
     */
    private PremiumWallpaperDialog premiumDialog;
    private View toolbar;
    private TextView titleView;
    private ImageView backButton;

    //Native ad
    private ViewGroup nativeAdContainer;
    /**
     * Countdown started after an ad taken from the view model is shown; replaced on each start and
     * cancelled in onPause.
     */
    private CountDownTimer adTimer;
    private int adCount=0;
    /**
     * Subscription of the current ad-plus-palette pipeline; loadNativeAd disposes it before
     * starting a new one, so only the latest selection can show an ad.
     */
    Disposable nativeAdDisposable;
    /**
     * Last palette from a preview image; styleCallToAction reads it, and it is replaced on each
     * successful zip emission.
     */
    private Palette palette;
    /**
     * True only for the FULL_WIDTH ad style; it picks the presenter that includes the ad body
     * text.
     */
    private boolean fullWidthAds=false;
    /**
     * Set when the top bar is in auto-colour mode; it tells styleCallToAction to repaint the
     * toolbar with the ad's colour.
     */
    private boolean topbarTinted = false;
    /**
     * Corner radius for the call-to-action background: 30dp by default and 8dp for full-width ads.
     */
    private int cornerRadiusDp = 30;
    private int adLayout = R.layout.admob_native_carousel_rounded_corners_ad_label_no_bg;

    /**
     * Maps carousel position to the ResourceLoadedState the adapter reported; a missing key means
     * that item has not reported yet.
     */
    private HashMap resourceStates = new HashMap();

    public WallpapersCarouselFragment() {
        downloadClickListener = this::onDownloadClick;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Layout must contain the carousel, ad container, download button, toolbar, title and back
        // views looked up in onViewCreated.
        return inflater.inflate(R.layout.fragment_videocarousel_themes, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        carousel = view.findViewById(R.id.carousel);
        nativeAdContainer = view.findViewById(R.id.wallpaper_native_ad_container);
        downloadButton = view.findViewById(R.id.wallpaper_download);
        toolbar = view.findViewById(R.id.toolbar);
        titleView = view.findViewById(R.id.title);
        backButton = view.findViewById(R.id.back);

        // Missing arguments leave the default of showing the regular wallpaper list.
        if (getArguments() != null && getArguments().getBoolean("extra_show_best_wallpapers", false)) {
            showBestWallpapers = true;
        }

        // Ad style picks the layout, padding and corner radius; an unmatched style keeps the field
        // defaults and the layout's own padding.
        switch (AdConfigHelper.getNativeAdStyle()) {
            case FULL_WIDTH:
                fullWidthAds=true;
                nativeAdContainer.setPadding(0,0,0,0);
                adLayout = R.layout.admob_native_carousel_full_width_ad_label_no_bg;
                cornerRadiusDp = 8;
                break;

            case ROUNDED_CORNERS:
                // Rounded-corner ads get 20dp of horizontal padding, converted to pixels for the
                // current density.
                int sidePadding = (int) ResolutionUtils.dpToPx(getContext(), 20f);
                nativeAdContainer.setPadding(sidePadding, 0, sidePadding, 0);
                adLayout = R.layout.admob_native_carousel_rounded_corners_ad_label_no_bg;
                break;
            default:
                break;
        }

        // Call-to-action colours from remote config; an unmatched value keeps the colours from the
        // layout.
        switch (AdConfigHelper.getCtaColor()) {
            case WHITE:
                downloadButton.setTextColor(getResources().getColor(R.color.black_565656));
                downloadButton.setBackgroundColor(getResources().getColor(R.color.white));
                break;
            case TRANSPARENT:
                downloadButton.setTextColor(getResources().getColor(R.color.black_565656));
                downloadButton.setBackgroundColor(getResources().getColor(R.color.white_FAFAFA));
                break;
            case BLUE:
                downloadButton.setTextColor(getResources().getColor(R.color.white));
                downloadButton.setBackgroundColor(getResources().getColor(R.color.cta_blue));
                break;
            default:

                break;
        }

        // In auto-colour mode the toolbar starts light with black title and icon, and
        // styleCallToAction later repaints it in the ad colour once an ad is shown.
        boolean topbarAutoColor = AdConfigHelper.getTopbarColor() == AdConfigHelper.TopbarColor.AUTOCOLOR;
        titleView.setTextColor(getResources().getColor(R.color.black));
        ImageViewCompat.setImageTintList(backButton, ColorStateList.valueOf(getResources().getColor(R.color.black)));
        backButton.setOnClickListener(view1 -> onBackClick(view1));
        if (topbarAutoColor) {
            toolbar.setBackgroundColor(getResources().getColor(R.color.white_FAFAFA));
            topbarTinted = true;
        }


        // Needs kohii, so onCreate must have run; passing this registers the fragment for
        // onResourceLoaded callbacks.
        adapter = new VideoCarouselAdapter(getContext(), R.layout.item_videocarousel_theme, kohii, false, this);

        carousel.setOrientation(DSVOrientation.HORIZONTAL);
        // Keeps one item on each side laid out, so the neighbours are visible and can prepare
        // their media.
        carousel.setOffscreenItems(1);
        carousel.setOverScrollEnabled(true);
        // The centred item is drawn at full size and its neighbours shrink toward 0.8 scale around
        // their centres as they move away.
        carousel.setItemTransformer(new ScaleTransformer.Builder()
                .setMaxScale(1f)
                .setMinScale(.8f)
                .setPivotX(Pivot.X.CENTER)
                .setPivotY(Pivot.Y.CENTER)
                .build());

        carousel.setAdapter(adapter);
        carousel.addOnItemChangedListener((holder, position) -> onCarouselItemSelected(holder, position));

        downloadButton.setOnClickListener(downloadClickListener);
        // Runs after setAdapter because showItems hands the converted list to the adapter.
        loadCarouselItems();

        //Tell our carousel to play
        kohii.register(this).addBucket(carousel);

        //Log some stats
        Bundle params = new Bundle();
        params.putString("Screen", "set_wallpaper_carousel");
        firebaseAnalytics.logEvent("Show_Screen", params);
        // The event name carries the session number, so the third session logs "carousel_3".
        if (SessionStats.shouldLogSession(getContext())) {
            Bundle statsParams = new Bundle();
            FirebaseAnalytics.getInstance(getContext()).logEvent("carousel_" + SessionStats.getSessionCount(getContext()), statsParams);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Activity-scoped view model and the Firebase instance are fetched here so they exist
        // before onViewCreated uses them.
        viewModel = new ViewModelProvider(requireActivity()).get(VideoCarouselViewModel.class);
        kohii = Kohii.get(this);
        firebaseAnalytics = FirebaseAnalytics.getInstance(getContext());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the register call in onResume, so bus events only arrive while the fragment
        // is resumed.
        GlobalEventBus.unregister(this);
        if (adTimer != null)adTimer.cancel();

        if (disposables != null) {
            disposables.clear();
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        // Resets the decor view's system UI flags to layout-stable each time the screen returns.
        getActivity().getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        GlobalEventBus.register(this);
        // Refreshes the button label, since a download or apply flow may have changed resource
        // state while paused.
        updateDownloadButton();

        // If the ad click limit was reached while away, this clears and hides any ad that is still
        // shown.
        hideAdContainer();

        if (wallpaperApplied ) {
            wallpaperApplied = false;
            ThemeSettings.setClickApplyWallpaper(getContext());
        }
    }

    private void onBackClick(View v){
        getActivity().onBackPressed();
    }

    /**
     * Three routes: premium items open the premium dialog, items already on disk are applied, and
     * the rest open the downloader.
     */
    private void onDownloadClick(View v) {
        if (selectedApp == null) return;

        final String shortname = selectedApp.shortname;
        // Package name is built from the shortname, so shortname "ocean" gives
        // "com.privolor.livewallpaper.ocean"; the same rule is used in updateDownloadButton.
        final String packageName = "com.privolor.livewallpaper." + shortname;
        // Premium handling is switched on by a string resource equal to "true"; with any other
        // value premium items fall through to apply or download.
        final boolean premiumWPEnabled = getString(R.string.premium_wallpapers_enabled).equals("true");

        if (selectedApp.isPremium != 0 && premiumWPEnabled) {
            //If premium wallpaper asset, open premium dialog
            if (premiumDialog == null) {
                premiumDialog = new PremiumWallpaperDialog();
            }

            // Removes any dialog left under the same tag before showing, so two premium dialogs
            // cannot stack.
            Fragment prev = getChildFragmentManager().findFragmentByTag("PremiumWallpaperDialog");
            if (null != prev) { getChildFragmentManager().beginTransaction().remove(prev).commit(); }

            // Showing an already added dialog fragment would throw, so a second click while it is
            // open does nothing.
            if (!premiumDialog.isAdded()) {
                premiumDialog.show(getChildFragmentManager(), "PremiumWallpaperDialog");
            }

        } else if (AppDiskManager.appResourcesExist(getContext(), packageName, shortname)) {
            Log.d("WallpapersCarousel", "onDownloadClick - appResourcesExist");
            //Resources already exist
            Bundle params = new Bundle();
            params.putString("label", "apply_default_lw");
            firebaseAnalytics.logEvent("buttonClick", params);

            applyWallpaper(packageName);
        } else {
            Log.d("WallpapersCarousel", "onDownloadClick - appResourcesExist false");
            //Show downloader
            Bundle params = new Bundle();
            params.putString("label", "download_gallery_lw");
            params.putString("App_Name", shortname);
            firebaseAnalytics.logEvent("buttonClick", params);

            // Download URL is the configured base URL with the item's resource path appended.
            final String res_packageUrl = AppSettings.getResourceBaseUrl(getContext()) + selectedApp.resource;
            String previewUrl = VideoCarouselItem.from(getContext(), selectedApp).getImageUrl();
            // Shown through the parent fragment manager, not the child one used by the premium
            // dialog.
            DownloadThemeDialogWithAdBSD downloader = DownloadThemeDialogWithAdBSD.newInstance(packageName, res_packageUrl, previewUrl);
            downloader.show(getFragmentManager(), "DownloadThemeDialogBSD");
        }
    }

    private void onCarouselItemSelected(RecyclerView.ViewHolder holder, int position) {
        // The scroll listener can report the same position again, and this guard skips the repeat
        // so no duplicate ad load or analytics event is sent.
        if (currentPosition == position) return; //The position has not changed, don't process this item again.
        currentPosition = position;

        // A position past the end of the list is ignored and leaves selectedApp as it was.
        if (carouselItems.size() > position) {
            selectedApp = (AppAttrib) carouselItems.get(position);
            updateDownloadButton();
            loadNativeAd();

            Bundle params = new Bundle();
            params.putString("lw", selectedApp.shortname);
            firebaseAnalytics.logEvent("Carousel_Item_Selected", params);

            // Records the visible screen by position and by shortname, for example "lw_2" and
            // "lw_ocean".
            ThemeSettings.setCurrVisibleScreen(getContext(), "lw_" + position);
            ThemeSettings.setCurrVisibleCarouselShortname(getContext(), "lw_" +selectedApp.shortname);
            // The attribution event is sent only when GDPR tracking consent is enabled.
            if (GDPRHelper.isTrackingEnabled(requireContext())) {
                Singular.event("LW_Carousel_Slide");
            }
        }
    }

    private void loadNativeAd(){
        // When the container was just hidden for the click limit, no ad is requested.
        if(hideAdContainer())return;

        // The map key is the boxed currentPosition. A missing or Error state hides the container,
        // and onResourceLoaded calls this method again once the state arrives.
        ResourceLoadedState resourceState = (ResourceLoadedState) resourceStates.get(currentPosition);
        if (resourceState==null) {
            nativeAdContainer.setVisibility(View.INVISIBLE);
            return;
        }

        if (resourceState == ResourceLoadedState.Error) {
            nativeAdContainer.setVisibility(View.INVISIBLE);
            return;
        }

        // Cancels the pipeline of the previous selection so a late result cannot replace the new
        // one.
        if (nativeAdDisposable != null && !nativeAdDisposable.isDisposed()) {
            nativeAdDisposable.dispose();
        }

        // Network ads are used only when both the onboarding config and the shared native loader
        // allow them.
        boolean useNetworkAd = OnboardingConfigHelper.isNativeAdEnabled() && MainAdsLoader.getInstance(getContext()).getNativeLoader().isEnabled();
        boolean showAd;
        boolean fetchAd;

        // Network ads with no view-model ad, or an expired one, take the loader's ad without
        // reloading. Config loaded with preload on takes it and reloads the next ad. Every other
        // case uses the view model's ad.
        if ((useNetworkAd && !viewModel.isNativeAdLoaded()) || (useNetworkAd && viewModel.isNativeAdExpired())) {
            showAd = true;
            fetchAd = false;
        } else if (viewModel.isConfigLoaded() && viewModel.isPreloadEnabled() && useNetworkAd){
            showAd = true;
            fetchAd = true;
        } else {
            showAd = false;
            fetchAd = false;
        }

        Observable adObservable = buildAdObservable(showAd, fetchAd);
        Single previewObservable = buildPreviewSingle();
        final boolean showAdFinal = showAd;

        // Zip emits once both the ad and the palette are ready; an error from either source or
        // from the casts goes to logAdError, and AutoDispose ends the subscription at ON_STOP.
        nativeAdDisposable = ((ObservableSubscribeProxy) Observable.zip(adObservable, previewObservable.toObservable(),
                        (adResult, previewPalette) -> cacheAdPalette((NativeAdResultAdmobUnified) adResult, (Palette) previewPalette))
                .as(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(this, Lifecycle.Event.ON_STOP))))
                .subscribe(nativeAdResult -> displayAd(showAdFinal, (NativeAdResultAdmobUnified) nativeAdResult),
                        e -> logAdError((Throwable) e));
    }

    private void loadCarouselItems() {
        // Without a context the content helper cannot be queried, so nothing is loaded.
        if (getContext() == null) return;

        List items = null;

        // The best-wallpapers list is tried first; a null result falls back to the full wallpaper
        // list.
        if (showBestWallpapers) {
            items = AppContentHelper.get().getBestLiveWallpapers(getContext());
        }

        if (items == null) {
            items = AppContentHelper.get().getWallpapers(getContext());
        }

        if (items == null) return;

        //Load up carousel
        if (carouselItems == null || carouselItems.isEmpty()) {
            carouselItems = new ArrayList(items);

            ConfigResponse config = ConfigResponse.load(getContext());
            // The paired wallpaper from the saved config is put first only outside best mode and
            // only when it has both a preview image and a preview video; this shifts every other
            // index by one.
            if (!config.isEmpty() && config.hasPairedLW() && !showBestWallpapers) {
                AppAttrib item = config.pairedLW;
                if (!StringUtils.isEmpty(item.preview_img) && !StringUtils.isEmpty(item.preview_video)) {
                    carouselItems.add(0, item);
                }
            }
        }

        showItems(carouselItems);

        // Position 0 is the carousel's starting item, so only a later position needs restoring.
        if (currentPosition > 0) {
            carousel.scrollToPosition(currentPosition);
        }
    }

    private void updateDownloadButton() {
        if (selectedApp == null) return;

        Context ctx = getContext();
        if (ctx == null) return;

        // The first item always shows the button, and other items show it only once their state is
        // loaded and not Error: position 3 with no state or with Error hides it.
        ResourceLoadedState resourceState = (ResourceLoadedState) resourceStates.get(currentPosition);
        if (currentPosition==0 || (resourceState != null && resourceState != ResourceLoadedState.Error)){
            //If item prepared or first item
            downloadButton.setVisibility(View.VISIBLE);
        } else {
            //If item wasn't prepared
            downloadButton.setVisibility(View.GONE);
        }


        final String packageName = "com.privolor.livewallpaper." + selectedApp.shortname;
        final boolean appResourcesExist = AppDiskManager.appResourcesExist(ctx, packageName, selectedApp.shortname);
        // The label reads "apply" only when the files are on disk and the user-downloaded flag is
        // set; otherwise it reads "unlock".
        final boolean newThemeAvailable = ThemeSettings.isUserDownloadedLw(ctx);

        final int msgId = (appResourcesExist && newThemeAvailable) ? R.string.apply : R.string.unlock;
        downloadButton.setText(msgId);
    }

    private void showItems(List items) {
        // A null or empty list leaves the adapter's current items untouched.
        if (items == null || items.isEmpty()) return;

        Iterator<AppAttrib> iterator = items.iterator();
        List videoItems = new ArrayList<VideoCarouselItem>(items.size());

        while (iterator.hasNext()) {
            AppAttrib app = iterator.next();
            // Each AppAttrib becomes a VideoCarouselItem in the same order, keeping adapter
            // positions aligned with carouselItems.
            VideoCarouselItem videoItem = VideoCarouselItem.create(getContext(), app, app.isPremium);
            videoItems.add(videoItem);
        }

        //Start caching preview images for the first three items
        if (videoItems.size() > 0) {
            VideoCarouselItem item = (VideoCarouselItem) videoItems.get(0);
            // The first image goes in at high priority because it is shown immediately; the next
            // two are normal priority.
            Picasso.get().load(item.getImageUrl()).priority(Picasso.Priority.HIGH).fetch();
        }
        if (videoItems.size() > 1) {
            VideoCarouselItem item = (VideoCarouselItem) videoItems.get(1);
            Picasso.get().load(item.getImageUrl()).priority(Picasso.Priority.NORMAL).fetch();
        }
        if (videoItems.size() > 2) {
            VideoCarouselItem item = (VideoCarouselItem) videoItems.get(2);
            Picasso.get().load(item.getImageUrl()).priority(Picasso.Priority.NORMAL).fetch();
        }

        adapter.setItems(videoItems);
    }

    /**
     * The position argument is the loader's load count, captured when the timer starts.
     */
    private void startAdTimer(int position){
        long millisInFuture = AdConfigHelper.getNativeRefreshDelay();

        if (adTimer != null)adTimer.cancel();

        // Runs for the configured refresh delay and ticks every 100ms; onTick does nothing, so
        // only the finish matters.
        adTimer = new CountDownTimer(millisInFuture, 100){
            @Override
            public void onTick(long millis){
            }

            @Override
            public void onFinish() {
                // Reloads only after enough ads have loaded: with a minimum of 2, a count of 1
                // does nothing and a count of 3 reloads.
                if (position < AdConfigHelper.getMinNativeLoadCount()) {
                    //Do nothing
                } else {
                    MainAdsLoader.getInstance(getContext()).getNativeLoader().reload();
                }
            }
        }.start();
    }

    /**
     * Hides only when the ad click limit is reached and the view model's config is loaded; a
     * thrown exception leaves hide false, so ads stay allowed.
     */
    private boolean hideAdContainer(){
        boolean hide = false;
        try {
            if (ThemeSettings.isAdClicksOverLimit(getContext()) && viewModel.isConfigLoaded()) {
                hide = true;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // Removing the child views drops the shown ad, while INVISIBLE keeps the container's space
        // in the layout.
        if (hide && nativeAdContainer != null) {
            nativeAdContainer.removeAllViews();
            nativeAdContainer.setVisibility(View.INVISIBLE);
        }

        return hide;
    }

    private void applyWallpaper(String packageName) {
        Log.d("WallpapersCarousel", "applyWallpaper");
        // Read in onResume so the apply-wallpaper flag is recorded after the user comes back.
        wallpaperApplied = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // From API 28 the window may draw into the display cutout on the short edges during
            // the apply preview.
            getActivity().getWindow().getAttributes().layoutInDisplayCutoutMode
                    = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        }

        // Applying is left to whatever handles OnApplyPackage on the global bus, with the preview
        // screen requested.
        OnApplyPackage event = OnApplyPackage.newBuilder()
                .packageName(packageName)
                .showPreviewScreen(true)
                .build();
        GlobalEventBus.getInstance().post(event);
    }

    private void styleCallToAction(View callToActionView){
        // Returns when the inflated ad layout has no call_to_action view or the fragment is
        // detached.
        if (callToActionView == null) return;

        Context ctx = getContext();
        if (ctx == null) return;


        Palette.Swatch swatch = null;
        if (palette != null) {
            // Swatch fallback order: dominant, then vibrant, then muted. With none, or with no
            // palette, the detail_native_cta colour is used.
            swatch = palette.getDominantSwatch();
            if (swatch == null) {
                swatch = palette.getVibrantSwatch();
            }

            if (swatch == null) {
                swatch = palette.getMutedSwatch();
            }
        }

        int color;
        if (swatch == null) {
            color = ContextCompat.getColor(ctx, R.color.detail_native_cta);
        } else {
            color = swatch.getRgb();
        }

        // The empty state set matches every state, so the rounded colour drawable is used for
        // pressed and normal alike.
        StateListDrawable background = new StateListDrawable();
        PaintDrawable paintdrawable = new PaintDrawable(color);
        paintdrawable.setCornerRadius(ResolutionUtils.dpToPx(ctx, cornerRadiusDp));
        background.addState(new int[]{}, paintdrawable);

        callToActionView.setBackground(background);

        // In auto-colour mode the toolbar takes the same colour, and the title and back icon turn
        // white for contrast.
        if (topbarTinted && toolbar != null) {
            toolbar.setBackground(new PaintDrawable(color));
            titleView.setTextColor(ContextCompat.getColor(getContext(), R.color.white));
            ImageViewCompat.setImageTintList(backButton, ColorStateList.valueOf(getResources().getColor(R.color.white)));
        }
    }

    //////////// RXJAVA HELPERS /////////////

    /**
     * Picks the source of the native ad
     * @param showAd take the ad from the ads loader
     * @param fetchAd load the next ad after taking this one
     * @return the ads loader Observable when showAd is set, otherwise the view model's
     */
    private Observable buildAdObservable(boolean showAd, boolean fetchAd) {
        Observable adObservable;

        if (showAd) {
            // firstElement takes the loader's current or next result only once, and prepareAd then
            // runs its reload or clear side effect.
            adObservable = MainAdsLoader.getInstance(getContext()).getNativeLoader().getResults().firstElement().map(result -> prepareAd(fetchAd, result)).toObservable();
        } else {
            adObservable = viewModel.getNativeAd(true);
        }
        return adObservable;
    }

    /**
     * The green colour is passed to PreviewPalette along with the bitmap when building the
     * palette.
     */
    private static SingleSource bitmapToPalette(Bitmap bm) {
        return PreviewPalette.fromBitmap(bm, Color.parseColor("#42a847"));
    }

    /**
     * Displays the native ad in the ad container if the resource loaded successfully
     * @param result the loaded ad
     */
    private void displayAd(boolean showAd, NativeAdResultAdmobUnified result) {
        displayNative(result, showAd);
    }

    /**
     * Reloading starts the next ad; otherwise the loader's stored result is set to null, so this
     * ad is not handed out twice.
     */
    private NativeAdResultAdmobUnified prepareAd(boolean fetchAd, NativeAdResult result) {
        if (fetchAd) {
            MainAdsLoader.getInstance(getContext()).getNativeLoader().reload();
        } else {
            MainAdsLoader.getInstance(getContext()).getNativeLoader().setResult(null);
        }
        return (NativeAdResultAdmobUnified) result;
    }

    /**
     * Caches the palette and passes the ad result through
     * @param nativeAdResult
     * @param palette
     * @return the same ad result
     */
    private NativeAdResultAdmobUnified cacheAdPalette(NativeAdResultAdmobUnified nativeAdResult, Palette palette) {
        this.palette = palette;
        return nativeAdResult;
    }

    /**
     * Builds a Single of the preview palette for zipping with the ad; with no item or context it
     * uses the bundled wallpaper thumbnail.
     */
    private Single buildPreviewSingle() {
        String previewImageUrl = null;

        if (getContext() != null && selectedApp != null) {
            previewImageUrl = VideoCarouselItem.from(getContext(), selectedApp).getImageUrl();
        }

        Picasso picasso = Picasso.get();
        PreviewFetcherSingle.Builder builder = PreviewFetcherSingle.builder();

        builder.picasso(picasso);
        if (StringUtils.isNotEmpty(previewImageUrl)) {
            // getPreviewImage resolves the same URL again from selectedApp.
            builder.url(getPreviewImage());
        } else {
            builder.fallbackImage(R.drawable.wallpaper_thumb);
        }

        // The bitmap is moved to the main thread before palette extraction and before zip delivers
        // the result to the UI.
        return Single.create(builder.build())
                .observeOn(AndroidSchedulers.mainThread())
                .flatMap(bitmap -> bitmapToPalette(bitmap));
    }

    private String getPreviewImage() {
        String preview = null;
        if (selectedApp != null) {
            VideoCarouselItem pi = VideoCarouselItem.from(getContext(), selectedApp);
            preview = pi.getImageUrl();
        }

        if (StringUtils.isNotEmpty(preview)) {
            return preview;
        }

        // Without a preview URL, it returns the thumbnail drawable's resource name.
        return getResources().getResourceName(R.drawable.wallpaper_thumb);
    }

    private void displayNative(NativeAdResult nativeAdResult, boolean load) {
        Log.d("WallpapersCarousel", "displayNative");
        // Error results are skipped, so the container keeps whatever it showed before.
        if (nativeAdResult.isError()) {
            Log.d("WallpapersCarousel", "displayNative - error. Skipping.");
            return;
        }

        // Checked again because the selection may have moved to an item with no state or an Error
        // state while the ad and preview loaded.
        ResourceLoadedState resourceState = (ResourceLoadedState) resourceStates.get(currentPosition);
        if (resourceState==null) return;
        if (resourceState == ResourceLoadedState.Error) return;


        // Only AdMob unified results are rendered; other result types are ignored.
        if (nativeAdResult.isAdmobUnified()) {
            NativeAdResultAdmobUnified admobNativeResult = (NativeAdResultAdmobUnified) nativeAdResult;
            showNativeAd(admobNativeResult.nativeAd, load);
        }
    }

    private void showNativeAd(NativeAd nativeAd, boolean load) {
        View native_ad_preview;

        if (AdConfigHelper.isDedupeNativeAdsEnabled()) {

            // The object's identity hash, not its content, tells whether this is the same NativeAd
            // instance as last time.
            int id = System.identityHashCode(nativeAd);

            // With the identity check on, the same NativeAd object is not re-inflated. This stops
            // view flicker when the same ad is delivered again; the container is still shown, since
            // loadNativeAd may have hidden it meanwhile.
            if (id != lastAdIdentity) {
                AdmobNativePresenter admobNativeAdPresenter = new AdmobNativePresenter(getContext());
                AdmobNativePresenterWithBody admobNativeAdPresenterWithBody = new AdmobNativePresenterWithBody(getContext());

                if (fullWidthAds) {
                    native_ad_preview = admobNativeAdPresenterWithBody.createView(nativeAd, adLayout, true);
                } else {
                    native_ad_preview = admobNativeAdPresenter.createView(nativeAd, adLayout, true);
                }

                nativeAdContainer.removeAllViews();
                nativeAdContainer.addView(native_ad_preview);

                View cta = native_ad_preview.findViewById(R.id.call_to_action);
                styleCallToAction(cta);

                lastAdIdentity = id;
            }
            nativeAdContainer.setVisibility(View.VISIBLE);

        } else {
            AdmobNativePresenter admobNativeAdPresenter = new AdmobNativePresenter(getContext());
            AdmobNativePresenterWithBody admobNativeAdPresenterWithBody = new AdmobNativePresenterWithBody(getContext());

            if (fullWidthAds) {
                native_ad_preview = admobNativeAdPresenterWithBody.createView(nativeAd, adLayout, true);
            } else {
                native_ad_preview = admobNativeAdPresenter.createView(nativeAd, adLayout, true);
            }

            nativeAdContainer.removeAllViews();
            nativeAdContainer.addView(native_ad_preview);
            nativeAdContainer.setVisibility(View.VISIBLE);

            View cta = native_ad_preview.findViewById(R.id.call_to_action);
            styleCallToAction(cta);
        }

        //Start the ad timer unless the ad was taken from the ads loader
        if (!load) {
            int adPosition = MainAdsLoader.getInstance(getContext()).getNativeLoader().getLoadCount();
            startAdTimer(adPosition);
        }
    }

    /**
     * Starts at -1 so the first ad is always inflated when the identity check is on.
     */
    private int lastAdIdentity = -1;

    private static void logAdError(Throwable e) {
        Log.e("WallpapersCarousel", "loadAndDisplayAd", e);
    }

    @Subscribe
    public void onDownloadEvent(DialogDissmisedEvent ev) {
        // Events with no package or with no selection are ignored.
        if (ev == null || StringUtils.isEmpty(ev.packageName) || selectedApp == null) {
            return;
        }

        String shortname = selectedApp.shortname;
        // Only a dismissal for the selected wallpaper sets the user-downloaded flag, which turns
        // the button label to "apply" when the files exist.
        if (Utility.toShortName(ev.packageName).equals(shortname)) {
            ThemeSettings.setUserDownloadedLw(getContext(),true);
            updateDownloadButton();
        }
    }

    @Subscribe
    public void onThemeDownloadEvent(NewThemeDownloaded ev) {
        if (selectedApp == null) {
            return;
        }
        // The event's package is reduced to a shortname and matched against the selected item
        // before the label is refreshed.
        if (Utility.toShortName(ev.packageName).equals(selectedApp.shortname)) {
            updateDownloadButton();
        }
    }

    @Override
    public void onResourceLoaded(int position, ResourceLoadedState state) {
        // Later reports for the same position replace the earlier state.
        resourceStates.put(position, state);
        // If the reporting item is the visible one, the ad is loaded now that its state is known.
        if (currentPosition==position){
            loadNativeAd();
        }
    }
}
