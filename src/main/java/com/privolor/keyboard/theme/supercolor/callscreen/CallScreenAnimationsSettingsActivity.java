/*
 * Shows the call-screen animation settings: a looping preview video, or a static thumbnail when
 * offline, two switches for the call screen and the after-call screen, a native ad, and a promo
 * button. onCreate builds the video, binds views, wires the switches and then gets the view model.
 * The video's first rendered frame hides the placeholders and starts ad loading. The enable switch
 * depends on the overlay permission, and on Android S and later also on PermissionHelper's runtime
 * permissions. refreshSwitchStates recomputes that row on bind, on resume and after permission
 * results, while a LiveData flag records a trip to overlay settings so the call screen can be
 * switched on once permission appears.
 */
package com.privolor.keyboard.theme.supercolor.callscreen;

import android.content.Intent;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;

import com.google.android.gms.ads.nativead.NativeAd;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.uber.autodispose.AutoDispose;
import com.uber.autodispose.ObservableSubscribeProxy;
import com.uber.autodispose.android.lifecycle.AndroidLifecycleScopeProvider;
import com.privolor.keyboard.data.ConfigResponse;
import com.privolor.keyboard.data.PromotedAppConfig;
import com.privolor.keyboard.theme.supercolor.R;
import com.privolor.keyboard.theme.supercolor.ads.AdConfigHelper;
import com.privolor.keyboard.theme.supercolor.ads.AdmobNativePresenter;
import com.privolor.keyboard.theme.supercolor.ads.AdsHelper;
import com.privolor.keyboard.theme.supercolor.ads.MainAdsLoader;
import com.privolor.keyboard.theme.supercolor.ads.NativeAdResult;
import com.privolor.keyboard.theme.supercolor.ads.NativeAdResultAdmobUnified;
import com.privolor.keyboard.theme.supercolor.helper.stats.SessionStats;
import com.privolor.keyboard.theme.supercolor.settings.ThemeSettings;
import com.privolor.keyboard.theme.supercolor.splittest.Split10;
import com.privolor.keyboard.theme.utils.Constants;
import com.privolor.keyboard.theme.supercolor.Main;
import com.privolor.keyboard.theme.utils.ResolutionUtils;
import com.privolor.keyboard.theme.utils.Utility;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

@SuppressWarnings("ConstantConditions")
public class CallScreenAnimationsSettingsActivity extends AppCompatActivity {

    private FirebaseAnalytics analytics;
    private VideoView videoView;
    private View loadingView;
    private View hideBlackView;
    private ImageView thumbView;
    private String videoUrl;
    /**
     * Native-ad subscription made in loadAdOrVideo; disposed in onPause.
     */
    private Disposable subscription;
    private Observer<NativeAdResult> resultObserver = this::displayNative;
    private SwitchCompat enableSwitch;
    private SwitchCompat afterCallSwitch;
    private CSASettingsViewModel viewModel;
    /**
     * Overlay permission, ANDed with the runtime permissions on Android S and later; recomputed in
     * setUpEnableSwitch and again on every toggle before it is read.
     */
    private boolean permissionsGranted;
    private ViewGroup admobContainer;
    private TextView switchToActivateText;
    private TextView enableText;
    private ViewGroup enableParent, afterCallParent;
    private Split10 split;
    /**
     * Only one countdown runs at a time: the timer is cancelled before a new one starts and in
     * onPause.
     */
    private CountDownTimer adTimer;
    private MediaPlayer.OnPreparedListener preparedListener = this::onVideoPrepared;
    /**
     * Created lazily with false by getDrawPermissionLiveData. True means overlay settings were
     * opened, so refreshSwitchStates should enable the call screen once the overlay permission
     * shows up.
     */
    private MutableLiveData drawPermissionLiveData;
    /**
     * Set when runtime permissions are granted on Android S and later but the overlay permission
     * is still missing; onResume consumes it once and opens overlay settings.
     */
    private boolean pendingOverlayResume = false;

    private final View.OnClickListener overlayRowClickListener = this::onOverlayRowClick;

    /**
     * Looping keeps the preview repeating. The info listener is attached here because this player
     * reports the first rendered frame, which drives hiding the placeholders and loading the ad.
     */
    private void onVideoPrepared(MediaPlayer mediaPlayer) {
        Log.d("CSAnimationsSettings", "onPrepared");
        mediaPlayer.setLooping(true);
        mediaPlayer.setOnInfoListener(this::onVideoInfo);
    }

    /**
     * Used on the enable row once permissions are present: tapping the row only turns the switch
     * on, and the switch's own listener does the rest.
     */
    private final View.OnClickListener permissionClickListener = this::checkEnableSwitch;

    /**
     * The deferred source re-reads canDrawOverlays for each subscription. Results arrive on the
     * main thread and are disposed at ON_DESTROY. Every emitted value, granted or not, restarts
     * this activity through onDrawPermissionChecked.
     */
    private void checkDrawPermission(){
        ((ObservableSubscribeProxy<Boolean>) PermissionHelper.waitForOverlayPermission(Observable.defer(this::createPermissionCheck))
                .observeOn(AndroidSchedulers.mainThread())
                .as(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(this, Lifecycle.Event.ON_DESTROY))))
                .subscribe(this::onDrawPermissionChecked, CallScreenAnimationsSettingsActivity::logPermissionError, CallScreenAnimationsSettingsActivity::onPermissionComplete);
    }

    private void checkEnableSwitch(View v) {
        enableSwitch.setChecked(true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The split variant supplies the layout and later the ad behaviour, so it must be fetched
        // before setContentView.
        split = Split10.fetchVariant();
        setContentView(split.settingsLayout);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(getString(R.string.caller_themes_caller_animations));

        analytics = FirebaseAnalytics.getInstance(this);
        Bundle pageBundle = new Bundle();
        pageBundle.putString("Screen", "csa_settings");
        analytics.logEvent("Show_Screen", pageBundle);

        /* START video view*/
        RelativeLayout videoRL = findViewById(R.id.csa_paired_theme_video);
        // Offline, the video is never set up, so videoView stays null and the null checks in
        // onResume, onPause and the show/hide helpers skip it. loadAdOrVideo also never runs, so
        // no ad is requested.
        if (Utility.isNetworkAvailable(CallScreenAnimationsSettingsActivity.this)) {
            setUpVideoView(videoRL);
        } else {
            // show fallback thumb instead of video
            ImageView thumbView = videoRL.findViewById(R.id.imgCSAThumb);
            thumbView.setVisibility(View.VISIBLE);
            // remove background on RL
            RelativeLayout csaRL = (RelativeLayout) thumbView.getParent();
            csaRL.setBackgroundColor(Color.TRANSPARENT);
        }

        /* END video view*/

        bindViews();

        setUpEnableSwitch();

        setUpAfterCallSwitch();

        findViewById(R.id.buttonMoreCSA).setOnClickListener(this::onMoreClick);

        // Only read later, in loadAdOrVideo, after the video renders its first frame.
        viewModel = ViewModelProviders.of(this).get(CSASettingsViewModel.class);
        ThemeSettings.setCurrVisibleScreen(this, "cs");
        ThemeSettings.setCurrVisibleCarouselShortname(this, "");
    }

    /**
     * Saves the setting. When the switch is turned on the service is started; when it is turned
     * off the service is stopped only if the call screen is also disabled, because both features
     * rely on PhoneCallService.
     */
    private void onAfterCallToggled(CompoundButton buttonView, boolean isChecked) {
        CallerSettings.setAfterCallEnabled(this, isChecked);
        if (isChecked)
            PhoneCallService.startPhoneListener(this);
        else if (!CallerSettings.isCallScreenEnabled(this))
            PhoneCallService.disablePhoneListener(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private void setUpVideoView(View videoParent) {
        videoView = videoParent.findViewById(R.id.keyboardVV);
        hideBlackView = videoParent.findViewById(R.id.hide_black_video);

        thumbView = videoParent.findViewById(R.id.imgCSAThumb);

        loadingView = videoParent.findViewById(R.id.loadingVideoView);

        // Height is the rounded preview dimension and width is height / 1.778, rounded. Example:
        // 320 px gives 320 / 1.778 ≈ 179.98, rounded to 180, so the view is 180×320 and centred.
        // desiredVideoHeight is only logged.
        float videoPreviewHeight = getResources().getDimension(R.dimen.csa_video_preview_height);
        float desiredVideoHeight = videoPreviewHeight - ResolutionUtils.dpToPx(this, 10);
        float height = Math.round(videoPreviewHeight);
        float width = height / 1.778f;
        int widthRounded = Math.round(width);
        Log.d("CSAnimationsSettings", "setUpVideoView - desiredVideoHeight " + desiredVideoHeight + " computedWidth " + width + " width " + widthRounded + " height "+ height);
        RelativeLayout.LayoutParams videoLayoutParams = new RelativeLayout.LayoutParams(widthRounded, (int) height);
        videoLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);

        videoView.setLayoutParams(videoLayoutParams);

        Uri uri = resolveVideoUri();

        videoView.setVideoURI(uri);
        videoView.setZOrderOnTop(false);

        showVideo();

        videoView.setOnPreparedListener(preparedListener);
        videoView.setOnErrorListener(this::onVideoError);

        // The thumbnail stays hidden and the loading views stay visible until onVideoInfo sees the
        // first frame; onVideoError swaps back to the thumbnail instead.
        hideThumb();

        showVideoViews();
    }

    /**
     * Uses the default URL unless a stored config exists and has a paired call screen; the chosen
     * URL is also kept in the videoUrl field.
     */
    private Uri resolveVideoUri() {
        videoUrl = "https://media.example/api/sys-files/6262a21493b54_coloredlinesanimatedcaller.mp4";
        ConfigResponse response = ConfigResponse.load(this);

        if (response != null && response.hasPairedCSA()) {
            videoUrl = response.getPairedCallscreen().getVideoUrl();
        }

        Log.d("CSAnimationsSettings", videoUrl);

        return Uri.parse(videoUrl);
    }

    /**
     * Returning true marks the error as handled, so VideoView shows no error dialog of its own;
     * the preview falls back to the thumbnail.
     */
    private boolean onVideoError(MediaPlayer mediaPlayer, int what, int extra) {
        Log.d("CSAnimationsSettings", "what: " + what + " extra: " + extra);
        hideVideo();
        hideLoadingViews();
        showThumb();
        return true;
    }

    private boolean onVideoInfo(MediaPlayer mediaPlayer, int what, int extra) {
        Log.d("CSAnimationsSettings", "onInfo what " + what + " extra " + extra);
        // video started; hide the placeholder.
        if (MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START == what) {
            hideLoadingViews();
            hideThumb();
            loadAdOrVideo();
            return true;
        }

        return false;
    }

    /**
     * The split flags are checked in this order, so adsEnabled wins over adBottom, and adBottom
     * over hideCsaButton.
     */
    private void loadAdOrVideo() {
        if (split.adsEnabled) {
            subscription = viewModel.getNativeAdObservable().subscribe(this::displayNative, CallScreenAnimationsSettingsActivity::logNativeAdError);
        } else if (split.adBottom) {
            handleNoAdState();
        } else if (split.hideCsaButton) {
            handleAdFallback();
        }
    }

    /**
     * The switch is on only if the saved setting is enabled and the permissions are present. The
     * listener is attached after setChecked, so setting the initial state does not run
     * onEnableToggled.
     */
    private void setUpEnableSwitch() {
        permissionsGranted = PermissionHelper.canDrawOverlays(this);
        boolean phoneStateGranted = PermissionHelper.hasPermissions(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            permissionsGranted = permissionsGranted && phoneStateGranted;
        }
        if (CallerSettings.isCallScreenEnabled(this) && permissionsGranted)
            enableSwitch.setChecked(true);
        else enableSwitch.setChecked(false);

        enableSwitch.setOnCheckedChangeListener(this::onEnableToggled);
    }

    /**
     * Without permissions nothing is saved. Turning the switch on either requests runtime
     * permissions (S and later) and resets the switch, or opens overlay settings; turning it off
     * just returns. With permissions, the choice is saved, and enabling also runs the enable hooks
     * and the dialog tracking.
     */
    private void onEnableToggled(CompoundButton buttonView, boolean isChecked) {
        permissionsGranted = PermissionHelper.canDrawOverlays(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            boolean phoneStateGranted = PermissionHelper.hasPermissions(this);
            permissionsGranted = permissionsGranted && phoneStateGranted;
        }

        if (!permissionsGranted) {
            if (isChecked) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !PermissionHelper.hasPermissions(this)) {
                    requestPermissionsFromRow(buttonView);
                    // Re-enters this listener with isChecked false, which returns at the
                    // permission check without saving anything.
                    enableSwitch.setChecked(false);
                } else {
                    if (!PermissionHelper.canDrawOverlays(this)) {
                        openOverlaySettings();
                    }
                }
            }
            return;
        }

        CallerSettings.setCallScreenEnabled(this, isChecked);

        if (isChecked) {
            CallerSettings.onCallScreenEnabled(this);
            showPostApplyDialogOnce();
        }
    }

    private void requestPermissionsFromRow(View item) {
        PermissionHelper.requestPermissions(this, 1111);
    }

    /**
     * The shared SessionStats counter is incremented before showing, so the dialog appears only
     * while it is still below 1.
     */
    private void showPostApplyDialogOnce() {
        if (SessionStats.enabledDialogsShown < 1) {
            SessionStats.enabledDialogsShown++;
            Utility.showPostApplyDialog(this, getSupportFragmentManager());
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Switches are refreshed first. Then, on Android S and later with runtime permissions
        // granted but no overlay, the service is notified and overlay settings are deferred to
        // onResume.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Update switch states only after result is returned
        refreshSwitchStates();
        // Runtime permissions granted but overlay still missing: ask for overlay on resume
        boolean overlayGranted = PermissionHelper.canDrawOverlays(this);
        boolean phoneStateGranted = PermissionHelper.hasPermissions(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && phoneStateGranted && !overlayGranted) {
            PhoneCallService.restartPhoneListener(this);
            pendingOverlayResume = true;
        }
    }

    private void onOverlayRowClick(View v) {
        openOverlaySettings();
    }

    /**
     * The flag is set and the permission watcher subscribed before leaving, so that on return
     * refreshSwitchStates can auto-enable the call screen. Failures such as no activity handling
     * the intent are only logged.
     */
    private void openOverlaySettings() {
        try {
            getDrawPermissionLiveData().setValue(true);
            checkDrawPermission();
            Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:" + getPackageName()));
            startActivityForResult(intent, 9797);

            PermissionHelper.showOverlayPermissionHint(this);
        } catch (Exception e) {
            Log.e("CSAnimationsSettings", "openDrawOverApps", e);
        }
    }

    /**
     * Records where the promo came from in the default preferences and logs analytics. The
     * download dialog opens only when the live wallpaper app is not installed.
     */
    private void onMoreClick(View v) {
        PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext())
                .edit().putString("install_lw_location", "csa_settings").apply();

        Bundle bundle = new Bundle();
        bundle.putString("action", "Show");
        bundle.putString("label", "csa_settings");
        analytics.logEvent("install_wave_lw_dialog", bundle);

        showLiveWallpaperPromo();

        Log.d("CSAnimationsSettings", "more csa clicked");
    }

    private void setUpAfterCallSwitch() {
        afterCallSwitch.setChecked(CallerSettings.isAfterCallEnabled(this));
        afterCallSwitch.setOnCheckedChangeListener(this::onAfterCallToggled);
        afterCallParent.setOnClickListener(this::toggleAfterCallSwitch);
    }

    /**
     * Flipping the switch routes the change through onAfterCallToggled.
     */
    private void toggleAfterCallSwitch(View v) {
        afterCallSwitch.setChecked(!afterCallSwitch.isChecked());
    }

    private void showLiveWallpaperPromo() {
        boolean LWinstalled = Main.isPackageInstalled(this, Constants.LIVE_WALLPAPER_PACKAGE);
        if (!LWinstalled) {
            showDownloadDialog();
        }
    }

    /**
     * Uses the config's preview video and image when the stored config has a call-screen app,
     * otherwise both fallbacks. An IllegalStateException from showing the dialog, for example
     * after state is saved, is logged.
     */
    private void showDownloadDialog() {
        String videoUrl;
        String thumbUrl;
        String fallbackUrl = "https://media.example/api/sys-files/6262a8f769da6_downloadCSAapp_promo_image.jpeg";
        String fallbackVideo = "https://media.example/api/sys-files/6262a96650948_downloadCSAapp_promo_video.mp4";
        ConfigResponse response = ConfigResponse.load(this);

        if (response != null && response.getCallscreenApp() != null) {
            PromotedAppConfig config = response.getCallscreenApp();
            videoUrl = config.getPreviewVideo();
            thumbUrl = config.getPreview();
        } else {
            videoUrl = fallbackVideo;
            thumbUrl = fallbackUrl;
        }

        try {
            DownloadLiveWallpaperCSADialog dialog = DownloadLiveWallpaperCSADialog.newInstance(videoUrl, thumbUrl);
            dialog.show(getSupportFragmentManager(), "DownloadLWCSADialog");
        } catch (IllegalStateException e) {
            Log.e("CSAnimationsSettings", "showDownloadLiveWallpaperCSADialog", e);
        }
    }

    public void bindViews() {
        enableParent = findViewById(R.id.caller_themes_enable_parent);
        enableSwitch = findViewById(R.id.switchEnableCallScreen);
        afterCallSwitch = findViewById(R.id.caller_themes_after_call_switch);
        afterCallParent = findViewById(R.id.caller_themes_enable_after_call);
        // Hidden until showNativeAd fills it.
        admobContainer = findViewById(R.id.native_admob);
        admobContainer.setVisibility(View.GONE);
        switchToActivateText = findViewById(R.id.caller_themes_switch_to_activate_text);
        enableText = findViewById(R.id.enable);

        // Needs every view bound above.
        refreshSwitchStates();
    }

    private ObservableSource createPermissionCheck() {
        return Observable.just(PermissionHelper.canDrawOverlays(this));
    }

    private void onDrawPermissionChecked(Boolean hasPermission) {
        restartActivity();
    }

    private static void logPermissionError(Throwable throwable) {
        Log.e("CSAnimationsSettings", "askForDrawPermissionIfNeeded", throwable);
    }

    private static void onPermissionComplete() {

    }

    /**
     * With permissions, the row looks neutral and a tap turns the switch on. Without them, the row
     * is highlighted and a tap opens overlay settings. On Android S and later with runtime
     * permissions missing, a tap requests them instead and the method returns early, leaving the
     * switch untouched. Otherwise a pending overlay request that is now granted saves the setting
     * as enabled, and the switch then mirrors the saved setting and the overlay permission only.
     */
    private void refreshSwitchStates() {
        boolean drawOverGranted = PermissionHelper.canDrawOverlays(this);
        boolean phoneStateGranted = PermissionHelper.hasPermissions(this);
        boolean allGranted = drawOverGranted;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            allGranted = drawOverGranted && phoneStateGranted;
        }
        if (allGranted) {
            switchToActivateText.setVisibility(View.GONE);
            enableParent.setBackgroundColor(ContextCompat.getColor(this, R.color.transparent));
            enableText.setTextColor(ContextCompat.getColor(this, R.color.colorTextPrimary));
            enableParent.setOnClickListener(permissionClickListener);
        } else {
            switchToActivateText.setVisibility(View.VISIBLE);
            enableParent.setBackgroundResource(R.drawable.shape_rect_e5516f_rounded_top_4);
            enableParent.setOnClickListener(overlayRowClickListener);
            enableText.setTextColor(ContextCompat.getColor(this, R.color.white));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !phoneStateGranted) {
                // Replaces the overlay listener set just above.
                enableParent.setOnClickListener(view -> requestPermissionsFromRow(view));
                return;
            }
        }

        if (isDrawPermissionRequested() && drawOverGranted) {
            CallerSettings.setCallScreenEnabled(this, true);
            showPostApplyDialogOnce();
            // Reset so the auto-enable happens only once per trip to overlay settings.
            getDrawPermissionLiveData().setValue(false);
        }

        boolean enableSwitchOn = CallerSettings.isCallScreenEnabled(this) && drawOverGranted;
        enableSwitch.setChecked(enableSwitchOn);
    }

    private boolean isDrawPermissionRequested() {
        // The LiveData is untyped, so the value is cast; a null value counts as false.
        Boolean value = (Boolean)getDrawPermissionLiveData().getValue();
        return value == null ? false: value;
    }

    private MutableLiveData getDrawPermissionLiveData() {
        if (drawPermissionLiveData == null) {
            drawPermissionLiveData = new MutableLiveData<Boolean>();
            drawPermissionLiveData.setValue(false);
        }

        return drawPermissionLiveData;
    }

    /**
     * With CLEAR_TOP and SINGLE_TOP, an existing instance is brought to the front instead of a new
     * one being stacked, so returning here runs onResume and refreshes the switches.
     */
    private void restartActivity() {
        Intent intent = new Intent(this, CallScreenAnimationsSettingsActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
    }

    /**
     * The layout comes from the split variant, fetched again here. Any previous ad view is
     * replaced, and the countdown uses the impression count read at display time.
     */
    private void showNativeAd(NativeAd nativeAd) {
        AdmobNativePresenter presenter = new AdmobNativePresenter(this);
        int layoutId = Split10.fetchVariant().csaLayout;
        View view = presenter.createView(nativeAd, layoutId);
        admobContainer.removeAllViews();

        admobContainer.addView(view);
        admobContainer.setVisibility(View.VISIBLE);

        AdsHelper.setupCallToAction(view.findViewById(R.id.call_to_action));
        MainAdsLoader wrapper = MainAdsLoader.getInstance(this);
        int impressionCount = wrapper.getNativeLoader().getLoadCount();
        startAdCountdown(impressionCount);
    }

    /**
     * Error results are skipped. Only AdMob unified results are shown; any other kind is passed to
     * handleUnsupported.
     */
    private void displayNative(NativeAdResult result) {
        Log.d("CSAnimationsSettings","displayNative");
        if (result.isError()) {
            Log.d("CSAnimationsSettings","displayNative - error. Skipping.");
            return;
        }

        if(result.isAdmobUnified()){
            NativeAdResultAdmobUnified admobResult = (NativeAdResultAdmobUnified) result;
            NativeAd nativeAd = admobResult.nativeAd;
            showNativeAd(nativeAd);
        }
        else
            result.handleUnsupported();
    }

    private void hideThumb() {
        if (thumbView != null)
            thumbView.setVisibility(View.GONE);
    }

    private void hideVideo() {
        if (videoView == null)
            return;

        videoView.setVisibility(View.GONE);
    }

    private void showVideoViews() {
        if (loadingView != null)
            loadingView.setVisibility(View.VISIBLE);

        if (hideBlackView != null)
            hideBlackView.setVisibility(View.VISIBLE);
    }

    private void showThumb() {
        if (thumbView != null)
            thumbView.setVisibility(View.VISIBLE);
    }

    private void hideLoadingViews() {
        if (loadingView != null)
            loadingView.setVisibility(View.GONE);
        if (hideBlackView != null)
            hideBlackView.setVisibility(View.GONE);
    }

    private static void logNativeAdError(Throwable throwable) {
        Log.e("CSAnimationsSettings", "getCSANativeAd", throwable);
    }

    private void showVideo() {
        if (videoView == null)
            return;
        videoView.setVisibility(View.VISIBLE);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }


    /**
     * Cancelling the timer here keeps onFinish from calling showAd after the screen is left.
     */
    @Override
    protected void onPause() {
        if (subscription != null)
            subscription.dispose();

        if (videoView != null)
            videoView.pause();

        if (adTimer != null)
            adTimer.cancel();
        super.onPause();
    }

    /**
     * After countdownMillis, ticking every 100 ms with no tick work, the full ad is shown only if
     * the captured count reaches the limit. For example, count 3 with limit 3 shows it, and count
     * 2 with limit 3 does not.
     */
    private void startAdCountdown(int impressionCount) {
        long countdownMillis = AdConfigHelper.getCountdownMillis();

        if (adTimer != null)
            adTimer.cancel();

        adTimer = new CountDownTimer(countdownMillis, 100) {
            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {
                int impressionLimit = AdConfigHelper.getImpressionLimit();
                if (impressionCount >= impressionLimit) {
                    MainAdsLoader wrapper = MainAdsLoader.getInstance(CallScreenAnimationsSettingsActivity.this);
                    wrapper.getInterstitialLoader().show(CallScreenAnimationsSettingsActivity.this);
                }

            }

        }.start();
    }

    private void handleNoAdState() {
    }

    private void handleAdFallback() {

    }

    /**
     * Permissions may have been granted elsewhere, for example in overlay settings, so the
     * switches are refreshed before the video resumes.
     */
    @Override
    public void onResume() {
        super.onResume();
        Log.d("CSAnimationsSettings", "onResume");

        // Update switch states as user may have granted permissions elsewhere.
        refreshSwitchStates();

        if (videoView != null) {
            showVideo();
            if (!videoView.isPlaying())
                videoView.start();
        }

        // Cleared before opening settings so this happens once per flag.
        if (pendingOverlayResume) {
            pendingOverlayResume = false;
            openOverlaySettings();
        }
    }

}
