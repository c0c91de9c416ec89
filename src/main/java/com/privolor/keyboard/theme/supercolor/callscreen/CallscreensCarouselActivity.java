/*
 * Shows a horizontal carousel of call screen themes fetched from the theme API, plays each preview
 * as a muted looping video, and lets the user download or apply the centred one. A selection
 * change flows from the carousel listener into selectedCallScreen, the download button label and
 * the native ad under the carousel. The adapter reports a load state for each preview position
 * into loadStates, and an ad is shown only for a position whose preview has loaded. Applying needs
 * notification, phone state and overlay grants, depending on the SDK level; they are asked for one
 * at a time, and onRequestPermissionsResult and onResume continue the chain. Event bus callbacks
 * arrive only between onResume and onPause.
 */
package com.privolor.keyboard.theme.supercolor.callscreen;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModelProvider;

import com.google.android.gms.ads.nativead.NativeAd;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.squareup.otto.Subscribe;
import com.uber.autodispose.AutoDispose;
import com.uber.autodispose.android.lifecycle.AndroidLifecycleScopeProvider;
import com.privolor.keyboard.data.CallScreen;
import com.privolor.keyboard.http.WThemeApi;
import com.privolor.keyboard.theme.GlobalEventBus;
import com.privolor.keyboard.theme.supercolor.R;
import com.privolor.keyboard.theme.supercolor.ads.AdConfigHelper;
import com.privolor.keyboard.theme.supercolor.ads.AdmobNativePresenter;
import com.privolor.keyboard.theme.supercolor.ads.AdmobNativePresenterWithBody;
import com.privolor.keyboard.theme.supercolor.ads.MainAdsLoader;
import com.privolor.keyboard.theme.supercolor.ads.NativeAdResult;
import com.privolor.keyboard.theme.supercolor.ads.NativeAdResultAdmobUnified;
import com.privolor.keyboard.theme.supercolor.helper.stats.SessionStats;
import com.privolor.keyboard.theme.supercolor.settings.ThemeSettings;
import com.privolor.keyboard.theme.supercolor.videocarousel.ResourceLoadedListener;
import com.privolor.keyboard.theme.supercolor.videocarousel.ResourceLoadedState;
import com.privolor.keyboard.theme.supercolor.videocarousel.VideoCarouselViewModel;
import com.privolor.keyboard.theme.supercolor.wallpaper.dialog.DownloadCallerThemeBSD;
import com.privolor.keyboard.theme.supercolor.wallpaper.dialog.PhoneStatePermissionDialog;
import com.privolor.keyboard.theme.supercolor.wallpaper.dialog.PostNotificationsPermissionDialog;
import com.privolor.keyboard.theme.utils.ResolutionUtils;
import com.privolor.keyboard.theme.utils.StringUtils;
import com.privolor.keyboard.theme.utils.Utility;
import com.privolor.livewallpaper.data.AppDiskManager;
import com.privolor.livewallpaper.events.DialogDissmisedEvent;
import com.privolor.livewallpaper.events.OnApplyCallscreen;
import com.yarolegovich.discretescrollview.DSVOrientation;
import com.yarolegovich.discretescrollview.DiscreteScrollView;
import com.yarolegovich.discretescrollview.transform.Pivot;
import com.yarolegovich.discretescrollview.transform.ScaleTransformer;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import kohii.v1.core.Manager;
import kohii.v1.core.Scope;
import kohii.v1.exoplayer.Kohii;
import kohii.v1.media.VolumeInfo;

public class CallscreensCarouselActivity extends AppCompatActivity implements ResourceLoadedListener {

    private DiscreteScrollView carousel;
    private CallscreensCarouselAdapter adapter;
    /**
     * Holds the call screen API subscription, which onDestroy clears.
     */
    private CompositeDisposable disposables = new CompositeDisposable();
    private List<CallScreen> callScreens = new ArrayList<>();
    /**
     * Subscription for the current native ad request. updateNativeAd disposes it before starting
     * another, so only the newest selection's ad is delivered.
     */
    Disposable nativeAdDisposable;
    /**
     * Starts at -1, meaning nothing is selected yet, so the same-position check never drops the
     * carousel's first callback for position 0.
     */
    private int selectedPosition = -1;
    private CallScreen selectedCallScreen;
    private Kohii kohii;
    private AdmobNativePresenter admobPresenter;
    private AdmobNativePresenterWithBody admobPresenterWithBody;
    private ViewGroup adContainer;
    /**
     * Set in onCreate from the configured ad style. It picks which presenter builds the ad view.
     */
    private boolean fullWidthAd = false;
    private TextView downloadButton, title;
    /**
     * Layout used for ad views. FULL_WIDTH replaces it; any other style keeps this value.
     */
    private int adLayoutRes = R.layout.admob_native_carousel_rounded_corners_ad_label_no_bg;
    private View loadingContainer, toolbar;
    private ImageView backButton;
    private CallerThemesViewModel callerThemesViewModel;
    private VideoCarouselViewModel videoViewModel;
    private ActionBar actionBar;
    private FirebaseAnalytics analytics;
    /**
     * Created lazily with FALSE by getDrawPermissionLiveData, and set to TRUE when overlay
     * settings are opened.
     */
    private MutableLiveData drawPermissionLiveData;
    /**
     * Set in onRequestPermissionsResult when only the overlay grant is left. onResume consumes it
     * and opens overlay settings, so Settings is launched after the system permission dialog has
     * returned.
     */
    private boolean pendingOverlayRequest;

    /**
     * Asks for POST_NOTIFICATIONS on Android 13 and later, and does nothing below that. Once the
     * system reports that a rationale is due, a persisted flag stays set, and later attempts show
     * PostNotificationsPermissionDialog instead of the system prompt. Example: on the first
     * attempt there is no rationale and the flag is false, so the system prompt opens with request
     * code 111. After one denial the rationale is due, the flag is saved and the custom dialog
     * shows. After a permanent denial the rationale turns false again, but the saved flag still
     * routes to the custom dialog.
     */
    private void requestNotificationPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {

            // Monitor "Don't ask again"
            if (shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS)) {
                ThemeSettings.setNotifPermissionRationaleShown(this, true);
            }

            // True if permission is denied
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
                    != PackageManager.PERMISSION_GRANTED) {
                if (ThemeSettings.isNotifPermissionRationaleShown(this)) {
                    new PostNotificationsPermissionDialog().show(getSupportFragmentManager(), "PostNotificationsDialog");
                } else {
                    // The result arrives in onRequestPermissionsResult, which does not check the
                    // request code.
                    requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 111);
                }
            }
        }
    }

    /**
     * Follows the same pattern as requestNotificationPermission, for READ_PHONE_STATE on Android
     * 12 and later, with its own persisted flag, PhoneStatePermissionDialog and request code 1111.
     */
    private void requestPhoneStatePermission() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // Monitor "Don't ask again"
            if (shouldShowRequestPermissionRationale(Manifest.permission.READ_PHONE_STATE)) {
                ThemeSettings.setNotifPhoneStateRationaleShown(this, true);
            }
            // True if permission is denied
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE)
                    != PackageManager.PERMISSION_GRANTED) {
                if (ThemeSettings.isNotifPhoneStateRationaleShown(this)) {
                    new PhoneStatePermissionDialog().show(getSupportFragmentManager(), "PhoneStatePermissionDialog");
                } else {
                    requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE}, 1111);
                }
            }
        }
    }

    /**
     * Creates the holder on first use, so its first value is FALSE; later calls return the same
     * instance.
     */
    private MutableLiveData getDrawPermissionLiveData() {
        if (drawPermissionLiveData == null) {
            drawPermissionLiveData = new MutableLiveData();
            drawPermissionLiveData.setValue(Boolean.FALSE);
        }
        return drawPermissionLiveData;
    }

    /**
     * The overlay grant is only visible after the user returns from Settings.
     * PermissionHelper.waitForOverlayPermission watches the deferred check, and the subscription is tied
     * to ON_DESTROY, so it outlives onPause and onStop while Settings is in front.
     */
    private void checkDrawPermission() {
        // defer runs drawPermissionSource when the source is subscribed, so the overlay state is
        // read then and not when this chain is built. Each emission goes to
        // onDrawPermissionChecked.
        PermissionHelper.waitForOverlayPermission(Observable
                        .defer(this::drawPermissionSource))
                .observeOn(AndroidSchedulers.mainThread())
                .as(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(
                        this,
                        Lifecycle.Event.ON_DESTROY)
                ))
                .subscribe(
                        this::onDrawPermissionChecked,
                        CallscreensCarouselActivity::logDrawPermissionError,
                        CallscreensCarouselActivity::onDrawPermissionComplete
                );
    }

    /**
     * Puts a loaded native ad into adContainer for the selected item. An error result hides the
     * container. A missing or failed preview state for the selected position returns and leaves
     * the container as it is. After the ad is shown, the reload timer starts with the loader's
     * current load count.
     */
    private void displayNativeAd(NativeAdResult result) {

        Log.d("KeyboardCarousel", "displayNative");

        if (result.isError()) {
            Log.d("KeyboardCarousel", "displayNative - error. Skipping.");

            adContainer.setVisibility(View.INVISIBLE);
            return;
        }

        // skip if the preview wasn't loaded or failed to load
        ResourceLoadedState state = (ResourceLoadedState) loadStates.get(selectedPosition);
        if (state == null || state == ResourceLoadedState.Error) {
            return;
        }

        // A successful result is expected to be the AdMob unified type, because the cast requires
        // it.
        NativeAdResultAdmobUnified adResult = (NativeAdResultAdmobUnified) result;
        NativeAd ad = adResult.nativeAd;

        View adView = fullWidthAd ?
                admobPresenterWithBody.createView(ad, adLayoutRes, true) :
                admobPresenter.createView(ad, adLayoutRes, true);
        // Removing the old views first keeps exactly one ad in the container as the selection
        // changes.
        adContainer.removeAllViews();
        adContainer.addView(adView);
        adContainer.setVisibility(View.VISIBLE);

        // ad Reload timer
        scheduleAdReload(MainAdsLoader.getInstance(this).getNativeLoader().getLoadCount());
    }

    private static void logNativeAdError(Throwable error) {
        Log.e("KeyboardCarousel", "getNativeAdStream", error);
    }

    private static void logDrawPermissionError(Throwable error) {
        Log.e("KeyboardCarousel", "askForDrawPermissionIfNeeded", error);
    }

    /**
     * The granted value is ignored: any emission from the watcher restarts the activity.
     */
    private void onDrawPermissionChecked(Boolean granted) {
        restartActivity();
    }

    private static void onDrawPermissionComplete() {

    }

    /**
     * Any error from the call screen request ends the screen: the user sees a toast, the loader is
     * hidden and the activity finishes.
     */
    private void onCallScreensLoadFailed(Throwable throwable) {
        Toast.makeText(this, "Please enable your internet connection to continue", Toast.LENGTH_LONG).show();
        loadingContainer.setVisibility(View.GONE);
        finish();
        throwable.printStackTrace();
    }

    /**
     * Applies the theme if its files for the selected short name are already on disk. Otherwise it
     * opens the download sheet with that theme's short name, resources and preview. Nothing
     * happens before a call screen is selected.
     */
    private View.OnClickListener downloadClickListener = view -> {

        if (selectedCallScreen == null) return;

        if (AppDiskManager.callerThemeExists(this, selectedCallScreen.getShortname())) {
            applyCallScreen();
        } else {

            DownloadCallerThemeBSD.newInstance(
                            selectedCallScreen.getShortname(),
                            selectedCallScreen.getResources(),
                            selectedCallScreen.getPreview()
                    )
                    .show(getSupportFragmentManager(), "DownloadCallerThemeBSD");
        }
    };

    private View.OnClickListener backClickListener = view -> {
        onBackPressed();
    };

    /**
     * Bus event carrying a package name. The button label is refreshed only when
     * Utility.toShortName of that package equals the selected call screen's short name, so a
     * finished download can turn Download into Apply.
     */
    @Subscribe
    public void onDownloadEvent(DialogDissmisedEvent event) {

        if (event == null || StringUtils.isEmpty(event.packageName)) return;

        if (selectedCallScreen == null) {
            return;
        }

        // updateDownloadButton
        if (Utility.toShortName(event.packageName).equals(selectedCallScreen.getShortname())) {
            updateDownloadButton();
        }
    }

    /**
     * The label reflects disk state at the moment of the call: Apply when the theme's files exist,
     * Download otherwise.
     */
    private void updateDownloadButton() {
        if (selectedCallScreen != null) {
            if (AppDiskManager.callerThemeExists(this, selectedCallScreen.getShortname())) {
                downloadButton.setText(R.string.apply);
            } else {
                downloadButton.setText(R.string.download);
            }
        }
    }

    /**
     * A repeated callback for the same position is ignored. A position past the loaded list is
     * recorded but skipped, which covers callbacks that come before the list arrives.
     */
    private DiscreteScrollView.OnItemChangedListener onItemChangedListener = (holder, position) -> {
        if (selectedPosition == position) return;
        selectedPosition = position;

        if (position < callScreens.size()) {
            selectedCallScreen = callScreens.get(position);
            updateDownloadButton();
            updateNativeAd();

            Bundle params = new Bundle();
            params.putString("cs", selectedCallScreen.getShortname());
            analytics.logEvent("Carousel_Item_Selected", params);
        }
    };

    /**
     * Requests a native ad for the selected position only when its preview has reported Loaded; no
     * report yet, or Error, hides the container. Nothing happens before the view model exists, and
     * ads stay hidden when hideAdsIfNeeded returns true.
     */
    private void updateNativeAd() {

        if (videoViewModel == null) return;

        if (hideAdsIfNeeded()) return;

        // if didn't attempted to load video or there was an error, hide the layout
        ResourceLoadedState state = (ResourceLoadedState) loadStates.get(selectedPosition);

        if (state == null) {
            adContainer.setVisibility(View.INVISIBLE);
            return;
        } else if (state == ResourceLoadedState.Error) {
            adContainer.setVisibility(View.INVISIBLE);
            return;
        }

        if (nativeAdDisposable != null && !nativeAdDisposable.isDisposed()) {
            nativeAdDisposable.dispose();
        }

        // AutoDispose with no explicit event ends the subscription at the lifecycle event matching
        // the current state. For example, a subscription made while resumed is disposed at
        // onPause.
        nativeAdDisposable = videoViewModel.getNativeAd(true)
                .observeOn(AndroidSchedulers.mainThread())
                .as(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(this)))
                .subscribe(
                        this::displayNativeAd,
                        CallscreensCarouselActivity::logNativeAdError
                );
    }

    private void loadCallScreens() {

        // The loader stays visible until onCallScreensLoaded or onCallScreensLoadFailed hides it.
        loadingContainer.setVisibility(View.VISIBLE);

        // Runs on the Schedulers.io() scheduler and delivers on the main thread. It is added to
        // disposables, which onDestroy clears.
        disposables.add(
                WThemeApi.getApi().getCallScreens("", 0)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(
                                this::onCallScreensLoaded,
                                this::onCallScreensLoadFailed
                        )
        );
    }

    /**
     * Reads the overlay grant at subscription time and emits it as a single Boolean.
     */
    private ObservableSource<Boolean> drawPermissionSource() {
        return Observable.just(PermissionHelper.canDrawOverlays(this));
    }

    /**
     * Sets the live data to TRUE and starts the overlay watcher before leaving for Settings, so
     * the watcher is already running when the user grants the permission. Request code 9797 goes
     * to startActivityForResult, and onActivityResult only calls super. An exception from any of
     * these steps is logged, and the screen stays as it is.
     */
    private void openOverlaySettings() {
        try {
            getDrawPermissionLiveData().setValue(Boolean.TRUE);

            checkDrawPermission();

            Intent intent = new Intent(
                    Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:" + getPackageName())
            );

            startActivityForResult(intent, 9797);

            PermissionHelper.showOverlayPermissionHint(this);
        } catch (Exception e) {
            Log.e("KeyboardCarousel", "openDrawOverApps", e);
        }
    }

    /**
     * A null or empty list shows a toast, records a Crashlytics exception and finishes. The loader
     * is hidden in both cases, and only a non-empty list reaches the adapter.
     */
    private void onCallScreensLoaded(List callScreens) {

        if (callScreens == null || callScreens.isEmpty()) {
            Toast.makeText(this, "Error retrieving call screens", Toast.LENGTH_LONG).show();
            FirebaseCrashlytics.getInstance().recordException(new Throwable("CallscreensCarouselActivity: CallScreens list null or empty"));
            finish();
        }

        loadingContainer.setVisibility(View.GONE);

        if (callScreens == null || callScreens.isEmpty()) {
            return;
        }

        // The adapter copies the list into its own, so this field and the adapter hold separate
        // lists with the same items.
        this.callScreens = callScreens;
        adapter.setItems(this.callScreens);
    }

    /**
     * Wires the views, view models and ad presenters, and attaches the adapter and listeners
     * before loadCallScreens. That call's result arrives later on the main thread through
     * adapter.setItems.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_videocarousel_callscreens);

        // The toolbar becomes the support action bar and is configured, then hidden at once. The
        // layout's own back button handles navigation.
        setupToolbar();
        hideActionBar();

        callerThemesViewModel = new ViewModelProvider(this).get(CallerThemesViewModel.class);
        videoViewModel = new ViewModelProvider(this).get(VideoCarouselViewModel.class);
        admobPresenter = new AdmobNativePresenter(this);
        admobPresenterWithBody = new AdmobNativePresenterWithBody(this);
        kohii = Kohii.get(this);
        analytics = FirebaseAnalytics.getInstance(this);

        carousel = findViewById(R.id.carousel);
        adapter = new CallscreensCarouselAdapter(
                this,
                R.layout.item_videocarousel_callscreen,
                kohii,
                this
        );

        carousel.setOrientation(DSVOrientation.HORIZONTAL);
        // Two items on each side stay laid out off screen. The transformer scales items from 0.9
        // up to 1.0 around their centre as they move toward the middle.
        carousel.setOffscreenItems(2);
        carousel.setOverScrollEnabled(true);
        carousel.setItemTransformer(new ScaleTransformer.Builder()
                .setMaxScale(1.0f)
                .setMinScale(0.9f)
                .setPivotX(Pivot.X.CENTER)
                .setPivotY(Pivot.Y.CENTER)
                .build()
        );
        carousel.setAdapter(adapter);
        carousel.addOnItemChangedListener(onItemChangedListener);

        adContainer = findViewById(R.id.wallpaper_native_ad_container);

        downloadButton = findViewById(R.id.downloadTv);
        downloadButton.setOnClickListener(downloadClickListener);

        loadingContainer = findViewById(R.id.loadingContainer);
        toolbar = findViewById(R.id.toolbar);
        title = findViewById(R.id.title);

        backButton = findViewById(R.id.back);

        /**
         * CONFIGURABLE ADS UI SECTION
         * START
         */
        // ad style
        switch (AdConfigHelper.getNativeAdStyle()) {

            case ROUNDED_CORNERS:
                // 20 dp of side padding insets the rounded ad from the screen edges.
                int padding = (int) ResolutionUtils.dpToPx(this, 20);
                adContainer.setPadding(padding, 0, padding, 0);
                adLayoutRes = R.layout.admob_native_carousel_rounded_corners_ad_label_no_bg;
                break;

            case FULL_WIDTH:
                fullWidthAd = true;
                adContainer.setPadding(0, 0, 0, 0);
                adLayoutRes = R.layout.admob_native_carousel_full_width_ad_label_no_bg;
                break;

            default:
                break;
        }

        // ad cta theme
        switch (AdConfigHelper.getCtaColor()) {

            // Each CTA option sets the text and background colours of the download button; other
            // values keep the layout's colours.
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
        /**
         * CONFIGURABLE ADS UI SECTION
         * END
         */

        loadCallScreens();

        // Registers this activity with Kohii and adds the carousel as a bucket. It then applies
        // muted volume, mute true at level 0, with global scope, so every preview plays silently.
        Manager manager = kohii.register(this).addBucket(carousel);
        kohii.applyVolumeInfo(new VolumeInfo(true, 0f), manager, Scope.GLOBAL);

        backButton.setOnClickListener(backClickListener);

        // Logged on each onCreate, so a recreated activity logs another Show_Screen event.
        Bundle params = new Bundle();
        params.putString("Screen", "set_wallpaper_carousel");
        analytics.logEvent("Show_Screen", params);

    }

    /**
     * Returns early when no action bar is available. actionBar then stays null, and hideActionBar
     * does nothing.
     */
    private void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.activity_simple_toolbar);
        setSupportActionBar(toolbar);
        actionBar = getSupportActionBar();
        if (actionBar == null) return;
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setTitle(getString(R.string.nav_callscreens));
    }

    private void hideActionBar() {
        if (actionBar == null) return;
        actionBar.hide();
    }

    /**
     * Returns true only when ad clicks are over the limit and the view model's config has loaded.
     * Any exception counts as false, so ads keep showing. When true, it clears and hides the
     * container; onResume also calls it each time.
     */
    private boolean hideAdsIfNeeded() {
        boolean hideAds = false;
        try {
            //check if user needs to see ads
            hideAds = ThemeSettings.isAdClicksOverLimit(this) && videoViewModel.isConfigLoaded();
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (hideAds) {
            if (adContainer != null) {
                adContainer.removeAllViews();
                adContainer.setVisibility(View.INVISIBLE);
            }
        }
        return hideAds;
    }

    /**
     * Checks the grants needed at this SDK level: overlay always, PermissionHelper.hasPermissions
     * from Android 12, and notifications from Android 13. If any is missing, it asks only for the
     * first missing one, in the order notifications, phone state, overlay, and returns; the result
     * handlers continue the chain. Example on Android 13 with nothing granted: notifications are
     * requested, then onRequestPermissionsResult asks for phone state, then it marks the overlay
     * request for onResume.
     */
    private void applyCallScreen() {

        boolean callScreenPermissionsGranted = PermissionHelper.canDrawOverlays(this);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            callScreenPermissionsGranted = callScreenPermissionsGranted && PermissionHelper.hasPermissions(this);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            callScreenPermissionsGranted = callScreenPermissionsGranted && ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED;
        }

        if (!callScreenPermissionsGranted) {

            int sdkInt = Build.VERSION.SDK_INT;

            if (sdkInt >= Build.VERSION_CODES.TIRAMISU && ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {

                requestNotificationPermission();

            } else if (sdkInt >= Build.VERSION_CODES.S && !PermissionHelper.hasPermissions(this)) {

                requestPhoneStatePermission();

            } else if (!PermissionHelper.canDrawOverlays(this)) {

                openOverlaySettings();
            }

            return;
        }

        // Stores the enabled flag and the selected short name before the listener starts. The
        // adapter reads that short name to place the active badge, which is why
        // notifyDataSetChanged follows.
        CallerSettings.setCallScreenEnabled(this, true);
        CallerSettings.setCallScreenShortname(this, selectedCallScreen.getShortname());

        PhoneCallService.startPhoneListener(this);

        showPostApplyDialogOnce();

        adapter.notifyDataSetChanged();
    }

    /**
     * SessionStats.callScreenDialogsShown is a static counter. The dialog therefore shows only
     * while the counter is below 1, not once for each activity instance.
     */
    private void showPostApplyDialogOnce() {

        if (SessionStats.callScreenDialogsShown < 1) {
            SessionStats.callScreenDialogsShown++;
            Utility.showPostApplyDialog(this, getSupportFragmentManager());
        }
    }

    /**
     * CLEAR_TOP with SINGLE_TOP reuses an existing instance of this activity in its task and drops
     * anything above it, instead of stacking a new copy.
     */
    private void restartActivity() {
        Intent i = new Intent(this, CallscreensCarouselActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(i);
    }

    /**
     * Ad reload countdown. Each ad display replaces it, and onDestroy cancels it.
     */
    private CountDownTimer adTimer;

    /**
     * Replaces any pending timer. After the configured delay the loader reloads only if the
     * impression count reached the threshold. onDestroy cancels a pending timer.
     */
    private void scheduleAdReload(int adsShown) {

        // The delay from ad config is in milliseconds. Ticks come every 100 ms and do nothing;
        // only onFinish acts.
        long delay = AdConfigHelper.getNativeRefreshDelay();

        if (adTimer != null) adTimer.cancel();

        adTimer = new CountDownTimer(delay, 100) {
            @Override
            public void onTick(long millisUntilFinished) {

            }

            @Override
            public void onFinish() {
                // adsShown is the count captured when the ad was displayed, not when the timer
                // ends. Example: with a threshold of 2, an ad shown at load count 1 triggers no
                // reload, and one shown at count 2 does.
                if (adsShown >= AdConfigHelper.getMinNativeLoadCount()) {
                    MainAdsLoader.getInstance(CallscreensCarouselActivity.this).getNativeLoader().reload();
                }
            }
        }.start();
    }

    /**
     * Retries applyCallScreen. When all grants are present, that call reads selectedCallScreen's
     * short name, so it needs a selection.
     */
    @Subscribe
    public void onApplyCallscreenEvent(OnApplyCallscreen event) {
        applyCallScreen();
    }


    /**
     * Maps an adapter position to its latest ResourceLoadedState. A position with no entry has not
     * finished loading its preview image.
     */
    private HashMap loadStates = new HashMap();

    @Override
    public void onResourceLoaded(int position, ResourceLoadedState state) {
        loadStates.put(position, state);

        if (selectedPosition == position) {
            updateNativeAd();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Registered on every resume and unregistered in onPause. Events arrive only while this
        // activity is registered.
        GlobalEventBus.register(this);

        // update ads - may need to hide them
        hideAdsIfNeeded();

        // Consumed here, so the overlay Settings screen opens after the permission dialog has
        // closed and this activity is in front again.
        if (pendingOverlayRequest) {
            pendingOverlayRequest = false;
            openOverlaySettings();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        GlobalEventBus.unregister(this);
    }

    @Override
    protected void onDestroy() {
        // AutoDispose disposes nativeAdDisposable and the overlay watcher, so only the API
        // subscription and the timer are handled here.
        super.onDestroy();
        disposables.clear();
        if (adTimer != null) adTimer.cancel();
    }

    /**
     * The request code is not checked. Each result re-reads the current grants and advances the
     * chain: notifications, then phone state on Android 12 and later, then overlay. Overlay
     * settings are not opened here; the request is flagged for onResume, and on Android 12 and
     * later the phone listener is restarted first. Example on Android 12: phone state granted and
     * overlay missing, so the listener restarts and pendingOverlayRequest is set.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        boolean notificationGranted = true;
        int sdkInt = Build.VERSION.SDK_INT;

        // Below Android 13, notifications count as granted.
        if (sdkInt >= Build.VERSION_CODES.TIRAMISU) {
            notificationGranted = sdkInt < Build.VERSION_CODES.TIRAMISU || ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED;
        }

        boolean phoneStateGranted = PermissionHelper.hasPermissions(this);
        boolean overlayGranted = PermissionHelper.canDrawOverlays(this);

        if (notificationGranted) {

            if (sdkInt >= Build.VERSION_CODES.S) {

                if (!phoneStateGranted) {

                    requestPhoneStatePermission();

                } else if (!overlayGranted) {

                    PhoneCallService.restartPhoneListener(this);
                    pendingOverlayRequest = true;
                }

            } else if (!overlayGranted) {

                pendingOverlayRequest = true;
            }

        } else {

            // Notifications are asked for again; once the rationale flag has been saved,
            // requestNotificationPermission shows the custom dialog.
            requestNotificationPermission();
        }
    }
}
