/*
 * Shows a horizontal carousel of keyboard themes with video previews, a native ad under it and a
 * button that either applies a paired theme or opens the keyboard app for it. Items come from the
 * saved config and remote content, and further pages come from the theme API when the user reaches
 * the last item. The adapter reports a load state per position through onResourceLoaded, and these
 * states decide whether the button and the ad are shown for the selected item. refreshAd joins the
 * view model's ad stream with a palette taken from the selected preview image; showAdView then
 * inflates the ad, tints its call-to-action and starts a reload timer. onPause cancels the timer
 * and pending page loads, and the ad subscription ends on ON_STOP.
 */
package com.privolor.keyboard.theme.supercolor.customization;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.PaintDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
import com.squareup.picasso.Picasso;
import com.uber.autodispose.AutoDispose;
import com.uber.autodispose.android.lifecycle.AndroidLifecycleScopeProvider;
import com.privolor.keyboard.data.ConfigResponse;
import com.privolor.keyboard.data.ThemeAttrib;
import com.privolor.keyboard.http.WThemeApi;
import com.privolor.keyboard.theme.GlobalEventBus;
import com.privolor.keyboard.theme.supercolor.Main;
import com.privolor.keyboard.theme.supercolor.Profiler;
import com.privolor.keyboard.theme.supercolor.R;
import com.privolor.keyboard.theme.supercolor.ads.AdConfigHelper;
import com.privolor.keyboard.theme.supercolor.ads.AdmobNativePresenter;
import com.privolor.keyboard.theme.supercolor.ads.AdmobNativePresenterWithBody;
import com.privolor.keyboard.theme.supercolor.ads.MainAdsLoader;
import com.privolor.keyboard.theme.supercolor.ads.NativeAdResult;
import com.privolor.keyboard.theme.supercolor.ads.NativeAdResultAdmobUnified;
import com.privolor.keyboard.theme.supercolor.helper.AppContentHelper;
import com.privolor.keyboard.theme.supercolor.helper.ThemeUtils;
import com.privolor.keyboard.theme.supercolor.helper.image.PreviewFetcherSingle;
import com.privolor.keyboard.theme.supercolor.helper.image.PreviewPalette;
import com.privolor.keyboard.theme.supercolor.settings.ThemeSettings;
import com.privolor.keyboard.theme.supercolor.videocarousel.ResourceLoadedListener;
import com.privolor.keyboard.theme.supercolor.videocarousel.ResourceLoadedState;
import com.privolor.keyboard.theme.supercolor.videocarousel.VideoCarouselAdapter;
import com.privolor.keyboard.theme.supercolor.videocarousel.VideoCarouselItem;
import com.privolor.keyboard.theme.supercolor.videocarousel.VideoCarouselViewModel;
import com.privolor.keyboard.theme.utils.ResolutionUtils;
import com.privolor.keyboard.theme.utils.GDPRHelper;
import com.privolor.keyboard.theme.utils.StringUtils;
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
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import kohii.v1.exoplayer.Kohii;

/**
 * Registered as the adapter's ResourceLoadedListener, so each carousel position reports its own
 * preview load result back here.
 */
public class KeyboardsCarouselFragment extends Fragment implements ResourceLoadedListener {

    private VideoCarouselViewModel viewModel;
    private DiscreteScrollView carousel;
    private ViewGroup adContainer;
    private TextView adLabel;
    private TextView downloadButton;
    private Kohii kohii;
    private View toolbar;
    private ImageView backButton;
    private TextView titleView;

    /**
     * Holds only the paged theme requests, so clearing it in onPause leaves the ad subscription in
     * loadDisposable untouched.
     */
    private CompositeDisposable disposables = new CompositeDisposable();
    Disposable loadDisposable;

    /**
     * Set by savePalette once both an ad and a preview palette exist, and read by
     * styleCallToAction; it stays null until then.
     */
    private Palette palette;
    private FirebaseAnalytics analytics;
    private VideoCarouselAdapter adapter;
    /**
     * Indexed by carousel position, so it must stay in the same order as the adapter's list.
     */
    private List<ThemeAttrib> items = new ArrayList<>();
    private ThemeAttrib selectedTheme;
    /**
     * Starts at -1 so the first change event never matches it and always runs the selection logic.
     */
    private int selectedPosition = -1;

    /**
     * fetching allows only one page request at a time; pageIndex is the last page asked for,
     * starting at 0.
     */
    private boolean fetching = false;
    private int pageIndex = 0;
    /**
     * These three are rewritten by onItemSelected from the native ad style; once FULL_WIDTH sets
     * fullWidthAd to true, nothing sets it back to false.
     */
    private boolean fullWidthAd = false;
    private int adLayoutRes = R.layout.admob_native_carousel_rounded_corners_ad_label_no_bg;
    private int cornerRadiusDp = 30;
    private boolean toolbarAutoColor = false;

    /**
     * The click is logged even when no theme is selected yet; paired themes are applied directly
     * with their preview video, and any other theme opens the keyboard app by shortname.
     */
    private final View.OnClickListener applyClickListener = v -> {
        Bundle bundle = new Bundle();
        bundle.putString("label", "apply_kb");
        analytics.logEvent("buttonClick", bundle);

        if (selectedTheme == null) {
            return;
        }

        if (selectedTheme.isPaired) {
            Main.applyKeyboardTheme(getActivity(), selectedTheme.shortname, selectedTheme.previewVideo);
        } else {
            Main.openKeyboardApp(getContext(), selectedTheme.shortname);
        }
    };

    private void loadThemes() {
        String keyboardName = ThemeUtils.getKeyboardName();
        // The page index is read at call time, so it must already be incremented before this runs.
        // doFinally resets fetching on success, error and disposal; an error or a disposal undoes
        // the increment, so the same page is requested again.
        disposables.add(WThemeApi.getApi().getKeyboards(keyboardName, pageIndex)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnDispose(() -> pageIndex--)
                .doFinally(this::onThemesDone)
                .subscribe(this::onThemesLoaded, this::onThemesFailed));
    }

    /**
     * Falls back to the name of a bundled drawable when there is no context or the selected theme
     * has no preview image.
     */
    private String getPreviewUrl() {
        String previewImage = selectedTheme != null ? selectedTheme.previewImage : null;
        if (getContext() != null && StringUtils.isNotEmpty(previewImage)) {
            return selectedTheme.previewImage;
        }
        return getResources().getResourceName(R.drawable.wallpaper_thumb);
    }

    /**
     * The fixed green colour is passed to PreviewPalette as its fallback colour.
     */
    private static SingleSource<Palette> buildPalette(Bitmap image) {
        return PreviewPalette.fromBitmap(image, Color.parseColor("#42a847"));
    }

    private void onThemesDone() {
        fetching = false;
    }

    private void onThemesFailed(Throwable error) {
        pageIndex--;
        error.printStackTrace();
    }

    /**
     * Combiner: it keeps the palette for styleCallToAction and passes the ad through
     * unchanged.
     */
    private NativeAdResultAdmobUnified savePalette(NativeAdResultAdmobUnified nativeAd, Palette palette) {
        // Let's keep the palette
        this.palette = palette;
        return nativeAd;
    }

    /**
     * Identity hash of the last ad shown, -1 before any; it is compared only when ad dedupe is
     * enabled.
     */
    private int adIdentity = -1;

    /**
     * The ad style is applied on every new selection, before the range check. Paging example: with
     * 5 items, selecting position 4 makes it the last one, so pageIndex goes from 0 to 1 and
     * loadThemes requests page 1 while fetching blocks repeat requests.
     */
    private void onItemSelected(RecyclerView.ViewHolder viewHolder, int position) {
        if (selectedPosition == position) {
            return;
        }
        selectedPosition = position;
        switch (AdConfigHelper.getNativeAdStyle()) {
            case ROUNDED_CORNERS: {
                int leftRightMarginPx = (int) ResolutionUtils.dpToPx(getContext(), 20);
                adContainer.setPadding(leftRightMarginPx, 0, leftRightMarginPx, 0); // 20dp
                adLayoutRes = R.layout.admob_native_carousel_rounded_corners_ad_label_no_bg;
                break;
            }
            case FULL_WIDTH: {
                fullWidthAd = true;
                adContainer.setPadding(0, 0, 0, 0);
                adLayoutRes = R.layout.admob_native_carousel_full_width_ad_label_no_bg;
                cornerRadiusDp = 8;
                break;
            }
        }
        // selectedPosition is already updated at this point, so a later onResourceLoaded for this
        // position can still refresh the button and ad.
        if (position >= items.size()) {
            return;
        }

        selectedTheme = items.get(position);
        boolean isLast = position == items.size() - 1;
        if (isLast && !fetching) {
            pageIndex++;
            fetching = true;
            loadThemes();
        }

        updateApplyButton();
        refreshAd();

        Bundle bundle = new Bundle();
        bundle.putString("kb", selectedTheme.shortname);
        analytics.logEvent("Carousel_Item_Selected", bundle);


        ThemeSettings.setCurrVisibleScreen(getContext(), "kb_" + position); // position starts from 0
        ThemeSettings.setCurrVisibleCarouselShortname(getContext(), "kb_" + selectedTheme.shortname);
        // The Singular event is sent only when the GDPR helper reports that tracking is enabled.
        if (GDPRHelper.isTrackingEnabled(requireContext())) {
            Singular.event("KB_Carousel_Slide");
        }
    }

    private void onBackClicked(View v) {
        getActivity().onBackPressed();
    }

    /**
     * The container is hidden when the selected item has not reported a state yet or failed to
     * load. Any earlier subscription is disposed first, so only one ad stream feeds the container.
     */
    private void refreshAd() {
        if (shouldHideAd()) {
            return;
        }
        ResourceLoadedState state = resourceStates.get(selectedPosition);
        if (state == null) {
            adContainer.setVisibility(View.INVISIBLE);
            return;
        }
        if (state == ResourceLoadedState.Error) {
            adContainer.setVisibility(View.INVISIBLE);
            return;
        }

        if (loadDisposable != null && !loadDisposable.isDisposed()) {
            loadDisposable.dispose();
        }
        // Emits once both an ad and the preview palette are ready, then on each reloaded ad with
        // the same palette. The subscription is disposed on ON_STOP.
        loadDisposable =
                Observable.combineLatest(observeNativeAds(),
                        loadPreviewPalette().toObservable(), this::savePalette)
                        .as(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(this, Lifecycle.Event.ON_STOP)))
                        .subscribe(this::showNativeAd, error -> {
                            logAdError(error);
                        });
    }

    private static void logAdError(Throwable error) {
        Log.e("KeyboardCarousel", "loadAndDisplayAd", error);
    }

    /**
     * Builds a new list: the paired keyboard from the saved config goes first when one exists, so
     * position 0 is the paired theme in that case, followed by the remote-content keyboards.
     */
    private void loadCarouselItems() {
        items = new ArrayList<>();
        ConfigResponse config = ConfigResponse.load(getContext());
        if (!config.isEmpty() && config.hasPairedKeyboard()) {
            ThemeAttrib themeAttrib = new ThemeAttrib();
            themeAttrib.shortname = config.getShortname();
            themeAttrib.previewImage = config.getPreviewImage();
            themeAttrib.previewVideo = config.getPreviewVideo();
            themeAttrib.isPaired = true;
            items.add(themeAttrib);
        }

        List<ThemeAttrib> remoteConfigKeyboards = AppContentHelper.get().getKeyboards(getContext());
        if (remoteConfigKeyboards != null && !remoteConfigKeyboards.isEmpty()) {
            items.addAll(remoteConfigKeyboards);
        }
        setCarouselItems(items);
    }

    /**
     * Needs selectedTheme to be non-null. Position 0 shows the button even before its resource
     * reports; other positions show it only after a non-error state.
     */
    private void updateApplyButton() {
        if (selectedTheme.isPaired) {
            downloadButton.setText(R.string.apply);
            if (adLabel != null) {
                adLabel.setVisibility(View.GONE);
            }
        } else {
            downloadButton.setText(R.string.download_theme);
            if (adLabel != null) {
                adLabel.setVisibility(View.VISIBLE);
            }
        }
        ResourceLoadedState state = resourceStates.get(selectedPosition);
        if (selectedPosition == 0 || (state != null && state != ResourceLoadedState.Error)) {
            downloadButton.setVisibility(View.VISIBLE);
        } else {
            downloadButton.setVisibility(View.GONE);
        }
    }

    /**
     * A new VideoCarouselItem list is built from all themes on each call and handed to the adapter
     * whole. The first three preview images are prefetched, the first one at HIGH priority.
     */
    private void setCarouselItems(List<ThemeAttrib> themes) {
        if (themes == null || themes.isEmpty()) {
            return;
        }
        List<VideoCarouselItem> items = new ArrayList<>(themes.size());
        for (ThemeAttrib theme : themes) {
            items.add(VideoCarouselItem.fromTheme(getContext(), theme));
        }
        if (items.size() > 0) {
            Picasso.get().load(items.get(0).getImageUrl()).priority(Picasso.Priority.HIGH).fetch();
        }
        if (items.size() > 1) {
            Picasso.get().load(items.get(1).getImageUrl()).priority(Picasso.Priority.NORMAL).fetch();
        }
        if (items.size() > 2) {
            Picasso.get().load(items.get(2).getImageUrl()).priority(Picasso.Priority.NORMAL).fetch();
        }

        adapter.setItems(items);
    }

    /**
     * An empty or null page undoes the increment, so the next time the last item is selected the
     * same page is requested again.
     */
    private void onThemesLoaded(List<ThemeAttrib> newItems) {
        if (newItems == null || newItems.size() == 0) {
            pageIndex--;
        } else {
            items.addAll(newItems);
            if (adapter != null) {
                setCarouselItems(items);
                // Scrolling back to selectedPosition after the adapter's list is replaced keeps
                // the carousel on the item the user was viewing.
                carousel.scrollToPosition(selectedPosition);
            }
        }
    }

    /**
     * One timer for the whole fragment; scheduleAdRefresh cancels the old timer before starting a
     * new one.
     */
    private CountDownTimer adTimer;

    /**
     * Restarts one timer per shown ad. A reload happens only if the ad's load count meets the
     * configured minimum.
     */
    private void scheduleAdRefresh(int loadCount) {
        long durationMs = AdConfigHelper.getNativeRefreshDelay();
        if (adTimer != null) {
            adTimer.cancel();
        }
        adTimer = new CountDownTimer(durationMs, 100) {
            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {
                // loadCount is captured when the ad is shown. Example: a count of 2 with a minimum
                // of 3 lets the timer finish without a reload.
                if (loadCount >= AdConfigHelper.getMinNativeLoadCount()) {
                    MainAdsLoader.getInstance(getContext()).getNativeLoader().reload();
                }
            }
        }.start();
    }

    /**
     * Hides the ad only when the ad-click limit is exceeded and the view model's config is loaded;
     * if the check throws, the ad stays visible. When the ad is hidden, the container is also
     * emptied.
     */
    private boolean shouldHideAd() {
        boolean close = false;
        try {
            if (ThemeSettings.isAdClicksOverLimit(getContext())) {
                close = viewModel.isConfigLoaded();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (close && adContainer != null) {
            adContainer.removeAllViews();
            adContainer.setVisibility(View.INVISIBLE);
        }
        return close;
    }

    /**
     * The colour is taken from the dominant swatch, then the vibrant one, then the muted one, then
     * the default CTA colour. The corner radius follows cornerRadiusDp, which is 30 by default and
     * 8 for full-width ads.
     */
    private void styleCallToAction(View ctaButton) {
        if (ctaButton == null) {
            return;
        }
        Context context = getContext();
        if (context == null) {
            return;
        }
        Palette.Swatch swatch = null;
        if (palette != null) {
            swatch = palette.getDominantSwatch();
            if (swatch == null) {
                swatch = palette.getVibrantSwatch();
            }
            if (swatch == null) {
                swatch = palette.getMutedSwatch();
            }
        }
        int backgroundColor = swatch == null ? ContextCompat.getColor(context, R.color.detail_native_cta) : swatch.getRgb();

        StateListDrawable sld = new StateListDrawable();
        PaintDrawable ctaButtonBackground = new PaintDrawable(backgroundColor);
        ctaButtonBackground.setCornerRadius(ResolutionUtils.dpToPx(context, cornerRadiusDp));
        // The empty state set matches every state, so the button keeps this background whether
        // pressed or not.
        sld.addState(new int[]{}, ctaButtonBackground);
        ctaButton.setBackground(sld);

        // The toolbar is repainted with the swatch colour and white text and icon only when auto
        // colour was turned on in onViewCreated.
        if (toolbarAutoColor && toolbar != null) {
            toolbar.setBackground(new PaintDrawable(backgroundColor));
            titleView.setTextColor(ContextCompat.getColor(getContext(), R.color.white));
            ImageViewCompat.setImageTintList(backButton, ColorStateList.valueOf(getResources().getColor(R.color.white)));
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Scoped to the activity, so every fragment of that activity asking for this class gets
        // the same instance.
        viewModel = new ViewModelProvider(requireActivity()).get(VideoCarouselViewModel.class);
        kohii = Kohii.get(this);
        analytics = FirebaseAnalytics.getInstance(getContext());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_videocarousel_keyboards, container, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Stops the refresh timer and clears pending theme loads. An interrupted page load clears
     * fetching and is requested again the next time the last item is selected.
     */
    @Override
    public void onPause() {
        super.onPause();
        GlobalEventBus.unregister(this);
        if (adTimer != null) {
            adTimer.cancel();
        }
        if (disposables != null) {
            disposables.clear();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        GlobalEventBus.register(this);
        // Checked again on resume so that an ad-click limit reached while away hides the ad.
        shouldHideAd();

        Profiler.get().mark("Keyboard Carousel");
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        adLabel = view.findViewById(R.id.ad_label);
        carousel = view.findViewById(R.id.carousel);
        toolbar = view.findViewById(R.id.toolbar);
        titleView = view.findViewById(R.id.title);
        backButton = view.findViewById(R.id.back);

        // Passing this as the listener is how per-position load states reach onResourceLoaded.
        adapter = new VideoCarouselAdapter(getContext(), R.layout.item_videocarousel_keyboard, kohii, true, this);

        carousel.setOrientation(DSVOrientation.HORIZONTAL);
        carousel.setOffscreenItems(1);
        carousel.setOverScrollEnabled(true);
        carousel.setItemTransformer(new ScaleTransformer.Builder()
                .setMaxScale(1f)
                .setMinScale(0.9f)
                .setPivotX(Pivot.X.CENTER)
                .setPivotY(Pivot.Y.CENTER)
                .build());

        carousel.setAdapter(adapter);
        // Every change of the centred item goes through onItemSelected.
        carousel.addOnItemChangedListener(this::onItemSelected);

        adContainer = view.findViewById(R.id.wallpaper_native_ad_container);

        downloadButton = view.findViewById(R.id.wallpaper_download);
        downloadButton.setOnClickListener(applyClickListener);

        // Must run after the adapter is created, because setCarouselItems calls adapter.setItems.
        loadCarouselItems();
        kohii.register(this).addBucket(carousel);


        Bundle params = new Bundle();
        params.putString("Screen", "Customization");
        analytics.logEvent("Show_Screen", params);

        // For any other CTA colour value the button keeps its layout styling.
        switch (AdConfigHelper.getCtaColor()) {
            case WHITE: {
                downloadButton.setTextColor(getResources().getColor(R.color.black_565656));
                downloadButton.setBackgroundColor(getResources().getColor(R.color.white));
                break;
            }
            case TRANSPARENT: {
                downloadButton.setTextColor(getResources().getColor(R.color.black_565656));
                downloadButton.setBackgroundColor(getResources().getColor(R.color.white_FAFAFA));
                break;
            }
            case BLUE: {
                downloadButton.setTextColor(getResources().getColor(R.color.white));
                downloadButton.setBackgroundColor(getResources().getColor(R.color.cta_blue));
                break;
            }
        }

        // set toolbar color
        boolean useAutoColor = false;
        // With auto colour the toolbar starts light; styleCallToAction later recolours it from the
        // ad palette.
        if (AdConfigHelper.getTopbarColor() == AdConfigHelper.TopbarColor.AUTOCOLOR) {
            useAutoColor = true;
        }
        titleView.setTextColor(getResources().getColor(R.color.black));
        ImageViewCompat.setImageTintList(backButton, ColorStateList.valueOf(getResources().getColor(R.color.black)));
        backButton.setOnClickListener(this::onBackClicked);

        if (useAutoColor) {
            toolbar.setBackgroundColor(getResources().getColor(R.color.white_FAFAFA));
            toolbarAutoColor = true;
        }
    }

    /**
     * Error results are skipped, as are ads arriving while the selected item has no state or an
     * error state; only AdMob unified results are displayed.
     */
    private void showNativeAd(NativeAdResult nativeAdResult) {
        Log.d("KeyboardCarousel", "displayNative");
        if (nativeAdResult.isError()) {
            Log.d("KeyboardCarousel", "displayNative - error. Skipping.");
            return;
        }
        ResourceLoadedState state = resourceStates.get(selectedPosition);
        if (state == null || state == ResourceLoadedState.Error) {
            return;
        }
        if (nativeAdResult.isAdmobUnified()) {
            showAdView(((NativeAdResultAdmobUnified) nativeAdResult).nativeAd);
        }
    }

    /**
     * With dedupe enabled, an ad object equal by identity to the last shown one is not inflated
     * again. Full-width ads use the presenter with body. The refresh timer is rescheduled in every
     * case, including a skipped duplicate.
     */
    private void showAdView(NativeAd nativeAd) {
        if (AdConfigHelper.isDedupeNativeAdsEnabled()) {
            int nativeAdIdentity = System.identityHashCode(nativeAd);
            // the same ad object is not shown again
            if (nativeAdIdentity != adIdentity) {
                AdmobNativePresenter p = new AdmobNativePresenter(getContext());
                AdmobNativePresenterWithBody pWithBody = new AdmobNativePresenterWithBody(getContext());
                View root;
                if (fullWidthAd) {
                    root = pWithBody.createView(nativeAd, adLayoutRes, true);
                } else {
                    root = p.createView(nativeAd, adLayoutRes, true);
                }
                adContainer.removeAllViews();
                adContainer.addView(root);
                adContainer.setVisibility(View.VISIBLE);

                View ctaButton = root.findViewById(R.id.call_to_action);
                styleCallToAction(ctaButton);
                adIdentity = nativeAdIdentity;
            }
        } else {
            AdmobNativePresenter p = new AdmobNativePresenter(getContext());
            AdmobNativePresenterWithBody pWithBody = new AdmobNativePresenterWithBody(getContext());
            View root;
            if (fullWidthAd) {
                root = pWithBody.createView(nativeAd, adLayoutRes, true);
            } else {
                root = p.createView(nativeAd, adLayoutRes, true);
            }
            adContainer.removeAllViews();
            adContainer.addView(root);
            adContainer.setVisibility(View.VISIBLE);
            View ctaButton = root.findViewById(R.id.call_to_action);
            styleCallToAction(ctaButton);
        }
        int loadCount = MainAdsLoader.getInstance(getContext()).getNativeLoader().getLoadCount();
        scheduleAdRefresh(loadCount);
    }

    /**
     * The preview URL is read when this is called, so the palette matches whichever theme is
     * selected at that moment; palette building runs on the main thread.
     */
    private Single<Palette> loadPreviewPalette() {
        Picasso picasso = Picasso.get();
        PreviewFetcherSingle.Builder builder = PreviewFetcherSingle.builder().picasso(picasso);
        builder.url(getPreviewUrl());
        return Single.create(builder.build())
                .observeOn(AndroidSchedulers.mainThread())
                .flatMap(bitmap -> buildPalette(bitmap));
    }

    private Observable<NativeAdResultAdmobUnified> observeNativeAds() {
        return viewModel.getNativeAd(true);
    }

    /**
     * Keyed by carousel position; a missing key means that position has not reported yet.
     */
    private HashMap<Integer, ResourceLoadedState> resourceStates = new HashMap<>();

    /**
     * The state is stored even when the fragment has no context, but the button and ad are
     * refreshed only when the position reported is the selected one.
     */
    @Override
    public void onResourceLoaded(int position, ResourceLoadedState loadedState) {
        resourceStates.put(position, loadedState);
        if (getContext() == null) {
            return;
        }
        if (selectedPosition == position) {
            updateApplyButton();
            refreshAd();
        }
    }
}
