/*
 * Runs the app's home activity from cold start to the home screen, and handles the home buttons,
 * the back key and the intents that reopen it. Startup is a chain of steps: initConsent settles
 * user consent, startConsentedServices starts remote config, mobile ads and startApp, and
 * startApp's worker thread waits for ads before onStartupFinished does one of four things. It
 * shows a fullscreen ad, asks for the overlay permission, handles a reward intent, or calls
 * setupMainScreen. When startup leaves through one of the first three, interstitialReturned is
 * set, and onResume finishes the home setup when the user comes back. Flags such as
 * remoteConfigReady, mobileAdsReady and splashLoadingDone are shared between these callbacks and
 * gate ad preloading and display. Button clicks go through MainViewModel, which sends UserAction
 * values back to onUserAction to open the chosen screen.
 */
package com.privolor.keyboard.theme.supercolor;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Property;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.NotificationCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;
import androidx.viewpager2.widget.ViewPager2;

import com.airbnb.lottie.LottieAnimationView;
import com.daasuu.ei.Ease;
import com.daasuu.ei.EasingInterpolator;
import com.facebook.applinks.AppLinkData;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.tasks.Task;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.google.android.play.core.splitinstall.SplitInstallManager;
import com.google.android.play.core.splitinstall.SplitInstallManagerFactory;
import com.google.android.play.core.splitinstall.SplitInstallSessionState;
import com.google.android.play.core.splitinstall.SplitInstallStateUpdatedListener;
import com.google.android.play.core.splitinstall.model.SplitInstallSessionStatus;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.perf.FirebasePerformance;
import com.google.firebase.perf.metrics.Trace;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.google.gson.Gson;
import com.jakewharton.rxbinding2.view.RxView;
import com.mbridge.msdk.out.MBridgeSDKFactory;
import com.singular.sdk.Singular;
import com.squareup.otto.Subscribe;
import com.uber.autodispose.AutoDispose;
import com.uber.autodispose.ObservableSubscribeProxy;
import com.uber.autodispose.android.lifecycle.AndroidLifecycleScopeProvider;
import com.privolor.keyboard.data.ConfigManager;
import com.privolor.keyboard.data.ConfigResponse;
import com.privolor.keyboard.data.GeoLocationResponse;
import com.privolor.keyboard.data.WallpapersListRequest;
import com.privolor.keyboard.http.GeolocationApi;
import com.privolor.keyboard.http.WThemeApi;
import com.privolor.keyboard.theme.GlobalEventBus;
import com.privolor.keyboard.theme.TimeCooldownUtil;
import com.privolor.keyboard.theme.receiver.DailyReceiver;
import com.privolor.keyboard.theme.supercolor.ads.AdConfigHelper;
import com.privolor.keyboard.theme.supercolor.ads.AdmobNativePresenter;
import com.privolor.keyboard.theme.supercolor.ads.MainAdsLoader;
import com.privolor.keyboard.theme.supercolor.ads.NativeAdResult;
import com.privolor.keyboard.theme.supercolor.ads.NativeAdResultAdmobUnified;
import com.privolor.keyboard.theme.supercolor.ads.NativeFullscreenAd;
import com.privolor.keyboard.theme.supercolor.ads.OnboardingConfigHelper;
import com.privolor.keyboard.theme.supercolor.ads.SplitNativeFullscreenStartAndFill;
import com.privolor.keyboard.theme.supercolor.callscreen.CallScreenDownloadHelper;
import com.privolor.keyboard.theme.supercolor.callscreen.CallerSettings;
import com.privolor.keyboard.theme.supercolor.callscreen.CallscreensCarouselActivity;
import com.privolor.keyboard.theme.supercolor.callscreen.PermissionHelper;
import com.privolor.keyboard.theme.supercolor.customization.CustomizationActivity;
import com.privolor.keyboard.theme.supercolor.customization.ForgotApplyKeyboardBSD;
import com.privolor.keyboard.theme.supercolor.help.HelpActivity;
import com.privolor.keyboard.theme.supercolor.helper.AppContentHelper;
import com.privolor.keyboard.theme.supercolor.helper.AppLinkHolder;
import com.privolor.keyboard.theme.supercolor.helper.FirebaseEventsHelper;
import com.privolor.keyboard.theme.supercolor.helper.ThemeUtils;
import com.privolor.keyboard.theme.supercolor.helper.stats.SessionStats;
import com.privolor.keyboard.theme.supercolor.introviewpager.IntroViewPagerAdapter;
import com.privolor.keyboard.theme.supercolor.language.LanguageActivity;
import com.privolor.keyboard.theme.supercolor.lottie.LottieButtonHelper;
import com.privolor.keyboard.theme.supercolor.morethemes.MoreThemesActivity;
import com.privolor.keyboard.theme.supercolor.premiumapp.PremiumAppDetailBSD;
import com.privolor.keyboard.theme.supercolor.reward.RewardsViewModel;
import com.privolor.keyboard.theme.supercolor.settings.AppSettings;
import com.privolor.keyboard.theme.supercolor.settings.SettingsActivity;
import com.privolor.keyboard.theme.supercolor.settings.ThemeSettings;
import com.privolor.keyboard.theme.supercolor.splittest.Split01FsAd;
import com.privolor.keyboard.theme.supercolor.splittest.Split02Chests;
import com.privolor.keyboard.theme.supercolor.splittest.Split08;
import com.privolor.keyboard.theme.supercolor.splittest.Split10;
import com.privolor.keyboard.theme.supercolor.splittest.Split36Onboarding;
import com.privolor.keyboard.theme.supercolor.splittest.SplitHome;
import com.privolor.keyboard.theme.supercolor.splittest.SplitPopupExit;
import com.privolor.keyboard.theme.supercolor.splittest.SplitPremiumAppScreen;
import com.privolor.keyboard.theme.supercolor.splittest.SplitWTA;
import com.privolor.keyboard.theme.supercolor.test.MainControlPanel;
import com.privolor.keyboard.theme.supercolor.wallpaper.ForgotApplyWallpaperBSD;
import com.privolor.keyboard.theme.supercolor.wallpaper.WallpaperActivity;
import com.privolor.keyboard.theme.supercolor.wavenotifications.WaveNotificationDialog;
import com.privolor.keyboard.theme.supercolor.wavenotifications.WaveNotificationsHelper;
import com.privolor.keyboard.theme.supercolor.wavenotifications.local.LocalNotificationsHelper;
import com.privolor.keyboard.theme.supercolor.wavenotifications.model.WaveNotification;
import com.privolor.keyboard.theme.ui.view.LoadingDialog;
import com.privolor.keyboard.theme.utils.Constants;
import com.privolor.keyboard.theme.utils.FirebaseHelper;
import com.privolor.keyboard.theme.utils.Funnies;
import com.privolor.keyboard.theme.utils.GDPRHelper;
import com.privolor.keyboard.theme.utils.StringUtils;
import com.privolor.keyboard.theme.utils.Utility;
import com.privolor.keyboard.theme.utils.Utils;
import com.privolor.livewallpaper.WallpaperPlaybackManager;
import com.privolor.livewallpaper.data.AppAttrib;
import com.privolor.livewallpaper.data.InstalledAppRepository;
import com.privolor.livewallpaper.reward.RewardSettings;
import com.privolor.livewallpaper.util.AppState;
import com.yariksoffice.lingver.Lingver;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.BehaviorSubject;
import io.reactivex.subjects.PublishSubject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;
import java.util.Queue;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class Main extends AppCompatActivity {

    /**
     * Filled in onCreate from the installed package's versionCode. It stays empty if the package
     * lookup throws NameNotFoundException.
     */
    public static String appVersionCode = "";
    /**
     * Each onCreate replaces this with a new empty ConcurrentLinkedQueue, so anything an earlier
     * instance queued here is dropped.
     */
    public static Queue eventQueue;
    /**
     * Holds the label of the last home action handled, such as "set_keyboard" or "more_themes". It
     * is set just before the matching analytics event is sent.
     */
    public static String lastButtonAction = "";
    /**
     * Can be null. trackEvent then returns at once and sends nothing, so callers need no null
     * check.
     */
    public static Tracker analyticsTracker;
    public String setWallpaperLabel;
    /**
     * Taken from the "referrerfbad" query parameter of a deep link. When it is not empty it is
     * stored URL-encoded as UTF-8.
     */
    public String referrerFbAd;
    /**
     * Set to true in setupMainScreen when the cached ConfigResponse is not empty and reports a
     * live wallpaper. Nothing in this class sets it back to false.
     */
    public boolean hasLiveWallpaper = false;
    /**
     * Moves work from the startup thread, the rating timer and observers onto the UI thread, where
     * view changes must happen.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Wall-clock time when the splash wait begins. wait_ads_success_time_seconds is measured from
     * here.
     */
    long startTime;
    /**
     * Stays -1 if the ads never counted as ready during the splash wait. The worker thread then
     * logs wait_ads_timeout instead of a duration.
     */
    long lastAdShownTime = -1L;
    /**
     * Makes startApp run once per activity instance, even though several consent paths can call
     * it.
     */
    boolean startAppRunning = false;
    /**
     * Seconds spent in the splash wait loop, counted in 0.5 steps. It is pushed up to the timeout
     * value to end the loop early.
     */
    private float loadingProgress = 0.0F;
    private Toolbar toolbar;
    private MainViewModel mainViewModel;
    private View loadingOverlay;
    private View staticLoadingLayout;
    private LoadingDialog loadingDialog;
    private FirebaseEventsHelper firebaseEventsHelper;
    private GDPRHelper gdprHelper;
    private ConsentInformation consentInfo;
    /**
     * True once the consent info update has answered, whether it succeeded or failed. While true,
     * onConsentTimeout and onGdprLocationResolved do not start the app.
     */
    private boolean consentFlowDone;
    /**
     * True once a path has shown the splash and started the services without waiting for the
     * consent form. The consent callbacks then skip loading the form.
     */
    private boolean splashDismissed = false;
    private View slot3AdLogo;
    private FirebaseAnalytics firebaseAnalytics;
    private TextView moreThemesButton;
    private TextView bestThemeText;
    private TextView debugSplitVariantText;
    private View bestThemeParent;
    private ViewGroup animatedCallScreen;
    private View nativeMaxHeight;
    private ViewGroup nativeAdButton;
    private ViewGroup nativeBottom;
    private ViewPager2 onboardingPager;
    private TabLayout tabLayout;
    private TextView onboardingNextText;
    private View onboardingSlidesContainer;
    private IntroViewPagerAdapter introViewPagerAdapter;
    private TextView onboardingTitle;
    private TextView setKeyboardButton;
    private RewardsViewModel rewardsViewModel;
    private View rewardGroup;
    private View rewardBadge;
    private TextView setWallpaperButton;
    private TextView csaSettingsText;
    private Button btnCsa;
    private View dailyRewardButton;
    private View moreThemesParent;
    private View callscreensButton;
    private TextView setBestLiveWallpaperButton;
    private TextView setKeyboardThemeButton;
    /**
     * Set when startup finishes while the activity is paused. onResume then retries the startup
     * fullscreen ad or interstitial.
     */
    private boolean pendingFullscreenAd;
    /**
     * Set when LanguageActivity (request code 107) returns. onResume then counts onboarding as
     * shown and may display the native ad.
     */
    private boolean languageChanged;
    private ImageView mainIcon;
    /**
     * Subscription to the latest native ad request made in displayAd. It is disposed only in the
     * branch where the ad-click limit hides the slot.
     */
    private Disposable nativeAdDisposable;
    /**
     * displayAd and the native and onboarding preloads need both this flag and mobileAdsReady to
     * be true. Each ready callback checks the other flag, so whichever finishes second starts the
     * preloads.
     */
    private boolean remoteConfigReady;
    private boolean mobileAdsReady;
    Trace mobileAdsTrace;
    /**
     * Collects the network, geolocation and user-id subscriptions. onDestroy clears them so their
     * callbacks stop touching views after the activity is gone.
     */
    private CompositeDisposable disposables = new CompositeDisposable();
    /**
     * getAndSet(true) lets the native preload run at most once per instance, even if both ready
     * callbacks reach it.
     */
    private final AtomicBoolean nativeAdPreloadStarted = new AtomicBoolean(false);
    private final AtomicBoolean onboardingAdPreloadStarted = new AtomicBoolean(false);

    private boolean splashAnimRepeated;
    private PublishSubject deepLinkSubject;
    private BehaviorSubject configSubject;
    /**
     * True when the activity is recreated from saved state. The splash wait then treats the ads as
     * ready at once.
     */
    private boolean restoredFromState;
    private long remoteConfigStartTime;

    private LottieAnimationView splashAnim;
    private LottieAnimationView splashProgress;

    private TextView splashProgressText;
    /**
     * Stays zero until the progress animation starts. onSplashProgressUpdate ignores frames before
     * that.
     */
    private long progressStartTime;
    private long progressElapsed;
    /**
     * Once true, the percentage text follows the animation's own progress value instead of the
     * 8-second time ramp.
     */
    private boolean progressFinished;
    private TextView splashProgressFunny;
    private long lastFunnyTextTime;
    /**
     * Time of the last click that isDoubleClick accepted. Rejected clicks do not move it.
     */
    private long lastClickTime;
    private long loadingStartTime;
    private long appStartTime;
    private long loadingEndTime;
    private ImageView dailyRewardHighlight;
    private AnimatorSet hintAnimator;
    private CountDownTimer adTimer;
    /**
     * Marks that startup handed control to another screen: an ad, the permission settings or the
     * reward flow. onResume uses it to finish the home screen on return, and onStart uses it to
     * hide the loading views.
     */
    private boolean interstitialReturned;
    /**
     * Set by processRewardPopupIntent. The next call to openWallpapers or openBestLiveWallpapers
     * adds the reward extra once and clears the flag.
     */
    private boolean rewardPending;
    private TimeCooldownUtil oneDayCooldown;
    /**
     * Counts taps on the main icon toward opening the control panel. It is not tied to time, so
     * taps spread over the whole session add up.
     */
    private int homeClickCount;
    private SplitInstallManager splitInstallManager;
    private NativeFullscreenAd startupFullscreenAd;
    private CallScreenDownloadHelper callScreenDownloadHelper;
    /**
     * Set by startApp just before the home screen can appear. While it is false,
     * displayNativeResult and onBackPressed do nothing.
     */
    private boolean splashLoadingDone;
    /**
     * Last page reported by the onboarding pager. refreshLocalizedStrings rewrites the onboarding
     * texts only when this is page 0.
     */
    private int onboardingPage = 0;

    /**
     * Set to true as soon as a non-empty native result arrives. After that, displayAd no longer
     * logs which source served the ad, and onStart calls displayAd even while onboarding is
     * showing.
     */
    private boolean nativeAdUnavailable;
    /**
     * Set when a wallpaper request (code 1234 or 4321) returns RESULT_OK. onResume then shows a
     * success toast once and clears the flag.
     */
    private boolean wallpaperSetSuccess;
    // Request code for the permission to display over other apps
    private static final int OVERLAY_PERMISSION_REQ_CODE = 9797;

    /**
     * Runs its task on the Timer's own background thread. onCreate schedules ratingTask 10 minutes
     * ahead, and onDestroy cancels the timer.
     */
    Timer ratingTimer = new Timer();
    TimerTask ratingTask = new TimerTask() {
        @Override
        public void run() {
            showRatingNotification();
        }
    };

    View.OnClickListener downloadKeyboardClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            openWaveKeyboardInStore(Main.this);
        }
    };

    /**
     * Shared by all home buttons when Lottie buttons are off. onHomeButtonClick tells the buttons
     * apart by view id.
     */
    private final View.OnClickListener buttonClickListener = this::onHomeButtonClick;

    /**
     * A null value counts as not loading. The visibility change is posted to the main handler, so
     * it takes effect on a later pass of the message loop.
     */
    private final Observer<Boolean> loadingObserver = new Observer<Boolean>() {
        @Override
        public void onChanged(Boolean isLoading) {
            int visibility = (isLoading == null ? Boolean.FALSE : isLoading).booleanValue() ? View.VISIBLE : View.GONE;
            LinearLayout layout = findViewById(R.id.loadingOverlay);
            mainHandler.post(() -> layout.setVisibility(visibility));
        }
    };

    private final Observer<MainViewModel.UserAction> userActionObserver = this::onUserAction;

    /**
     * Attached both to the animated call screen view and to btnCsa in onCreate, so either view
     * opens the call screen carousel.
     */
    private final View.OnClickListener csaClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            trackEvent("button_click", "csa_settings", ThemeUtils.getKeyboardDisplayName());
            Bundle bundle = new Bundle();
            bundle.putString("label", "csa_settings");
            getFirebaseAnalytics(Main.this).logEvent("buttonClick", bundle);
            openCallscreens();
        }
    };

    /**
     * Lottie buttons call these listeners when their click animation has finished, so the action
     * starts only after the animation.
     */
    private final LottieButtonHelper.OnClickAnimationFinishListener setKeyboardAnimationListener = () -> onSetKeyboardClicked();
    private final LottieButtonHelper.OnClickAnimationFinishListener setWallpaperAnimationListener = this::onSetWallpaperClicked;
    private final LottieButtonHelper.OnClickAnimationFinishListener moreThemesAnimationListener = () -> onMoreThemesClicked();
    private final LottieButtonHelper.OnClickAnimationFinishListener bestThemeAnimationListener = () -> onBestThemeClicked();
    private final LottieButtonHelper.OnClickAnimationStartListener animationStartListener = new MainButtonAnimationStartListener(this);

    /**
     * Logs only. It reports install progress for the modules requested through
     * mainViewModel.installDynamicModules.
     */
    private final SplitInstallStateUpdatedListener splitInstallStateListener = Main::onModuleInstallStateUpdate;

    /**
     * Returns true when the intent carries a server notification payload or a local notification
     * action. After processDeepLink or processRewardPopupIntent clears the intent with
     * setIntent(null), this returns false.
     */
    private boolean hasNotificationExtra() {
        Intent intent = getIntent();
        if (intent == null) {
            return false;
        }
        return intent.hasExtra("extra_notification_data") || intent.hasExtra("extra_local_notification_action");
    }

    /**
     * Runs when the consent info update succeeds. The flag is set first, so the 5 s timeout and
     * the geolocation path can no longer start the app.
     */
    private void onConsentInfoUpdated() {
        consentFlowDone = true;
        // 3 is ConsentStatus.OBTAINED and 1 is NOT_REQUIRED.
        if (consentInfo.getConsentStatus() == 3 || consentInfo.getConsentStatus() == 1) {
            GDPRHelper.setConsentObtained(this, true);
        }

        // The privacy-options state is stored through GDPRHelper whatever the consent status
        // turned out to be.
        boolean privacyOptionsRequired =
                consentInfo.getPrivacyOptionsRequirementStatus() == ConsentInformation.PrivacyOptionsRequirementStatus.REQUIRED;
        GDPRHelper.setPrivacyOptionsRequired(this, privacyOptionsRequired);

        // If another path has already started the app, the consent form is not loaded here.
        if (!splashDismissed) {
            loadConsentForm();
        }
    }

    /**
     * CLEAR_TOP together with SINGLE_TOP reuses a Main instance already in the task and delivers
     * the intent to its onNewIntent, rather than stacking a second copy.
     */
    private void restartMain() {
        Intent intent = new Intent(this, Main.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
    }

    private boolean hasRewardExtra() {
        Intent intent = getIntent();
        if (intent == null) {
            return false;
        }
        return intent.hasExtra("extra_reward_action");
    }

    /**
     * The error is logged as "code: message". Loading the form afterwards still leads to
     * onConsentFormDismissed, so startup continues even when the update fails.
     */
    private void onConsentInfoUpdateFailed(FormError e) {
        Log.w("Main", String.format("%s: %s", e.getErrorCode(), e.getMessage()));
        if (!splashDismissed) {
            // As after an update, the 5 s timeout must not start the app a second time.
            consentFlowDone = true;
            loadConsentForm();
        }
    }

    /**
     * Stores the split-test variant as the custom_split_var user property. Any exception is logged
     * and reported, so a failure here cannot interrupt onRemoteConfigReady.
     */
    private void sendFirebaseSplitVariant(String variant) {
        try {
            getFirebaseAnalytics(this).setUserProperty("custom_split_var", variant);
        } catch (Exception e) {
            Log.e("Main", "sendFirebaseSplitVariant", e);
            FirebaseHelper.logException(e);
        }
    }

    /**
     * Uses getPackageInfo only to test existence: NameNotFoundException means the package is not
     * installed. Other exceptions are not caught here.
     */
    public static boolean isPackageInstalled(Context context, String packageName) {
        boolean installed;
        try {
            PackageManager packageManager = context.getPackageManager();
            installed = true;
            packageManager.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
        } catch (PackageManager.NameNotFoundException e) {
            installed = false;
        }
        return installed;
    }

    /**
     * Posted by initConsent to run 5 s later. It starts the app only if the consent update never
     * answered and no other path has already started it.
     */
    private void onConsentTimeout() {
        if (!consentFlowDone && !splashDismissed) {
            splashDismissed = true;
            hideStaticLoading();
            startSplashAnimations();
            startConsentedServices();
        }
    }

    /**
     * Logs a click event carrying the case label and the stored main feature. Failures are logged
     * and reported instead of thrown.
     */
    private void sendFirebaseEvent(String eventName, String caseOption) {
        try {
            Bundle bundle = new Bundle();
            bundle.putString("action", "click");
            bundle.putString("case", caseOption);
            bundle.putString("type", ThemeSettings.getMainFeature(getApplicationContext()));
            getFirebaseAnalytics(getApplicationContext()).logEvent(eventName, bundle);
        } catch (Exception e) {
            Log.e("Main", "sendFirebaseEvent", e);
            FirebaseHelper.logException(e);
        }
    }

    /**
     * Rejects a click that comes less than 2 s after the last accepted one. Example: clicks at 0
     * ms, 1500 ms and 2500 ms. The second gives 1500 < 2000 and is rejected. The third gives 2500
     * − 0 = 2500, is accepted and becomes the new reference. A gap of exactly 2000 ms is accepted.
     */
    private boolean isDoubleClick() {
        long currentTime = System.currentTimeMillis();
        long elapsed = currentTime - lastClickTime;
        if (TimeUnit.SECONDS.toMillis(2L) > elapsed) {
            return true;
        }
        lastClickTime = currentTime;
        return false;
    }

    private void setFunnyText(int resourceId) {
        splashProgressFunny.setText(resourceId);
    }

    private void sendTestDeeplinkEvent() {
        try {
            getFirebaseAnalytics(this).logEvent("test_deeplink", new Bundle());
        } catch (Exception e) {
            Log.e("Main", "sendTestDeeplinkFirebaseEvent", e);
            FirebaseHelper.logException(e);
        }
    }

    public static boolean isWaveKeyboardInstalled(Context context) {
        return isPackageInstalled(context, Constants.WAVE_KEYBOARD_PACKAGE)
                || isPackageInstalled(context, Constants.WAVE_KEYBOARD_ALT_PACKAGE);
    }

    /**
     * The caller has already clamped the value to 0–100.
     */
    private void setProgressPercent(int progress) {
        splashProgressText.setText(progress + "%");
    }

    /**
     * Reads the user id on an IO thread and compares it on the main thread. It is called from
     * onRemoteConfigReady, once dev_team_user_ids can be read from the fetched config.
     */
    private void checkCrashlyticsDevUser() {
        disposables.add(Observable.fromCallable(Utils::getUserId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Main::checkDevTeamUser, Main::printError));
    }

    /**
     * Launches the keyboard app (main package, or the alternate one) for the given intent type.
     * For "local" it also passes this theme's package name and a random rid from 0 to 999. Any
     * failure, including having no launch intent, is logged and nothing opens.
     */
    public static void jumpWaveKeyboard(Context context, String intentType) {
        try {
            Intent intent = getWaveKeyboardLaunchIntent(context);
            intent.putExtra("intent_type", intentType);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            if (intentType.equals("local")) {
                intent.putExtra("theme_name", ThemeUtils.getKeyboardPackageName());
                intent.putExtra("rid", String.valueOf(new Random().nextInt(1000)));
            }
            context.startActivity(intent);
        } catch (Exception e) {
            FirebaseHelper.logException(e);
            Log.e("Main", "jumpWaveKeyboard", e);
        }
    }

    /**
     * Shows the home native ad. Both readiness flags must be set first; calls made before then
     * simply return.
     */
    private void displayAd() {
        if (!remoteConfigReady) {
            Log.d("Main", "displayAd cancelled; remote config setup not complete");
            return;
        }
        if (!mobileAdsReady) {
            Log.d("Main", "displayAd cancelled; mobile ads setup not complete");
            return;
        }

        // When the ad-click limit is reached and a native is pending, any running request is
        // disposed and the slot is emptied and made invisible. It stays invisible rather than
        // gone, so the layout does not shift.
        if (ThemeSettings.isAdClicksOverLimit(this) && mainViewModel.isNativePending()) {
            if (nativeAdDisposable != null) {
                nativeAdDisposable.dispose();
            }
            if (nativeAdButton != null) {
                nativeAdButton.removeAllViews();
                nativeAdButton.setVisibility(View.INVISIBLE);
            }
            return;
        }

        // Analytics only. It records whether the ad will come from the buffer, from the backup
        // loader, or from neither. This stops once nativeAdUnavailable is true.
        if (!nativeAdUnavailable) {
            boolean firstSession = SessionStats.isFirstSession(this);
            if (mainViewModel.isNativePending()) {
                FirebaseAnalytics.getInstance(this).logEvent(firstSession ? "firsts_home_display_native_from_buffer" : "others_home_display_native_from_buffer", new Bundle());
                SessionStats.logFirstSessionEvent(this, "firstsess_native_from_buffer");
            } else if (mainViewModel.getBufferedNativeLoader().isLoaded()) {
                FirebaseAnalytics.getInstance(this).logEvent(firstSession ? "firsts_home_display_native_from_backup" : "others_home_display_native_from_backup", new Bundle());
                SessionStats.logFirstSessionEvent(this, "firstsess_native_from_backup");
            } else {
                FirebaseAnalytics.getInstance(this).logEvent(firstSession ? "firsts_home_display_ad_error_none_avail" : "others_home_display_ad_error_none_avail", new Bundle());
                SessionStats.logFirstSessionEvent(this, "firstsess_error_no_ad_avail");
            }
        }

        // Chooses the ad source. The buffered loader is used without marking it displayed when it
        // is loaded and the fullscreen ad is missing or expired. It is used and marked displayed
        // when a native is pending and the buffered result is still valid. Otherwise the AdMob
        // stream is used. Example: buffered loaded, fullscreen loaded and not expired, native
        // pending, buffer valid gives the second case.
        boolean bufferedNativeEnabled = OnboardingConfigHelper.isBufferedNativeEnabled();
        boolean useBufferedNative = false;
        boolean markDisplayed = true;
        boolean bufferedNativeLoaded = bufferedNativeEnabled && mainViewModel.getBufferedNativeLoader().isLoaded();

        if (bufferedNativeLoaded && !mainViewModel.isFullscreenLoaded()
                || bufferedNativeLoaded && mainViewModel.isFullscreenExpired()) {
            useBufferedNative = true;
            markDisplayed = false;
        } else if (mainViewModel.isNativePending() && mainViewModel.isBufferedNativeValid() && bufferedNativeLoaded) {
            useBufferedNative = true;
        } else {
            markDisplayed = false;
        }

        // Only the first buffered result is taken. markNativeResultUsed runs on it before display,
        // so the buffer is either marked displayed or emptied.
        if (useBufferedNative) {
            final boolean finalMarkDisplayed = markDisplayed;
            nativeAdDisposable = mainViewModel.getBufferedNativeLoader().getResults().firstElement()
                    .map(result -> markNativeResultUsed(finalMarkDisplayed, result)).toObservable()
                    .subscribe(result -> onBufferedNativeResult(result),
                            e -> logBufferedNativeError(e));
        } else {
            // Results from this stream go through onAdmobNativeResult, which also starts the
            // refresh countdown.
            nativeAdDisposable = mainViewModel.getAdmobNativeStream()
                    .subscribe(result -> onAdmobNativeResult(result),
                            e -> logNativeAdError(e));
        }
    }

    /**
     * Writes the wallpaper_thumb drawable as a quality-100 JPEG named after the keyboard, then
     * offers it through an ACTION_ATTACH_DATA chooser. The file is shared via the FileProvider
     * authority "<package>.provider" with read permission granted. If the write fails, it is
     * logged and the chooser still opens.
     */
    public static void shareWallpaperThumb(Context context) {

        File file = new File(context.getExternalFilesDir(null), ThemeUtils.getKeyboardDisplayName() + ".jpg");
        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.wallpaper_thumb);

        try {
            OutputStream stream = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
            stream.flush();
            stream.close();
        } catch (IOException e) {
            Log.w("ExternalStorage", "Error writing " + file, e);
        }

        Uri externalUri = FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".provider", file);
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_ATTACH_DATA);
        intent.setDataAndType(externalUri, "image/jpeg");
        intent.putExtra("mimeType", "image/jpeg");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        Intent intentChooser = Intent.createChooser(intent, "Select service");
        intentChooser.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intentChooser);
    }

    /**
     * Opens the live wallpaper app on the given screen. For "detail" it adds the wallpaper short
     * name and a random rid. When that app has no launch intent, the failure is caught and logged
     * and nothing opens.
     */
    public static void jumpWaveLW(Context context, String appScreen, String shortName) {
        try {
            Intent launchIntentForPackage = context.getPackageManager().getLaunchIntentForPackage(Constants.LIVE_WALLPAPER_PACKAGE);
            launchIntentForPackage.putExtra("appScreen", appScreen);
            launchIntentForPackage.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            if (appScreen.equals("detail")) {
                launchIntentForPackage.putExtra("shortName", shortName);
                launchIntentForPackage.putExtra("rid", String.valueOf(new Random().nextInt(1000)));
            }
            context.startActivity(launchIntentForPackage);
        } catch (Exception e) {
            Log.e("Main", "jumpWAVELW", e);
        }
    }

    /**
     * The messaging platform shows a form only when one is required. onConsentFormDismissed runs
     * either way, so startup always continues from there.
     */
    private void loadConsentForm() {
        UserMessagingPlatform.loadAndShowConsentFormIfRequired(this, this::onConsentFormDismissed);
    }

    /**
     * initAds runs once. Later calls return early once the view model reports it is initialized.
     */
    private void startAdsLoaderIfNeeded() {
        if (mainViewModel.isInitialized()) {
            return;
        }
        mainViewModel.initAds();
    }

    private static void requestDrawPermission(Context context) {
        PermissionHelper.showOverlayPermissionHint(context);
    }

    /**
     * At most once per instance, and only when the buffered native feature is enabled in the
     * onboarding config.
     */
    private void preloadOnboardingAd() {
        if (onboardingAdPreloadStarted.getAndSet(true)) {
            return;
        }
        if (OnboardingConfigHelper.isBufferedNativeEnabled()) {
            mainViewModel.loadOnboardingAd();
        }
    }

    /**
     * startApp does not wait for MobileAds.initialize. Its own splash loop polls the view model
     * for ad readiness.
     */
    private void initMobileAdsAndStart() {
        initMobileAds();
        initCrashlyticsAndGdpr();
        startApp();
    }

    /**
     * Used inside Observable.defer, so each subscription reads the permission state at that
     * moment.
     */
    private ObservableSource checkDrawPermission() {
        return Observable.just(Boolean.valueOf(PermissionHelper.canDrawOverlays(this)));
    }

    /**
     * At most once per instance. Both onRemoteConfigReady and onMobileAdsInitialized call this,
     * after checking the other's flag.
     */
    private void preloadNativeAd() {
        if (nativeAdPreloadStarted.getAndSet(true)) {
            return;
        }
        mainViewModel.getNativeLoader().load();
    }

    private void onMainScreenExtras() {
    }

    /**
     * Whatever the permission result, Main is brought back to the front through restartMain.
     */
    private void onDrawPermissionResult(Boolean allowed) {
        restartMain();
    }

    private void onCompactBottomNative() {
    }

    private void onCreateExtras() {
    }

    private static void logDrawPermissionError(Throwable e) {
        Log.e("Main", "askForDrawPermissionIfNeeded", e);
    }

    private void onFullBottomNative() {
    }

    private void bindSplashViews() {
        splashAnim = findViewById(R.id.main_splash_anim);
        splashProgress = findViewById(R.id.main_splash_progress);
        splashProgressFunny = findViewById(R.id.main_splash_progress_funny);
        splashProgressText = findViewById(R.id.main_splash_progress_text);
    }

    private static void onDrawPermissionComplete() {
    }

    /**
     * Skipped when the app was opened from a notification, with the skip extra, or with a pending
     * reward popup. Before remote config is ready the ad is always loaded. After that it is loaded
     * only if the config enables the startup ad.
     */
    private void preloadStartupAd() {
        if (!hasNotificationExtra() && !hasSkipStartupAdExtra() && (!hasRewardExtra() || isRewardPopupDisabled())) {
            if (remoteConfigReady) {
                if (OnboardingConfigHelper.isStartupAdEnabled()) {
                    mainViewModel.loadStartupAd();
                }
            } else {
                mainViewModel.loadStartupAd();
            }
        }
    }

    /**
     * On the first session, records the install version code and the split name as user properties
     * before fetching.
     */
    private void initRemoteConfig() {
        if (SessionStats.isFirstSession(this)) {
            FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(this);
            analytics.setUserProperty("install_version_code", String.valueOf(786));
            analytics.setUserProperty("custom_split_name", "rc_split36");
        }
        // Fetched values are reused for 60 minutes (3600 s). Until a fetch activates, the XML
        // defaults are used.
        long fetchIntervalSeconds = TimeUnit.MINUTES.toSeconds(60L);
        FirebaseRemoteConfig config = FirebaseRemoteConfig.getInstance();
        config.setConfigSettingsAsync(new FirebaseRemoteConfigSettings.Builder().setMinimumFetchIntervalInSeconds(fetchIntervalSeconds).build());
        config.setDefaultsAsync(R.xml.remote_config_defaults);
        remoteConfigStartTime = System.currentTimeMillis();
        String traceName = SessionStats.isFirstSession(getApplication()) ? "f_remote_config" : "remote_config";
        Trace trace = FirebasePerformance.getInstance().newTrace(traceName);
        trace.start();
        // onRemoteConfigFetched runs on completion whether the fetch succeeded or failed, so
        // remote config always ends up marked ready.
        config.fetchAndActivate().addOnCompleteListener(task -> onRemoteConfigFetched(trace, task));
    }

    private void setSplashProgressFull() {
        splashProgress.setProgress(1.0F);
    }

    private void logLoadingProfile() {
        Log.d("Main", "logProfiling - elapsedLoading " + (loadingEndTime - loadingStartTime) / 1000.0F + " s");
    }

    /**
     * Does nothing unless GDPR applies. When the IAB TCF data says GDPR applies and the purpose
     * string has more than 6 characters, data sharing is limited unless both position 0 and
     * position 6 are '1' (purposes 1 and 7). Example: "1111111" gives no limit, and "1000001"
     * gives a limit. The length check keeps charAt(6) in range. In every other case sharing is not
     * limited.
     */
    private void updateSingularDataSharing() {
        if (!GDPRHelper.isGdprApplicable(this)) {
            return;
        }
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        String purposeConsents = prefs.getString("IABTCF_PurposeConsents", "");
        int gdprApplies = prefs.getInt("IABTCF_gdprApplies", -1);
        if (gdprApplies == 1 && purposeConsents.length() > 6) {
            boolean storeConsent = String.valueOf(purposeConsents.charAt(0)).equals("1");
            boolean personalizedAdsConsent = String.valueOf(purposeConsents.charAt(6)).equals("1");
            Singular.limitDataSharing(!(storeConsent && personalizedAdsConsent));
        } else {
            Singular.limitDataSharing(false);
        }
    }

    /**
     * Like the other handle…Response methods: a non-empty list is cached, and true is returned
     * only if the fetch was user-triggered. Background preloads therefore always return false, and
     * their completion handlers only dismiss the dialog.
     */
    private Boolean handleBestLiveWallpapersResponse(boolean onlyOnSuccess, List list) {
        boolean shouldProceed = list != null && list.size() > 0;
        if (shouldProceed) {
            AppContentHelper.get().setBestLiveWallpapers(this, list);
        }
        return shouldProceed && onlyOnSuccess;
    }

    private void openCallscreensCarousel() {
        startActivity(new Intent(this, CallscreensCarouselActivity.class));
    }

    /**
     * Analytics collection is enabled only once, tracked by a stored flag. Crashlytics collection
     * is enabled on every start.
     */
    private void initCrashlyticsAndGdpr() {
        if (!GDPRHelper.isAnalyticsInitialized(this)) {
            FirebaseAnalytics.getInstance(this).setAnalyticsCollectionEnabled(true);
            GDPRHelper.setAnalyticsInitialized(this);
        }
        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true);
    }

    /**
     * True means the user asked and the list is now cached, so the click handler runs again and
     * finds the list this time.
     */
    private void onBestLiveWallpapersLoaded(Boolean result) {
        loadingDialog.dismiss();
        if (result) {
            onSetBestLiveWallpaperClicked();
        }
    }

    /**
     * With no cached keyboards it fetches with a loading dialog, and onKeyboardsLoaded calls this
     * method again after the list is stored. With a cached list it clears any queued action before
     * asking the view model for the detail screen.
     */
    private void onSetKeyboardClicked() {
        if (!Utility.isNetworkAvailable(this)) {
            Toast.makeText(this, "Please enable your internet connection to continue", Toast.LENGTH_LONG).show();
            return;
        }

        List userKeyboardTheme = AppContentHelper.get().getKeyboards(this);
        if (userKeyboardTheme == null || userKeyboardTheme.isEmpty()) {
            fetchKeyboards(true);
            return;
        }

        mainViewModel.clearNextAction();
        lastButtonAction = "set_keyboard";
        trackEvent("button_click", "set_keyboard", ThemeUtils.getKeyboardDisplayName());

        Bundle bundle = new Bundle();
        bundle.putString("label", "set_keyboard");
        FirebaseAnalytics analytics = getFirebaseAnalytics(this);
        analytics.logEvent("buttonClick", bundle);

        mainViewModel.onKeyboardDetailClick();
    }

    /**
     * Must run before showLoadingOverlay and the consent flow, because those read views found
     * here. The drawer icon is throttled with throttleFirst, so taps within 1 s of an accepted one
     * are ignored.
     */
    private void bindHomeViews() {
        findViewById(R.id.main_testing_cp).setVisibility(View.GONE);
        debugSplitVariantText = findViewById(R.id.main_debug_split_variant);
        debugSplitVariantText.setVisibility(View.GONE);
        toolbar = findViewById(R.id.toolbar);
        loadingOverlay = findViewById(R.id.main_loading_overlay);
        staticLoadingLayout = findViewById(R.id.layout_static_loading);
        setKeyboardButton = findViewById(R.id.set_keyboard);
        setWallpaperButton = findViewById(R.id.set_wallpaper);
        setBestLiveWallpaperButton = findViewById(R.id.set_best_live_wallpaper);
        setKeyboardThemeButton = findViewById(R.id.set_keyboard_theme);
        moreThemesButton = findViewById(R.id.more_themes);
        moreThemesParent = findViewById(R.id.more_themes_parent);
        csaSettingsText = findViewById(R.id.btn_csa_settings);
        callscreensButton = findViewById(R.id.main_btn_callscreens);
        dailyRewardButton = findViewById(R.id.main_btn_daily_reward);
        bestThemeParent = findViewById(R.id.best_theme_parent);
        bestThemeText = findViewById(R.id.best_theme_text);
        slot3AdLogo = findViewById(R.id.main_slot3_ad_logo);
        mainIcon = findViewById(R.id.main_icon);
        dailyRewardHighlight = findViewById(R.id.main_btn_daily_reward_highlight);
        nativeMaxHeight = findViewById(R.id.main_native_max_height);
        nativeAdButton = findViewById(R.id.main_native_ad_button);
        nativeBottom = findViewById(R.id.main_native_bottom);
        onboardingPager = findViewById(R.id.view_pager);
        tabLayout = findViewById(R.id.tabLayout);
        onboardingNextText = findViewById(R.id.onboardingNextTv);
        onboardingSlidesContainer = findViewById(R.id.onboardingSlidesContainer);
        onboardingTitle = findViewById(R.id.onboardingTitle);
        mainIcon.setOnClickListener(this::onIconClicked);
        RxView.clicks(findViewById(R.id.ic_drawer_menu))
                .throttleFirst(1000L, TimeUnit.MILLISECONDS).subscribe(o -> openDrawer(o));
        findViewById(R.id.main_native_ad).setBackgroundResource(R.color.white);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        }
        onboardingNextText.setOnClickListener(this::onNextOnboardingClick);
    }

    /**
     * The same shape as the other fetch failure handlers: dismiss the dialog, show a toast and
     * print the trace. The click is not retried.
     */
    private void onBestLiveWallpapersFailed(Throwable throwable) {
        loadingDialog.dismiss();
        Toast.makeText(this, "Fetching wallpapers failed", Toast.LENGTH_LONG).show();
        throwable.printStackTrace();
    }

    /**
     * Uses the store URL of the configured keyboard app if one is stored, otherwise the default
     * store URL. A percent-encoded referrer is appended in which %3D is '=', %26 is '&' and %252B
     * is an encoded '+', so the store receives it as a single parameter value.
     */
    public static void openWaveKeyboardInStore(Context context) {
        String storeUrl = Constants.WAVE_KEYBOARD_STORE_URL;
        String keyboardAppId = ThemeSettings.getKeyboardApp(context);
        openUrl(context,
                (StringUtils.isNotEmpty(keyboardAppId) ? Constants.PLAY_STORE_URL_PREFIX + keyboardAppId : storeUrl)
                        + "&referrer=utm_source%3D" + ThemeUtils.getKeyboardPackageName()
                        + "%26utm_medium%3Dkbt_dialog%26utm_term%3Ddownload%252Bwave%252Bkeyboard%26shortName%3D"
                        + ThemeUtils.getKeyboardDisplayName());
    }

    /**
     * Fetching is left to WaveNotificationsHelper.shouldFetch. When it says no, nothing is
     * requested.
     */
    private void maybeShowWaveNotifications() {
        if (WaveNotificationsHelper.shouldFetch(this)) {
            WaveNotificationsHelper waveNotificationsHelper = new WaveNotificationsHelper();
            waveNotificationsHelper.fetch(this);
        }
    }

    private Boolean handleMoreThemesResponse(boolean onlyOnSuccess, List list) {
        boolean shouldProceed = list != null && list.size() > 0;
        if (shouldProceed) {
            AppContentHelper.get().setMoreThemes(this, list);
        }
        return shouldProceed && onlyOnSuccess;
    }

    /**
     * Uses the paired wallpaper's short name, or an empty one if the config has none. If the live
     * wallpaper app is installed it opens its detail screen; otherwise it opens the store page,
     * but only when some activity can handle the URL.
     */
    public static void openBestLiveWallpaper(Context context) {
        ConfigResponse response = ConfigResponse.load(context);
        String shortname;
        if (response != null && !response.isEmpty() && response.hasPairedLW()) {
            shortname = response.getPairedWallpaper().shortname;
        } else {
            shortname = "";
        }
        if (isPackageInstalled(context, Constants.LIVE_WALLPAPER_PACKAGE)) {
            jumpWaveLW(context, "detail", shortname);
            return;
        }
        Uri uri = Uri.parse(Constants.WAVE_LW_STORE_URL + "&referrer=utm_source%3D" + ThemeUtils.getKeyboardPackageName()
                + "%26utm_medium%3Dkbt_setLWButton%26shortName%3D" + shortname);
        Intent intent = new Intent("android.intent.action.VIEW");
        intent.setData(uri);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (intent.resolveActivity(context.getPackageManager()) != null) {
            context.startActivity(intent);
        }
    }

    /**
     * The case label ("B", "1", "2", "8", "9") is passed on so the sheet can report which path
     * showed it.
     */
    private void showForgotApplyWallpaperSheet(ForgotApplyWallpaperBSD.NextScreen screen, String caseOption, boolean fromExit) {
        ForgotApplyWallpaperBSD.newInstance(ThemeSettings.getPairedLwShortname(this), screen, fromExit, caseOption)
                .show(getSupportFragmentManager(), "ForgotApplyWallpaperBSD");
    }

    private void onMoreThemesLoaded(Boolean result) {
        loadingDialog.dismiss();
        if (result) {
            onMoreThemesClicked();
        }
    }

    private void openDailyReward() {
        Utility.showGiftDialog(getSupportFragmentManager());
    }

    /**
     * show() can throw IllegalStateException after the activity has saved its state. That is
     * caught, so a late back press or notification does not crash.
     */
    private void showForgotApplyKeyboardSheet(ForgotApplyKeyboardBSD.NextScreen screen, String caseOption, boolean fromExit) {
        DialogFragment fragment = ForgotApplyKeyboardBSD.newInstance(screen, caseOption, fromExit);
        try {
            fragment.show(getSupportFragmentManager(), "ForgotApplyKeyboardBSD");
        } catch (IllegalStateException e) {
            FirebaseHelper.logException(e);
            Log.e("Main", "showApplyThemeReminder", e);
        }
    }

    private void onPremiumThemesFailed(Throwable throwable) {
        loadingDialog.dismiss();
        Toast.makeText(this, "Fetching premium themes failed", Toast.LENGTH_LONG).show();
        throwable.printStackTrace();
    }

    /**
     * Every seventh tap opens the control panel: taps 1–6 only count, and tap 7 resets the counter
     * and opens it.
     */
    private void countIconClicks() {
        // Seven taps on the icon open the control panel
        if (++homeClickCount >= 7) {
            homeClickCount = 0;
            openControlPanel();
        }
    }

    /**
     * Static so that other activities can use it. It shows the keyboard download sheet with an ad
     * label and records the dialog opening.
     */
    private static void showInstallWaveDialog(FragmentActivity activity, String themeName) {
        DialogFragment fragment = ForgotApplyKeyboardBSD.newInstanceWithAdLabel(ForgotApplyKeyboardBSD.NextScreen.KEYBOARD_DOWNLOAD, "",
                false, true, themeName);
        try {
            fragment.show(activity.getSupportFragmentManager(), "ForgotApplyKeyboardBSD");
        } catch (IllegalStateException e) {
            FirebaseHelper.logException(e);
            Log.e("Main", "applyTheme", e);
        }
        trackEvent("install_wave_dialog", "open", themeName);
    }

    /**
     * A non-empty list is cached even for background preloads, so later clicks can skip the
     * network.
     */
    private Boolean handleKeyboardsResponse(boolean onlyOnSuccess, List list) {
        boolean shouldProceed = list != null && list.size() > 0;
        if (shouldProceed) {
            AppContentHelper.get().setKeyboards(this, list);
        }
        return shouldProceed && onlyOnSuccess;
    }

    /**
     * With cached themes it opens them through the view model. Otherwise it fetches with a dialog,
     * and onMoreThemesLoaded comes back here once the list is stored.
     */
    private void onMoreThemesClicked() {
        if (!Utility.isNetworkAvailable(this)) {
            Toast.makeText(this, "Please enable your internet connection to continue", Toast.LENGTH_LONG).show();
            return;
        }
        List list = AppContentHelper.get().getMoreThemes(this);
        if (list != null && !list.isEmpty()) {
            lastButtonAction = "more_themes";
            trackEvent("button_click", "more_themes", ThemeUtils.getKeyboardDisplayName());
            Bundle bundle = new Bundle();
            bundle.putString("label", "more_themes");
            getFirebaseAnalytics(this).logEvent("buttonClick", bundle);
            mainViewModel.openMoreThemes();
            return;
        }
        fetchMoreThemes(true);
    }

    /**
     * Same as showInstallWaveDialog, but creates the sheet with the video variant and passes the
     * label and the option flag.
     */
    private static void showInstallWaveDialogForTheme(FragmentActivity activity, String themeName, String label, boolean option) {
        DialogFragment fragment = ForgotApplyKeyboardBSD.newInstanceWithVideo(ForgotApplyKeyboardBSD.NextScreen.KEYBOARD_DOWNLOAD, "",
                false, true, themeName, label, option);
        try {
            fragment.show(activity.getSupportFragmentManager(), "ForgotApplyKeyboardBSD");
        } catch (IllegalStateException e) {
            FirebaseHelper.logException(e);
            Log.e("Main", "applyTheme", e);
        }
        trackEvent("install_wave_dialog", "open", themeName);
    }

    private void onKeyboardsLoaded(Boolean result) {
        loadingDialog.dismiss();
        if (result) {
            onSetKeyboardClicked();
        }
    }

    /**
     * Consent is settled by now. Data sharing is set first so the SDKs start with the right
     * setting, then remote config and mobile ads start, and then the splash wait.
     */
    private void startConsentedServices() {
        updateSingularDataSharing();
        initRemoteConfig();
        initMobileAdsAndStart();
    }

    /**
     * Request code 100 is matched in onActivityResult, which sets interstitialReturned and reports
     * the shown interstitial.
     */
    private void startInterstitialActivity() {
        startActivityForResult(InterstitialAdActivity.createStartupIntent(this), 100);
    }

    private void onKeyboardsFailed(Throwable throwable) {
        loadingDialog.dismiss();
        Toast.makeText(this, "Fetching keyboards failed", Toast.LENGTH_LONG).show();
        throwable.printStackTrace();
    }

    /**
     * Sends both the legacy tracker event (labelled with the premium app title) and the Firebase
     * buttonClick event, then leaves the screen choice to the view model.
     */
    private void onBestThemeClicked() {
        lastButtonAction = "best_theme";
        trackEvent("button_click", "free_premium_keyboard",
                Utility.toLabel(ThemeUtils.getPremiumAppTitle(this)));

        Bundle bundle = new Bundle();
        bundle.putString("label", "free_premium_keyboard");
        FirebaseAnalytics analytics = getFirebaseAnalytics(this);
        analytics.logEvent("buttonClick", bundle);

        mainViewModel.openPremiumApp();
    }

    private Boolean handleWallpapersResponse(boolean onlyOnSuccess, List list) {
        boolean shouldProceed = list != null && list.size() > 0;
        if (shouldProceed) {
            AppContentHelper.get().setWallpapers(this, list);
        }
        return shouldProceed && onlyOnSuccess;
    }

    /**
     * Runs after every fetch completion, successful or not. If mobile ads finished first, the
     * preloads start here.
     */
    private void onRemoteConfigReady() {
        remoteConfigReady = true;
        checkCrashlyticsDevUser();
        sendFirebaseSplitVariant(Split36Onboarding.fetchVariant().variantName);
        if (mobileAdsReady) {
            preloadNativeAd();
            preloadOnboardingAd();
        }
    }

    private void onWallpapersLoaded(Boolean result) {
        loadingDialog.dismiss();
        if (result) {
            onSetWallpaperClicked();
        }
    }

    /**
     * Same pattern as onSetKeyboardClicked: use the cache if it has entries, otherwise fetch with
     * a dialog and come back through onBestLiveWallpapersLoaded.
     */
    private void onSetBestLiveWallpaperClicked() {
        if (!Utility.isNetworkAvailable(this)) {
            Toast.makeText(this, "Please enable your internet connection to continue", Toast.LENGTH_LONG).show();
            return;
        }
        List list = AppContentHelper.get().getBestLiveWallpapers(this);
        if (list != null && !list.isEmpty()) {
            mainViewModel.clearNextAction();
            lastButtonAction = "set_best_live_wallpaper";
            trackEvent("button_click", "set_best_live_wallpaper", ThemeUtils.getKeyboardDisplayName());
            Log.d("event", "event: buttonClick");
            Bundle bundle = new Bundle();
            bundle.putString("label", "set_best_live_wallpaper");
            getFirebaseAnalytics(this).logEvent("buttonClick", bundle);
            mainViewModel.onBestLiveWallpaperClick();
            return;
        }
        fetchBestLiveWallpapers(true);
    }

    /**
     * OK opens the keyboard's store page with an exit-dialog referrer and logs click_ok. Exit
     * finishes the app. The show event is logged after the dialog is displayed.
     */
    private void showExitDialog() {
        DialogInterface.OnClickListener ok = (dialog, which) -> {
            openUrl(Main.this, Constants.WAVE_KEYBOARD_STORE_URL + "&referrer=utm_source%3D" + ThemeUtils.getKeyboardPackageName() + "%26utm_medium%3Dkbt_dialog_exit%26utm_term%3Ddownload%252Bwave%252Bkeyboard%26shortName%3D" + ThemeUtils.getKeyboardDisplayName());

            try {
                Bundle bundle = new Bundle();
                bundle.putString("type", "kb");
                bundle.putString("action", "click_ok");
                getFirebaseAnalytics(Main.this).logEvent("Popup_Exit", bundle);
            } catch (Exception e) {
                Log.e("Main", "sendFirebaseEvent", e);
                FirebaseHelper.logException(e);
            }
        };
        DialogInterface.OnClickListener cancel = (dialog, which) -> finishApp();

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setIcon(R.drawable.ic_info_outline_black_18dp);
        builder.setTitle(R.string.exit_title);
        builder.setMessage(R.string.exit_message);
        builder.setPositiveButton(R.string.text_ok, ok);
        builder.setNegativeButton(R.string.text_exit, cancel);
        builder.create().show();

        try {
            Bundle bundle = new Bundle();
            bundle.putString("type", "kb");
            bundle.putString("action", "show");
            getFirebaseAnalytics(this).logEvent("Popup_Exit", bundle);
        } catch (Exception e) {
            Log.e("Main", "sendFirebaseEvent", e);
            FirebaseHelper.logException(e);
        }
    }

    /**
     * If the keyboard app is installed it is launched with this theme. Otherwise the download
     * sheet is shown and the dialog opening is recorded.
     */
    public static void applyTheme(FragmentActivity activity) {
        if (isWaveKeyboardInstalled(activity)) {
            jumpWaveKeyboard(activity, "local");
            return;
        }
        DialogFragment fragment = ForgotApplyKeyboardBSD.newInstance(ForgotApplyKeyboardBSD.NextScreen.KEYBOARD_DOWNLOAD, "",
                false);
        try {
            fragment.show(activity.getSupportFragmentManager(), "ForgotApplyKeyboardBSD");
        } catch (IllegalStateException e) {
            FirebaseHelper.logException(e);
            Log.e("Main", "applyTheme", e);
        }
        trackEvent("install_wave_dialog", "open", ThemeUtils.getKeyboardDisplayName());
    }

    private void onWallpapersFailed(Throwable throwable) {
        loadingDialog.dismiss();
        Toast.makeText(this, "Fetching wallpapers failed", Toast.LENGTH_LONG).show();
        throwable.printStackTrace();
    }

    /**
     * Uses the same keyboard cache as onSetKeyboardClicked, but leads to the keyboard themes list
     * instead of the detail screen.
     */
    private void onKeyboardThemeClicked() {
        if (Utility.isNetworkAvailable(this)) {
            List userKeyboardTheme = AppContentHelper.get().getKeyboards(this);
            if (userKeyboardTheme == null || userKeyboardTheme.isEmpty()) {
                fetchKeyboards(true);
            } else {
                mainViewModel.clearNextAction();
                lastButtonAction = "set_keyboard_theme";
                trackEvent("button_click", "set_keyboard_theme", ThemeUtils.getKeyboardDisplayName());

                Bundle bundle = new Bundle();
                bundle.putString("label", "set_keyboard_theme");
                FirebaseAnalytics analytics = getFirebaseAnalytics(this);
                analytics.logEvent("buttonClick", bundle);

                mainViewModel.onKeyboardThemesClick();
            }
        } else {
            Toast.makeText(this, "Please enable your internet connection to continue", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Builds the pager only once; later calls do nothing while the adapter exists. The callback
     * keeps onboardingPage current and sets the title and button for pages 0–2. The last page
     * shows the get-started text.
     */
    private void setupOnboardingPager() {
        if (introViewPagerAdapter == null) {
            onboardingSlidesContainer.setVisibility(View.VISIBLE);
            introViewPagerAdapter = new IntroViewPagerAdapter(this);
            onboardingPager.setAdapter(introViewPagerAdapter);
            onboardingPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                    onboardingPage = position;
                    switch (position) {
                        case 0:
                            onboardingTitle.setText(getString(R.string.onboarding_page_1_title));
                            onboardingNextText.setText(R.string.next);
                            break;
                        case 1:
                            onboardingTitle.setText(getString(R.string.onboarding_page_2_title));
                            onboardingNextText.setText(R.string.next);
                            break;
                        case 2:
                            onboardingTitle.setText(getString(R.string.onboarding_page_3_title));
                            onboardingNextText.setText(R.string.onboarding_get_started);
                            break;
                    }
                }
            });
            new TabLayoutMediator(tabLayout, onboardingPager, Main::onTabConfigured).attach();
        }
    }

    /**
     * Same as applyKeyboardThemeWithOption with option false.
     */
    public static void applyKeyboardTheme(FragmentActivity activity, String themeName, String label) {
        applyKeyboardThemeWithOption(activity, themeName, label, false);
    }

    /**
     * Saves continent and country, then lets onGdprLocationResolved decide whether consent can be
     * skipped. A null response changes nothing.
     */
    private void onGeoLocation(GeoLocationResponse response) {
        if (response != null) {
            GDPRHelper.setGeoLocationResolved(this, true);
            GDPRHelper.setContinentCode(this, response.getContinentCode());
            GDPRHelper.setCountryCode(this, response.getCountryCode());
            onGdprLocationResolved();
        }
    }

    /**
     * Launches the keyboard app with the full theme package name, built from the prefix plus "."
     * plus the name. With no launch intent, or if launching throws ActivityNotFoundException, the
     * matching install sheet is shown instead.
     */
    public static void applyKeyboardThemeWithOption(FragmentActivity activity, String themeName, String label, boolean option) {
        Intent intent = getWaveKeyboardLaunchIntent(activity);
        if (intent == null) {
            showInstallWaveDialogForTheme(activity, themeName, label, option);
            return;
        }
        try {
            intent.putExtra("intent_type", "local");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("theme_name", ConfigManager.THEME_WAVE_PACKAGE_PREFIX + "." + themeName);
            intent.putExtra("rid", String.valueOf(new Random().nextInt(1000)));
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
            showInstallWaveDialog(activity, themeName);
        }
    }

    /**
     * Marks ads ready and passes the consent status to the MBridge SDK before any loader starts.
     * The elapsed time is cast to int before dividing, so 3450 ms becomes 3 seconds.
     */
    private void onMobileAdsInitialized(long mobileAdsInitStartTime, InitializationStatus initializationStatus) {
        mobileAdsReady = true;

        MBridgeSDKFactory.getMBridgeSDK().setConsentStatus(this);

        Trace trace = mobileAdsTrace;
        if (trace != null) {
            trace.stop();
        }

        int secondsElapsed = (int) (System.currentTimeMillis() - mobileAdsInitStartTime) / 1000;

        Bundle bundle = new Bundle();
        bundle.putInt("value", secondsElapsed);

        String elapsedTimeFirebaseTag = SessionStats.isFirstSession(this)
                ? "firstsess_mobile_ads_init_time_seconds"
                : "othersess_mobile_ads_init_time_seconds";
        FirebaseAnalytics.getInstance(this).logEvent(elapsedTimeFirebaseTag, bundle);

        // On the first session, label "true" records that mobile ads finished before remote
        // config.
        if (SessionStats.isFirstSession(this)) {
            Bundle bundleLabel = new Bundle();
            if (remoteConfigReady) {
                bundleLabel.putString("label", "false");
            } else {
                bundleLabel.putString("label", "true");
            }
            FirebaseAnalytics.getInstance(this).logEvent("firstsess_check_ads_before_remote_config", bundleLabel);
        }

        // The startup ad preload waits for ads initialization. The native preloads also need
        // remote config.
        startAdsLoaderIfNeeded();
        preloadStartupAd();

        if (remoteConfigReady) {
            preloadNativeAd();
            preloadOnboardingAd();
        }
    }

    private boolean isRewardPopupDisabled() {
        return false;
    }

    /**
     * Returns false straight away when the SplitNativeFullscreenStartAndFill variant is enabled.
     * Otherwise, if overlays are not allowed and asking is still permitted, the ask flag is
     * cleared first, the system settings screen is opened and a hint is shown 700 ms later.
     * Returns true only when settings were opened.
     */
    private boolean requestOverlayPermissionIfNeeded() {
        boolean disabled = SplitNativeFullscreenStartAndFill.get().enabled;
        boolean requested = false;
        if (disabled) {
            return false;
        }

        if (!PermissionHelper.canDrawOverlays(this) && CallerSettings.shouldAskOverlayPermission(this)) {
            CallerSettings.setAskOverlayPermission(this, false);
            startActivityForResult(new Intent("android.settings.action.MANAGE_OVERLAY_PERMISSION",
                    Uri.parse("package:" + getPackageName())), OVERLAY_PERMISSION_REQ_CODE);
            mainHandler.postDelayed(() -> requestDrawPermission(this), 700L);
            requested = true;
        }
        return requested;
    }

    /**
     * Passes the result through unchanged. Used results are marked displayed. Otherwise the buffer
     * is emptied, so the same ad is not reused later.
     */
    private NativeAdResult markNativeResultUsed(boolean markDisplayed, NativeAdResult result) {
        if (markDisplayed) {
            mainViewModel.getBufferedNativeLoader().markDisplayed();
        } else {
            mainViewModel.getBufferedNativeLoader().setResult(null);
        }
        return result;
    }

    private void logWallpaperSet(String shortName) {
        Bundle bundle = new Bundle();
        bundle.putString("shortName", shortName);
        bundle.putString("screen", "popup_exit");

        try {
            FirebaseAnalytics.getInstance(this).logEvent("WallpaperSet", bundle);
        } catch (Exception e) {
            Log.e("Main", "onWallpaperSelected", e);
            FirebaseHelper.logException(e);
        }
    }

    /**
     * A reward intent counts as pending whenever isRewardPopupDisabled returns false.
     */
    private boolean isRewardPopupPending() {
        return hasRewardExtra() && !isRewardPopupDisabled();
    }

    /**
     * Waits for the overlay permission, then restarts Main on the main thread. AutoDispose ends
     * the wait at ON_DESTROY, so a destroyed activity is not restarted.
     */
    private void requestDrawPermissionAndSubscribe() {
        ((ObservableSubscribeProxy) PermissionHelper.waitForOverlayPermission(Observable.defer(this::checkDrawPermission))
                .observeOn(AndroidSchedulers.mainThread())
                .as(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(this, Lifecycle.Event.ON_DESTROY))))
                .subscribe(allowed -> onDrawPermissionResult((Boolean) allowed),
                        e -> logDrawPermissionError((Throwable) e),
                        Main::onDrawPermissionComplete);
    }

    private void onBufferedNativeResult(NativeAdResult result) {
        displayNativeResult(result, false);
    }

    /**
     * The interstitial request is dropped once this session's interstitial count has reached the
     * limit. A pending reward adds the reward extra once and marks rewards as prompted.
     */
    private void openBestLiveWallpapers(boolean showInterstitial) {
        boolean show = isInterstitialLimitReached() ? false : showInterstitial;

        Profiler.get().start();

        Intent intent = new Intent(this, WallpaperActivity.class);
        intent.putExtra("extra_show_interstitial", show);
        intent.putExtra("extra_show_best_wallpapers", true);
        if (rewardPending) {
            rewardsViewModel.markRewardsPrompted();
            intent.putExtra("extra_reward_action", true);
            rewardPending = false;
        }

        startActivity(intent);
    }

    /**
     * Replaces any running timer. When the refresh delay ends, the shared native loader reloads
     * only if the load count passed in has reached the minimum. Example: minimum 2 and count 1
     * means no reload. onPause cancels the timer.
     */
    private void startAdTimer(int loadCount) {
        long durationMs = AdConfigHelper.getNativeRefreshDelay();

        if (adTimer != null) {
            adTimer.cancel();
        }

        adTimer = new CountDownTimer(durationMs, 100L) {
            @Override
            public void onFinish() {
                if (loadCount >= AdConfigHelper.getMinNativeLoadCount()) {
                    MainAdsLoader.getInstance(Main.this).getNativeLoader().reload();
                }
            }

            @Override
            public void onTick(long millisUntilFinished) {
            }
        }.start();
    }

    /**
     * Starts the app without a consent form only when consent is not required for the resolved
     * location and the consent update has not answered yet.
     */
    private void onGdprLocationResolved() {
        if (GDPRHelper.isConsentNotRequired(this) && !consentFlowDone) {
            splashDismissed = true;
            hideStaticLoading();
            startSplashAnimations();
            startConsentedServices();
        }
    }

    private static void logBufferedNativeError(Throwable th) {
        Log.e("Main", "getNativeAdResult", th);
    }

    private void openCallscreens() {
        startActivity(new Intent(this, CallscreensCarouselActivity.class));
    }

    /**
     * Does nothing before bindSplashViews. Setting progressFinished makes later animation frames
     * show the animation's own value, while the text jumps to 100%.
     */
    private void completeSplashProgress() {
        if (splashProgress == null) {
            return;
        }
        progressFinished = true;
        mainHandler.post(this::setSplashProgressFull);
        setSplashProgress(100);
    }

    private void onAdmobNativeResult(NativeAdResultAdmobUnified result) {
        displayNativeResult(result, true);
    }

    private void openControlPanel() {
        startActivity(new Intent(this, MainControlPanel.class));
    }

    /**
     * The splash animation loops without end. The progress animation plays once; its update
     * listener maps elapsed time over 8 s to the bar, and its start listener records the start
     * time used by that mapping.
     */
    private void startSplashAnimations() {
        splashAnim.setRepeatCount(-1);
        splashAnim.setRepeatMode(ValueAnimator.RESTART);
        splashAnim.setVisibility(View.VISIBLE);
        splashAnim.addAnimatorListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationRepeat(Animator animation) {
                super.onAnimationRepeat(animation);
                if (!splashAnimRepeated) {
                    splashAnimRepeated = true;
                }
            }
        });
        splashAnim.playAnimation();

        splashProgress.setRepeatCount(0);
        splashProgress.setVisibility(View.VISIBLE);
        splashProgress.setProgress(0.1F);
        long subProgressDuration = TimeUnit.SECONDS.toMillis(8L);
        splashProgress.addAnimatorListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                showRandomFunnyText();
                progressStartTime = System.currentTimeMillis();
                lastFunnyTextTime = progressStartTime;
            }
        });
        splashProgress.addAnimatorUpdateListener(valueAnimator -> onSplashProgressUpdate(subProgressDuration, valueAnimator));
        splashProgress.playAnimation();
    }

    private void loadContentExtras() {
    }

    private static void logNativeAdError(Throwable throwable) {
        Log.e("Main", "getNativeAdResult", throwable);
    }

    /**
     * Starts the profiler before the activity launches. The interstitial flag is dropped when the
     * session limit has been reached.
     */
    private void openCustomization(boolean showInterstitial) {
        boolean show = isInterstitialLimitReached() ? false : showInterstitial;
        Profiler.get().start();
        Intent intent = new Intent(this, CustomizationActivity.class);
        intent.putExtra("extra_show_interstitial", show);
        startActivity(intent);
    }

    /**
     * cancel() runs while the repeater is still attached, so it records the cancel and does not
     * restart in the onAnimationEnd that follows. The highlight is then parked off-screen at
     * -1000.
     */
    private void stopHintAnimation() {
        if (hintAnimator == null) {
            return;
        }
        hintAnimator.cancel();
        hintAnimator.removeAllListeners();
        if (dailyRewardHighlight != null) {
            dailyRewardHighlight.setTranslationX(-1000.0F);
        }
    }

    /**
     * finishApp calls this before finish(), so taps that arrive during teardown cannot start new
     * screens. onResume re-enables the buttons.
     */
    void disableMainButtons() {
        setKeyboardButton.setEnabled(false);
        setWallpaperButton.setEnabled(false);
        setBestLiveWallpaperButton.setEnabled(false);
        setKeyboardThemeButton.setEnabled(false);
        moreThemesButton.setEnabled(false);
        bestThemeParent.setEnabled(false);
        animatedCallScreen.setEnabled(false);
    }

    /**
     * Reached after the consent form closes or when none was needed. A form error is only logged,
     * and startup continues either way.
     */
    private void onConsentFormDismissed(FormError formError) {
        if (formError != null) {
            Log.w("Main", String.format("%s: %s", formError.getErrorCode(), formError.getMessage()));
        }
        hideStaticLoading();
        startSplashAnimations();
        startConsentedServices();
    }

    /**
     * Opens the theme list with the keyboard carousel content instead of the premium themes.
     */
    private void openKeyboardThemes(boolean showInterstitial) {
        boolean show = isInterstitialLimitReached() ? false : showInterstitial;
        Intent intent = new Intent(this, MoreThemesActivity.class);
        intent.putExtra("extra_show_interstitial", show);
        intent.putExtra("extra_use_kb_Carousel_content", true);
        startActivity(intent);
    }

    private void hideSplashAnimations() {
        if (splashAnim == null) {
            return;
        }
        splashAnim.setVisibility(View.GONE);
        splashAnim.cancelAnimation();
        splashProgress.setVisibility(View.GONE);
        splashProgress.cancelAnimation();
    }

    /**
     * True when this session's interstitial impressions are at or above the configured maximum.
     * Example: maximum 3 and 3 shown gives true. onCreate resets the count to 0.
     */
    private boolean isInterstitialLimitReached() {
        return ThemeSettings.getInterstImpressionsThisSession(this) >= AdConfigHelper.getMaxInterstitialCount();
    }

    /**
     * Double clicks are ignored before any work. The Firebase event is sent even for unknown ids,
     * with an empty bundle. When the config uses a single keyboard button, the keyboard-themes
     * button acts as the plain keyboard button.
     */
    private void onHomeButtonClick(View view) {
        if (isDoubleClick()) {
            return;
        }
        Bundle bundle = new Bundle();
        switch (view.getId()) {
            case R.id.best_theme_parent:
                bundle.putString("label", "premium_app");
                onBestThemeClicked();
                break;
            case R.id.main_btn_callscreens:
                bundle.putString("label", "callscreens");
                openCallscreensCarousel();
                break;
            case R.id.main_btn_daily_reward:
                bundle.putString("label", "daily_reward");
                openDailyReward();
                break;
            case R.id.more_themes:
                bundle.putString("label", "more_themes");
                onMoreThemesClicked();
                break;
            case R.id.set_best_live_wallpaper:
                bundle.putString("label", "best_live_wallpapers");
                onSetBestLiveWallpaperClicked();
                break;
            case R.id.set_keyboard:
                bundle.putString("label", "keyboards");
                onSetKeyboardClicked();
                break;
            case R.id.set_keyboard_theme:
                if (OnboardingConfigHelper.isSingleKeyboardButton()) {
                    bundle.putString("label", "keyboards");
                    onSetKeyboardClicked();
                    break;
                }
                bundle.putString("label", "keyboard_themes");
                onKeyboardThemeClicked();
                break;
            case R.id.set_wallpaper:
                bundle.putString("label", "live_wallpapers");
                onSetWallpaperClicked();
                break;
            default:
                break;
        }
        FirebaseAnalytics.getInstance(this).logEvent("home_button_click", bundle);
    }

    private void openLanguageActivity() {
        startActivityForResult(new Intent(this, LanguageActivity.class), 107);
    }

    private void onResumeExtras() {
    }

    /**
     * Ignored until the splash wait is over. A non-empty result sets nativeAdUnavailable. Only
     * AdMob unified ads that are not destroyed are rendered; any other non-empty kind is dropped
     * quietly.
     */
    private void displayNativeResult(NativeAdResult result, boolean startCountdown) {
        if (!splashLoadingDone) {
            return;
        }
        Log.d("Main", "displayAd");
        if (result != null && !result.isEmpty()) {
            nativeAdUnavailable = true;
            if (!result.isDestroyed() && result.isAdmobUnified()) {
                displayAdmobNativeAd(((NativeAdResultAdmobUnified) result).nativeAd, startCountdown);
            }
            return;
        }
        Log.d("Main", "displayNative - error. Skipping.");
    }

    /**
     * Maps each view-model action to a screen. The _INTERSTITIAL and _NATIVE_FS variants pass true
     * so the target screen may show an ad first. Best live wallpaper and keyboard themes have only
     * interstitial variants here.
     */
    private void onUserAction(MainViewModel.UserAction action) {
        Log.d("Main", "nextActionObserver - next " + action);
        if (action == null) {
            Log.d("Main", "nextActionObserver - next screen is null. Skipping.");
            return;
        }
        switch (action) {
            case KEYBOARD_DETAIL:
                openCustomization(false);
                break;
            case WALLPAPER_DETAIL:
                openWallpapers(false);
                break;
            case BEST_LIVE_WALLPAPER_DETAIL:
                openBestLiveWallpapers(false);
                break;
            case KEYBOARD_THEMES:
                openKeyboardThemes(false);
                break;
            case MORE_THEMES:
                openMoreThemes(false);
                break;
            // The config chooses between the detail sheet and opening the premium app's store page
            // directly. Only the direct path sends the analytics events here.
            case PREMIUM_APP: {
                if (SplitPremiumAppScreen.get().showDetailSheet) {
                    new PremiumAppDetailBSD().show(getSupportFragmentManager(), "PremiumAppDetailBSD");
                    break;
                }
                openPremiumApp(this);
                trackEvent("button_click", "free_premium_keyboard", Utility.toLabel(ThemeUtils.getPremiumAppTitle(this)));
                Bundle bundle = new Bundle();
                bundle.putString("label", "free_premium_keyboard");
                getFirebaseAnalytics(this).logEvent("buttonClick", bundle);
                break;
            }
            case SETTINGS:
                startActivity(new Intent(this, SettingsActivity.class));
                break;
            case HELP:
                startActivity(new Intent(this, HelpActivity.class));
                break;
            case KEYBOARD_DETAIL_INTERSTITIAL:
            case KEYBOARD_DETAIL_NATIVE_FS:
                openCustomization(true);
                break;
            case WALLPAPER_DETAIL_INTERSTITIAL:
            case WALLPAPER_DETAIL_NATIVE_FS:
                openWallpapers(true);
                break;
            case BEST_LIVE_WALLPAPER_DETAIL_INTERSTITIAL:
                openBestLiveWallpapers(true);
                break;
            case KEYBOARD_THEMES_INTERSTITIAL:
                openKeyboardThemes(true);
                break;
            case MORE_THEMES_INTERSTITIAL:
            case MORE_THEMES_NATIVE_FS:
                openMoreThemes(true);
                break;
            default:
                break;
        }
    }

    /**
     * Opens the premium themes list. The interstitial flag is dropped once the session limit is
     * reached.
     */
    private void openMoreThemes(boolean showInterstitial) {
        boolean show = isInterstitialLimitReached() ? false : showInterstitial;
        Intent intent = new Intent(this, MoreThemesActivity.class);
        intent.putExtra("extra_show_interstitial", show);
        startActivity(intent);
    }

    /**
     * Starts three paths in parallel, and whichever qualifies first starts the app: the consent
     * update with its form, the geolocation lookup, and a 5 s timeout. splashDismissed and
     * consentFlowDone keep the later paths from doing the same work.
     */
    private void initConsent() {
        loadingStartTime = System.currentTimeMillis();
        if (gdprHelper == null) {
            gdprHelper = new GDPRHelper(this);
        }

        ConsentRequestParameters consentParams = new ConsentRequestParameters.Builder().build();
        consentInfo = UserMessagingPlatform.getConsentInformation(this);
        consentInfo.requestConsentInfoUpdate(this, consentParams, this::onConsentInfoUpdated,
                this::onConsentInfoUpdateFailed);

        // Ads may already be requestable before the update completes
        if (consentInfo.canRequestAds() && !consentFlowDone) {
            // Consent information kept from an earlier session can already allow ads, so the
            // splash starts at once instead of waiting for the update.
            splashDismissed = true;
            hideStaticLoading();
            startSplashAnimations();
            startConsentedServices();
        }

        fetchGeoLocation();
        new Handler(Looper.getMainLooper()).postDelayed(this::onConsentTimeout, 5000L);
    }

    /**
     * Hides the placeholder and swaps in the new view, so at most one ad view is in the slot. Only
     * stream results start the refresh countdown, using the loader's current load count.
     */
    private void displayAdmobNativeAd(NativeAd nativeAd, boolean startCountdown) {
        Log.d("Main", "displayAdmobNative");

        AdmobNativePresenter nativePresenter = new AdmobNativePresenter(this);
        nativeMaxHeight.setVisibility(View.GONE);
        View nativeResult = nativePresenter.createView(nativeAd, R.layout.admob_native_home_plus_icon, true);
        nativeAdButton.removeAllViews();
        nativeAdButton.addView(nativeResult);
        nativeAdButton.setVisibility(View.VISIBLE);

        if (startCountdown) {
            startAdTimer(MainAdsLoader.getInstance(this).getNativeLoader().getLoadCount());
        }
    }

    /**
     * Logs state changes only. Statuses other than the four checked fall through without a
     * message.
     */
    private static void onModuleInstallStateUpdate(SplitInstallSessionState state) {
        Log.d("Main",
                "moduleInstallListener - state.sessionId() " + state.sessionId() + " state.moduleNames() "
                        + String.join(",", state.moduleNames()) + " state.status() " + state.status());
        int status = state.status();
        if (status == SplitInstallSessionStatus.UNKNOWN) {
            Log.d("Main", "moduleInstallListener - Status UNKNOWN");
        } else if (status == SplitInstallSessionStatus.REQUIRES_USER_CONFIRMATION) {
            Log.d("Main", "moduleInstallListener - Status REQUIRES_USER_CONFIRMATION");
        } else if (status == SplitInstallSessionStatus.INSTALLED) {
            Log.d("Main", "moduleInstallListener - Status INSTALLED");
        } else if (status == SplitInstallSessionStatus.FAILED) {
            Log.d("Main", "moduleInstallListener - Install failed with error " + state.errorCode());
        }
    }

    /**
     * A short name gets the theme package namespace as a prefix. If the app is installed it is
     * launched; otherwise the store page opens. When no app handles market: URIs, the https store
     * page is opened instead.
     */
    public static void openKeyboardApp(Context context, String packageName) {
        if (!StringUtils.isFullPackageName(packageName)) {
            packageName = "com.privolor.keyboard.theme." + packageName;
        }
        if (isPackageInstalled(context, packageName)) {
            try {
                context.startActivity(context.getPackageManager().getLaunchIntentForPackage(packageName));
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            try {
                Uri uri = Uri.parse("market://details?id=" + packageName + "&referrer=utm_source%3D" + ThemeUtils.getKeyboardPackageName()
                        + "%26utm_medium%3Dkbt_carousel_nonpaired");
                context.startActivity(new Intent("android.intent.action.VIEW", uri));
            } catch (ActivityNotFoundException e) {
                context.startActivity(new Intent("android.intent.action.VIEW",
                        Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Picks any entry of Funnies.TEXTS, so the same text can come up twice in a row.
     */
    private void showRandomFunnyText() {
        Random random = new Random();
        int[] funnies = Funnies.TEXTS;
        int textRes = funnies[random.nextInt(funnies.length)];
        mainHandler.post(() -> setFunnyText(textRes));
    }

    /**
     * Called on every onResume, which undoes disableMainButtons for an activity that was not
     * finished.
     */
    public void enableMainButtons() {
        setKeyboardButton.setEnabled(true);
        setWallpaperButton.setEnabled(true);
        setBestLiveWallpaperButton.setEnabled(true);
        setKeyboardThemeButton.setEnabled(true);
        moreThemesButton.setEnabled(true);
        bestThemeParent.setEnabled(true);
        animatedCallScreen.setEnabled(true);
    }

    /**
     * Saves the CDN hosts before publishing the config on configSubject. The main screen is
     * refreshed only when the loading screen is missing or not visible. The best live wallpapers
     * are prefetched in the background.
     */
    private void onConfigAvailable(ConfigResponse response) {
        Log.d("Main", "onAvailableRequest " + response);
        AppSettings.setCdn(this, response.getCdn());
        AppSettings.setResCdn(this, response.getResCdn());
        configSubject.onNext(response);
        try {
            View view = findViewById(R.id.loadingScreen);
            if (view == null || view.getVisibility() != View.VISIBLE) {
                refreshMainScreen();
            }
        } catch (Exception e) {
            Log.e("Main", "onAvailableRequest", e);
        }
        if (response.hasPairedCSA()) {
            CallerSettings.enablePairedCallScreen(this);
        }
        fetchBestLiveWallpapers(false);
    }

    /**
     * Starts the URL only if some activity resolves it, so a missing browser or store does nothing
     * instead of throwing.
     */
    public static void openUrl(Context context, String url) {
        Log.d("Main", "openURL " + url);
        Intent intent = new Intent("android.intent.action.VIEW");
        intent.setData(Uri.parse(url));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (intent.resolveActivity(context.getPackageManager()) != null) {
            context.startActivity(intent);
        }
    }

    /**
     * Clamps to 0–100 before posting. Example: 130 shows "100%" and -5 shows "0%".
     */
    private void setSplashProgress(int progress) {
        if (progress < 0) {
            progress = 0;
        }
        final int finalValue = progress > 100 ? 100 : progress;
        mainHandler.post(() -> setProgressPercent(finalValue));
    }

    /**
     * Background prefetch without dialogs. Each result is cached when it is non-empty, and nothing
     * opens afterwards.
     */
    private void preloadContent() {
        fetchKeyboards(false);
        fetchWallpapers(false);
        fetchMoreThemes(false);
        loadContentExtras();
    }

    /**
     * Used as a filter in onStart, so only states whose ready flag is false reach
     * onRewardStateChanged.
     */
    private static boolean isRewardStateNotReady(RewardsViewModel.UiState uiState) {
        return !uiState.ready;
    }

    /**
     * The interstitial flag is dropped once the session limit is reached. A pending reward adds
     * the reward extra to this launch only.
     */
    private void openWallpapers(boolean showInterstitial) {
        boolean show = isInterstitialLimitReached() ? false : showInterstitial;

        Profiler.get().start();

        Intent intent = new Intent(this, WallpaperActivity.class);
        intent.putExtra("extra_show_interstitial", show);
        if (rewardPending) {
            rewardsViewModel.markRewardsPrompted();
            intent.putExtra("extra_reward_action", true);
            rewardPending = false;
        }

        startActivity(intent);
    }

    /**
     * Sends the paired wallpaper's uuid, or an empty string when the config has none. The response
     * is mapped on the IO scheduler and handled on the main thread.
     */
    private void fetchBestLiveWallpapers(boolean showLoading) {
        if (showLoading) {
            loadingDialog.show(getString(R.string.fetch_wallpapers_loading_dialog_message));
        }
        String language = ThemeUtils.getKeyboardDisplayName();
        ConfigResponse response = ConfigResponse.load(this);
        String pairedUuid = response != null && !response.isEmpty() && response.hasPairedLW() ? "" + response.pairedLW.uuid : "";
        WallpapersListRequest request = new WallpapersListRequest(pairedUuid);
        Observable observable = WThemeApi.getApi().getTopRecommendedWallpapers(language, "unity", request);
        disposables.add(observable.map(list -> handleBestLiveWallpapersResponse(showLoading, (List) list))
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(loaded -> onBestLiveWallpapersLoaded((Boolean) loaded),
                        e -> onBestLiveWallpapersFailed((Throwable) e)));
    }

    private void onRewardStateChanged(RewardsViewModel.UiState uiState) {
        if (uiState.showLoading) {
            uiState.ready = true;
            updateRewardBadge();
        }
    }

    /**
     * Opens the premium app's URL with a referrer naming this theme package.
     */
    public static void openPremiumApp(Context context) {
        String packageName = ThemeUtils.getKeyboardPackageName();
        openUrl(context,
                ThemeUtils.getPremiumAppUrl(context) + "&referrer=utm_source%3D" + packageName
                        + "%26utm_medium%3Dkbt_premium%26utm_term%3Dfree%252Bpremium%252Bkeyboard");
    }

    /**
     * Requests the first premium keyboard page (offset 0) for the current keyboard name.
     */
    private void fetchMoreThemes(boolean showLoading) {
        if (showLoading) {
            loadingDialog.show(getString(R.string.fetch_more_themes_loading_dialog_message));
        }
        String language = ThemeUtils.getKeyboardDisplayName();
        disposables.add(WThemeApi.getApi().getPremiumKeyboards(language, 0).map(list -> handleMoreThemesResponse(showLoading, list))
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(loaded -> onMoreThemesLoaded(loaded), e -> onPremiumThemesFailed(e)));
    }

    private static void logUiStateError(Throwable throwable) {
        Log.e("Main", "getUiStateStream", throwable);
    }

    /**
     * The animator set is built once and reused. It waits 1000 ms, sweeps the highlight from -800
     * to 800 over 800 ms, then holds it at -1000 for 1000 ms. Old listeners are removed first, so
     * exactly one fresh repeater restarts the set, making a cycle of about 2.8 s.
     */
    private void startHintAnimation() {
        if (hintAnimator == null) {
            dailyRewardHighlight.setImageResource(R.drawable.overlay_hint);
            dailyRewardHighlight.setTranslationX(-1000.0F);

            Property property = View.TRANSLATION_X;
            ObjectAnimator hintAnimatorX = ObjectAnimator.ofFloat(dailyRewardHighlight, property, new float[]{-800.0F, 800.0F});
            hintAnimatorX.setDuration(800L);
            hintAnimatorX.setInterpolator(new EasingInterpolator(Ease.QUAD_IN_OUT));
            hintAnimatorX.setRepeatMode(ValueAnimator.RESTART);

            ObjectAnimator hintAnimatorWide = ObjectAnimator.ofFloat(dailyRewardHighlight, property, new float[]{-1000.0F, 1000.0F});
            hintAnimatorWide.setDuration(600L);
            hintAnimatorWide.setRepeatMode(ValueAnimator.RESTART);

            ObjectAnimator hintAnimatorPause = ObjectAnimator.ofFloat(dailyRewardHighlight, property, new float[]{-1000.0F, -1000.0F});
            hintAnimatorPause.setDuration(1000L);
            hintAnimatorPause.setRepeatMode(ValueAnimator.RESTART);

            hintAnimator = new AnimatorSet();
            hintAnimator.setStartDelay(1000L);
            hintAnimator.playSequentially(hintAnimatorX, hintAnimatorPause);
        }

        hintAnimator.removeAllListeners();
        hintAnimator.addListener(new AnimatorSetRepeater(hintAnimator));
        hintAnimator.start();
    }

    /**
     * Requests the first keyboard page (offset 0) for the current keyboard name.
     */
    private void fetchKeyboards(boolean showLoading) {
        if (showLoading) {
            loadingDialog.show(getString(R.string.fetch_themes_loading_dialog_message));
        }
        String language = ThemeUtils.getKeyboardDisplayName();
        disposables.add(WThemeApi.getApi().getKeyboards(language, 0).map(list -> handleKeyboardsResponse(showLoading, list))
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(loaded -> onKeyboardsLoaded(loaded), e -> onKeyboardsFailed(e)));
    }

    /**
     * Sets the Crashlytics user id only if the id appears in the remote JSON array of ids. The
     * loop stops at the first match.
     */
    private static void checkDevTeamUser(String firebaseUserId) {
        String devTeamUserIdsJson = FirebaseRemoteConfig.getInstance().getString("dev_team_user_ids");
        String[] devTeamUserIds = new Gson().fromJson(devTeamUserIdsJson, String[].class);

        for (String devTeamUserId : devTeamUserIds) {
            if (devTeamUserId.equals(firebaseUserId)) {
                FirebaseCrashlytics.getInstance().setUserId(firebaseUserId);
                break;
            }
        }
    }

    /**
     * Requests the first wallpaper page (offset 0) with the "unity" type.
     */
    private void fetchWallpapers(boolean showLoading) {
        if (showLoading) {
            loadingDialog.show(getString(R.string.fetch_wallpapers_loading_dialog_message));
        }
        String language = ThemeUtils.getKeyboardDisplayName();
        disposables.add(WThemeApi.getApi().getWallpapers(language, 0, "unity").map(list -> handleWallpapersResponse(showLoading, list))
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(loaded -> onWallpapersLoaded(loaded), e -> onWallpapersFailed(e)));
    }

    private static void printError(Throwable e) {
        e.printStackTrace();
    }

    /**
     * The title "no_title" means the dialog is shown with no title. The button only closes the
     * dialog.
     */
    private void showInfoDialog(String title, String message, String okText) {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        if (!title.equals("no_title")) {
            alert.setTitle(title);
        }
        alert.setMessage(message);
        alert.setPositiveButton(okText, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.cancel();
            }
        });

        alert.create().show();
    }

    private void finishApp() {
        disableMainButtons();
        finish();
    }

    /**
     * Stops the performance trace and computes whole seconds with the same int-cast division as
     * the ads timing. Only first sessions log the duration. Readiness is marked regardless of the
     * task's result.
     */
    private void onRemoteConfigFetched(Trace remoteConfigTrace, Task fetchTask) {
        remoteConfigTrace.stop();
        int elapsedSeconds = (int) (System.currentTimeMillis() - remoteConfigStartTime) / 1000;
        if (SessionStats.isFirstSession(this)) {
            Bundle bundle = new Bundle();
            bundle.putInt("value", elapsedSeconds);
            FirebaseAnalytics.getInstance(this).logEvent("remote_config_init_time_seconds", bundle);
        }
        onRemoteConfigReady();
    }

    /**
     * OK opens this theme's store page; No thanks closes the dialog. Each button logs its own
     * buttonClick action.
     */
    private static void showRateDialog(Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setTitle(R.string.rateapp)
                .setMessage(R.string.ifyoulike);
        builder.setPositiveButton(R.string.text_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                openUrl(context, "market://details?id=" + ThemeUtils.getKeyboardPackageName());
                Bundle bundle = new Bundle();
                bundle.putString("action", "rate_theme_ok");
                FirebaseAnalytics.getInstance(context).logEvent("buttonClick", bundle);
            }
        });
        builder.setNegativeButton(R.string.nothanks, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
                Bundle bundle = new Bundle();
                bundle.putString("action", "rate_theme_cancel");
                FirebaseAnalytics.getInstance(context).logEvent("buttonClick", bundle);
            }
        });
        builder.create().show();
    }

    /**
     * Skipped when offline or when a location is already stored. Errors only print a stack trace,
     * so startup then relies on the consent update or the 5 s timeout.
     */
    private void fetchGeoLocation() {
        if (!Utility.isNetworkAvailable(this)) {
            return;
        }
        if (GDPRHelper.isGeoLocationKnown(this)) {
            return;
        }
        Observable<GeoLocationResponse> observable = GeolocationApi.create(GeolocationApi.ProIpApi.class)
                .lookup("YOUR_API_KEY", "YOUR_APP_ID");
        disposables.add(observable.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onGeoLocation, Throwable::printStackTrace));
    }

    private void onIconClicked(View view) {
        countIconClicks();
    }

    /**
     * Clears the intent first, so notification and reward extras are not handled again on the next
     * resume. Each link parameter is stored, even when it is null. A color other than "nocolor"
     * counts as a test deep link. Any exception is wrapped and reported, never thrown.
     */
    private void processDeepLink(final AppLinkData appLinkData) {
        try {
            if (appLinkData == null) {
                Log.w("Main", "processDeepLink - Empty data. Skipping.");
                return;
            }

            Log.d("Main", "processDeepLink");

            setIntent(null);
            Uri appLinkUrl = appLinkData.getTargetUri();
            String keyboardApp = appLinkUrl.getQueryParameter("keyboardapp");
            ThemeSettings.setKeyboardApp(this, keyboardApp);
            String firstButton = appLinkUrl.getQueryParameter("firstbutton");
            ThemeSettings.setFirstButton(this, firstButton);
            String mainFeature = appLinkUrl.getQueryParameter("mainfeature");
            ThemeSettings.setMainFeature(this, mainFeature);
            String color = appLinkUrl.getQueryParameter("color");
            ThemeSettings.setColor(this, color);

            if (StringUtils.isNotEmpty(color) && !"nocolor".equals(color)) {
                sendTestDeeplinkEvent();
                ThemeSettings.incrementTestDeeplinkCount(this);
            }

            Bundle bundle = new Bundle();
            bundle.putString("label", "lw");
            FirebaseAnalytics analytics = getFirebaseAnalytics(this);
            analytics.logEvent("Main_Feature_Set", bundle);

            FirebaseAnalytics.getInstance(this).setUserProperty("Ad_Type_KB_or_LW", firstButton);

            if (StringUtils.isNotEmpty(keyboardApp)) {
                Bundle keyboardAppBundle = new Bundle();
                keyboardAppBundle.putString("label", "keyboardapp");
                keyboardAppBundle.putString("App_Name", keyboardApp);
                getFirebaseAnalytics(this).logEvent("FB_Deep_Link", keyboardAppBundle);
            }

            referrerFbAd = appLinkUrl.getQueryParameter("referrerfbad");
            if (StringUtils.isNotEmpty(referrerFbAd)) {
                try {
                    referrerFbAd = URLEncoder.encode(referrerFbAd, "utf-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }

            // Subscribers receive the link after the settings above are stored.
            deepLinkSubject.onNext(AppLinkHolder.from(appLinkData));

        } catch (Exception e) {
            FirebaseHelper.logException(new Exception("Deeplink error", e));
        }
    }

    /**
     * Created on first use and reused for the life of the activity.
     */
    private FirebaseEventsHelper getFirebaseEventsHelper(Context context) {
        if (firebaseEventsHelper == null) {
            firebaseEventsHelper = new FirebaseEventsHelper(context);
        }
        return firebaseEventsHelper;
    }

    private void openDrawer(Object click) {
        new DrawerBSD().show(getSupportFragmentManager(), "DrawerBSD");
    }

    /**
     * Actions ending in _screen open a detail screen through the view model (case "A"). The
     * _exit_popup actions show the matching reminder sheet (case "B"). An unknown action does
     * nothing.
     */
    private void handleLocalNotificationAction(Intent intent) {
        String action = intent.getStringExtra("extra_local_notification_action");
        if ("action_open_set_wallpaper_screen".equals(action)) {
            sendFirebaseEvent("Notification_Remind_Lw", "A");
            mainViewModel.openWallpaperDetail(false);
        } else if ("action_open_remind_lw_exit_popup".equals(action)) {
            sendFirebaseEvent("Notification_Remind_Lw", "B");
            showForgotApplyWallpaperSheet(ForgotApplyWallpaperBSD.NextScreen.WALLPAPER_APPLY, "B", false);
        } else if ("action_open_set_keyboard_screen".equals(action)) {
            sendFirebaseEvent("Notification_Remind_Kb", "A");
            mainViewModel.openKeyboardDetail(false);
        } else if ("action_open_remind_kb_exit_popup".equals(action)) {
            sendFirebaseEvent("Notification_Remind_Kb", "B");
            showForgotApplyKeyboardSheet(ForgotApplyKeyboardBSD.NextScreen.KEYBOARD_DOWNLOAD, "B", false);
        }
    }

    /**
     * Cached after the first call, so it is never null here.
     */
    private FirebaseAnalytics getFirebaseAnalytics(Context context) {
        if (firebaseAnalytics == null) {
            firebaseAnalytics = FirebaseAnalytics.getInstance(context);
        }
        return firebaseAnalytics;
    }

    /**
     * On the last page (index 2) it shows the native ad and slides the slides off-screen to the
     * left by the screen width over 150 ms, then hides them. On the other pages it moves one page
     * forward.
     */
    private void onNextOnboardingClick(View v) {
        if (onboardingPager.getCurrentItem() == 2) {
            displayAd();
            DisplayMetrics metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metrics);
            onboardingSlidesContainer.animate().translationX(-metrics.widthPixels).setDuration(150L)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            onboardingSlidesContainer.setVisibility(View.GONE);
                        }
                    }).start();
        } else {
            onboardingPager.setCurrentItem(onboardingPager.getCurrentItem() + 1);
        }
    }

    /**
     * Clearing the intent keeps onResume's hasRewardExtra check from starting the reward flow a
     * second time. The pending flag is read by the wallpaper screen opener.
     */
    private void processRewardPopupIntent() {
        if (!hasRewardExtra()) {
            Log.d("Main", "processRewardPopupIntent - not launched from reward. Skipping.");
            return;
        }

        Log.d("Main", "processRewardPopupIntent");

        rewardPending = true;
        mainViewModel.openWallpaperDetail(false);
        setIntent(null);

        getFirebaseEventsHelper(this).sendDailyRewardNotificationClick();
    }

    /**
     * Tries the main keyboard package, then the alternate one. Returns null when neither can be
     * launched.
     */
    private static Intent getWaveKeyboardLaunchIntent(Context context) {
        Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(Constants.WAVE_KEYBOARD_PACKAGE);
        return launchIntent == null
                ? context.getPackageManager().getLaunchIntentForPackage(Constants.WAVE_KEYBOARD_ALT_PACKAGE)
                : launchIntent;
    }

    private void onRewardGroupClick(View view) {
        openDailyReward();
    }

    /**
     * A server notification payload takes precedence over a local action. The call screen extra is
     * removed before opening, so a later call does not open it again.
     */
    private void processIntentExtras() {
        Intent intent = getIntent();
        if (intent == null) {
            return;
        }

        if (hasNotificationExtra()) {
            if (intent.hasExtra("extra_notification_data")) {
                processWaveNotificationIntent(intent);
            } else if (intent.hasExtra("extra_local_notification_action")) {
                handleLocalNotificationAction(intent);
            }
        }

        if (intent.hasExtra("extra_open_call_screen_themes")) {
            intent.removeExtra("extra_open_call_screen_themes");
            openCallscreens();
        }
    }

    /**
     * Sends nothing when the tracker has not been set.
     */
    public static void trackEvent(String category, String action, String label) {
        Tracker tracker = analyticsTracker;
        if (tracker == null) {
            return;
        }
        tracker.send(new HitBuilders.EventBuilder().setCategory(category).setAction(action).setLabel(label).build());
    }

    /**
     * Offline, it shows an info dialog instead of the rating prompt. lastButtonAction is set
     * either way.
     */
    private void onRateClick(View view) {
        lastButtonAction = "rate_theme";
        if (Utility.isNetworkAvailable(this)) {
            trackEvent("button_click", "love_this_theme", ThemeUtils.getKeyboardDisplayName());
            Bundle bundle = new Bundle();
            bundle.putString("label", "love_this_theme");
            getFirebaseAnalytics(this).logEvent("buttonClick", bundle);
            showRateDialog(this);
        } else {
            showInfoDialog("no_title", getString(R.string.you_need_internet), getString(R.string.text_ok));
        }
    }

    /**
     * The click is logged before acting. An "app_screen" notification opens only the more_themes
     * target, and any other target does nothing. Other notifications show a dialog, but only when
     * a fragment transaction is still allowed.
     */
    private void processWaveNotificationIntent(Intent intent) {
        WaveNotification notification = (WaveNotification) intent.getSerializableExtra("extra_notification_data");
        FirebaseAnalytics analytics = getFirebaseAnalytics(this);
        if (analytics == null) {
            Log.d("Main", "processWaveNotificationsIntent - firebaseAnalytics null");
            FirebaseHelper.log("Main", "processWaveNotificationsIntent - firebaseAnalytics null");
        } else {
            analytics.logEvent("Notification", WaveNotificationsHelper.createEventBundle("click", notification));
        }

        Bundle args = new Bundle();
        args.putSerializable("extra_notification_data", notification);

        if ("app_screen".equals(notification.action)) {
            String appScreen = notification.target;
            switch (appScreen) {
                case "more_themes":
                    startActivity(new Intent(this, MoreThemesActivity.class));
                    break;
            }
            return;
        }

        FragmentManager fm = getSupportFragmentManager();
        if (!isDestroyed() && !fm.isStateSaved()) {
            WaveNotificationDialog notificationDialog = new WaveNotificationDialog();
            notificationDialog.setArguments(args);
            notificationDialog.show(fm, "WaveNotificationDialog");
        } else {
            Log.d("Main", "processNotificationsIntent - activity destroyed. Skipping notification dialog.");
            FirebaseHelper.log("Main", "processNotificationsIntent - activity destroyed. Skipping notification dialog.");
        }
    }

    private boolean hasSkipStartupAdExtra() {
        Intent intent = getIntent();
        if (intent == null) {
            return false;
        }
        return intent.hasExtra("extra_skip_startup_ad");
    }

    /**
     * Reads link data from the current intent on each resume. processDeepLink then clears the
     * intent, so the same link is not processed twice.
     */
    private void checkDeepLink() {
        if (!Utility.isDeepLinkEnabled(this)) {
            return;
        }
        try {
            AppLinkData appLinkData = AppLinkData.createFromActivity(this);
            if (appLinkData != null) {
                processDeepLink(appLinkData);
            }
        } catch (Exception e) {
            FirebaseHelper.logException(new Exception("Deeplink error", e));
        }
    }

    private static void onTabConfigured(TabLayout.Tab tab, int position) {
    }

    /**
     * Returns early until setupMainScreen has found the badge. When the chests variant is off, the
     * reward group is hidden and nothing else changes.
     */
    private void updateRewardBadge() {
        if (rewardBadge == null) {
            return;
        }
        if (!Split02Chests.get().enabled) {
            rewardGroup.setVisibility(View.GONE);
            return;
        }
        boolean hasReward = RewardSettings.isGiftAvailable(this);
        // In the daily-reward layout the badge is hidden. The hint shimmer runs only when a gift
        // is available and both the set-keyboard and set-wallpaper clicks have been recorded.
        if (Split08.get().showDailyReward) {
            rewardGroup.setVisibility(View.GONE);
            rewardBadge.setVisibility(View.GONE);
            if (hasReward && ThemeSettings.isClickSetKeyboard(this) && ThemeSettings.isClickSetWallpaper(this)) {
                startHintAnimation();
            } else {
                stopHintAnimation();
            }
        } else {
            rewardGroup.setVisibility(View.VISIBLE);
            rewardBadge.setVisibility(!hasReward ? View.GONE : View.VISIBLE);
        }
        rewardGroup.setVisibility(View.GONE);
    }

    /**
     * The performance trace is stopped in onMobileAdsInitialized, whose callback also receives the
     * start time captured here.
     */
    private void initMobileAds() {
        long mobileAdsInitStartTime = System.currentTimeMillis();
        String traceName = SessionStats.isFirstSession(getApplication()) ? "f_mobile_ads_init" : "mobile_ads_init";
        mobileAdsTrace = FirebasePerformance.getInstance().newTrace(traceName);
        mobileAdsTrace.start();
        MobileAds.initialize(this, status -> onMobileAdsInitialized(mobileAdsInitStartTime, status));
    }

    /**
     * After completion it just mirrors the animation's value, rounded up: 0.994 shows 100%. Before
     * that, progress is elapsed time over 8000 ms, capped at 1, so 6000 ms shows 75%. The funny
     * text changes when more than 2.4 s have passed since the last change.
     */
    private void onSplashProgressUpdate(long totalSubProgressDuration, ValueAnimator valueAnimator) {
        if (progressFinished) {
            setSplashProgress((int) Math.ceil(splashProgress.getProgress() * 100.0F));
            return;
        }

        if (progressStartTime <= 0L) {
            return;
        }

        long currentTime = System.currentTimeMillis();
        progressElapsed = currentTime - progressStartTime;

        // Rotate the funny text every 2.4 seconds
        if (currentTime - lastFunnyTextTime > 2400L) {
            lastFunnyTextTime = currentTime;
            showRandomFunnyText();
        }
        float rawProgress = (float) progressElapsed / totalSubProgressDuration;
        if (rawProgress > 1.0F) {
            rawProgress = 1.0F;
        }
        splashProgress.setProgress(rawProgress);
        setSplashProgress((int) (rawProgress * 100.0F));
    }

    /**
     * Rebuilds the button texts from a context using the locale chosen in the app. The onboarding
     * texts are rewritten only on page 0, because other pages get theirs from the pager callback.
     * A null context is reported instead of thrown.
     */
    private void refreshLocalizedStrings() {
        // Refresh localized strings in case the UI language changed.
        Configuration config = new Configuration(getResources().getConfiguration());
        config.setLocale(Lingver.getInstance().getLocale());
        Context localizedContext = createConfigurationContext(config);
        if (localizedContext != null) {
            setKeyboardButton.setText(localizedContext.getText(R.string.apply_theme).toString());
            setBestLiveWallpaperButton.setText(localizedContext.getText(R.string.best_live_wallpapers).toString());
            setKeyboardThemeButton.setText(localizedContext.getText(R.string.keyboard_themes).toString());
            moreThemesButton.setText(localizedContext.getText(R.string.more).toString());
            csaSettingsText.setText(localizedContext.getText(R.string.call_screen_animations).toString());
            bestThemeText.setText(localizedContext.getText(R.string.best_app_text).toString());
            if (onboardingPage == 0) {
                onboardingTitle.setText(localizedContext.getText(R.string.onboarding_page_1_title).toString());
                onboardingNextText.setText(localizedContext.getText(R.string.next).toString());
            }
        } else {
            FirebaseHelper.log("Main", "refreshStringsForCurrentLanguage > language > " + Lingver.getInstance().getLocale().getLanguage());
            FirebaseHelper.logException(new IllegalStateException("localizedContext is null"));
        }
    }

    /**
     * Shows both the overlay and the static loading layout. hideStartLoading and hideStaticLoading
     * hide them separately.
     */
    public void showLoadingOverlay() {
        loadingOverlay.setVisibility(View.VISIBLE);
        staticLoadingLayout.setVisibility(View.VISIBLE);
    }

    // Prepares the main screen views and behaviour
    public void setupMainScreen() {
        // The bottom native area is hidden when either hide flag is set. The compact and full
        // variants leave it invisible but still take up space, ready for an ad.
        Split10 config = Split10.fetchVariant();

        if (!config.hideBottomNative && !config.hideBottomNativeAlt) {
            if (config.compactBottomNative) {
                nativeMaxHeight.setVisibility(View.GONE);
                nativeBottom.setVisibility(View.INVISIBLE);
                onCompactBottomNative();
            } else if (config.fullBottomNative) {
                nativeMaxHeight.setVisibility(View.GONE);
                nativeBottom.setVisibility(View.INVISIBLE);
                onFullBottomNative();
            }
        } else {
            nativeBottom.setVisibility(View.GONE);
        }

        onMainScreenExtras();

        LocalNotificationsHelper.schedule(this);

        // LocalNotificationsHelper.schedule runs each time the home screen is set up.
        ConfigResponse configResponse = ConfigResponse.load(this);
        if (!configResponse.isEmpty() && configResponse.hasLiveWallpaper()) {
            hasLiveWallpaper = true;
        }

        Bundle bundleMainScreen = new Bundle();
        bundleMainScreen.putString("Screen", "main_screen");
        getFirebaseAnalytics(this).logEvent("Show_Screen", bundleMainScreen);

        Log.d("Main", "haslive: " + hasLiveWallpaper);

        rewardBadge = findViewById(R.id.main_reward_badge);
        rewardGroup = findViewById(R.id.main_reward_group);
        rewardGroup.setOnClickListener(this::onRewardGroupClick);

        ImageView setKeyboardAnimImage = findViewById(R.id.main_anim_setkeyboard);
        ImageView setWallpaperAnimImage = findViewById(R.id.main_anim_setwallpaper);
        ImageView moreThemesAnimImage = findViewById(R.id.more_themes_anim);
        View rateTheme = findViewById(R.id.rate_theme);
        ImageView bestThemeAnimImage = findViewById(R.id.best_theme_anim);

        ThemeSettings.getMainFeature(this).equals("lw");

        // With Lottie buttons these click listeners are not set; only the rate button is wired in
        // both cases.
        if (!SplitHome.get().useLottieButtons) {
            setKeyboardButton.setOnClickListener(buttonClickListener);
            setWallpaperButton.setOnClickListener(buttonClickListener);
            moreThemesButton.setOnClickListener(buttonClickListener);
            bestThemeParent.setOnClickListener(buttonClickListener);
            dailyRewardButton.setOnClickListener(buttonClickListener);
            callscreensButton.setOnClickListener(buttonClickListener);
            setBestLiveWallpaperButton.setOnClickListener(buttonClickListener);
            setKeyboardThemeButton.setOnClickListener(buttonClickListener);
        }
        rateTheme.setOnClickListener(this::onRateClick);

        View bestThemeAdLogo = findViewById(R.id.best_theme_ad_logo);

        if (SplitWTA.get().hideAdLogo) {
            bestThemeAdLogo.setVisibility(View.GONE);
        } else {
            bestThemeAdLogo.setVisibility(View.VISIBLE);
        }

        if (!OnboardingConfigHelper.getWallpaperButtonText().isEmpty()) {
            setWallpaperButton.setText(OnboardingConfigHelper.getWallpaperButtonText());
        }

        bestThemeText.setText(ThemeSettings.getBestAppText(this));

        if (Split01FsAd.get().hideBestTheme) {
            bestThemeParent.setVisibility(View.GONE);
        } else {
            bestThemeParent.setVisibility(View.VISIBLE);
        }

        // The fixed visibilities that follow run after this branch and take precedence. For
        // example, slot3AdLogo ends up hidden whichever branch ran.
        if (Split08.get().showDailyReward) {
            moreThemesButton.setVisibility(View.GONE);
            slot3AdLogo.setVisibility(View.GONE);
            dailyRewardButton.setVisibility(View.VISIBLE);
        } else {
            moreThemesButton.setVisibility(View.VISIBLE);
            slot3AdLogo.setVisibility(View.VISIBLE);
            dailyRewardButton.setVisibility(View.GONE);
        }

        callscreensButton.setVisibility(View.VISIBLE);
        slot3AdLogo.setVisibility(View.GONE);
        animatedCallScreen.setVisibility(View.VISIBLE);
        setKeyboardButton.setVisibility(View.GONE);
        setBestLiveWallpaperButton.setVisibility(View.VISIBLE);
        setKeyboardThemeButton.setVisibility(View.VISIBLE);
        moreThemesParent.setVisibility(View.GONE);

        // Intent extras are processed only after the screen is marked as seen and its views are in
        // place.
        ThemeSettings.setMainScreenSeen(this, true);

        processIntentExtras();
        updateRewardBadge();

        // When the language screen opens, onboarding is set up 200 ms later behind it, and this
        // method returns before recording onboarding as shown. onResume records it when
        // LanguageActivity returns.
        if (OnboardingConfigHelper.shouldShowLanguageScreen(this)) {
            SessionStats.onLanguageScreenShown(this);
            openLanguageActivity();
            if (OnboardingConfigHelper.shouldShowOnboarding(this)) {
                mainHandler.postDelayed(this::setupOnboardingPager, 200L);
            }
            return;
        }
        if (OnboardingConfigHelper.shouldShowOnboarding(this)) {
            setupOnboardingPager();
            SessionStats.onOnboardingShown(this);
        }
    }

    /**
     * Equivalent to handleSetWallpaper(false), which lets the view model choose the next screen.
     */
    public void onSetWallpaperClicked() {
        handleSetWallpaper(false);
    }

    public void showLoadingScreen() {
        findViewById(R.id.loadingScreen).setVisibility(View.VISIBLE);
    }

    /**
     * Offline, it only shows a toast. With no cached wallpapers it fetches with a dialog, and
     * onWallpapersLoaded calls back into onSetWallpaperClicked. With true, the detail screen opens
     * directly without an interstitial; with false, the view model decides.
     */
    public void handleSetWallpaper(boolean openSetScreen) {
        if (!Utility.isNetworkAvailable(this)) {
            Toast.makeText(this, "Please enable your internet connection to continue", Toast.LENGTH_LONG).show();
            return;
        }
        List wallpaperModelList = AppContentHelper.get().getWallpapers(this);
        if (wallpaperModelList == null || wallpaperModelList.isEmpty()) {
            fetchWallpapers(true);
            return;
        }

        mainViewModel.clearNextAction();
        lastButtonAction = "set_wallpaper";
        trackEvent("button_click", "set_wallpaper", ThemeUtils.getKeyboardDisplayName());
        Log.d("event", "event: buttonClick");

        Bundle bundle = new Bundle();
        bundle.putString("label", "set_wallpaper");
        FirebaseAnalytics analytics = getFirebaseAnalytics(this);
        analytics.logEvent("buttonClick", bundle);

        if (openSetScreen) {
            mainViewModel.openWallpaperDetail(false);
        } else {
            mainViewModel.onWallpaperDetailClick();
        }
    }

    /**
     * Offline, it skips the wait and shows the home screen at once. Otherwise the timeout is
     * truncated to whole seconds (7500 ms gives 7), and a worker thread waits for ads before
     * onStartupFinished runs on the main thread.
     */
    public void startApp() {
        if (startAppRunning) {
            return;
        }
        startAppRunning = true;

        appStartTime = System.currentTimeMillis();

        if (!Utility.isNetworkAvailable(this)) {
            splashLoadingDone = true;
            hideStartLoading();
            setupMainScreen();
            return;
        }

        startAdsLoaderIfNeeded();
        final int splashTimeoutSeconds = (int) TimeUnit.MILLISECONDS.toSeconds(OnboardingConfigHelper.getSplashTimeout());
        startTime = System.currentTimeMillis();
        new Thread(new Runnable() {
            // Runs on the main thread after the wait, and stops at the first step that leaves the
            // screen. Paused: retry in onResume. Fullscreen ad shown. Interstitial started with
            // request code 100. Overlay settings opened. Reward flow started. Each of these sets a
            // flag for onResume. Only when none applies does the home screen appear here.
            private void onStartupFinished(boolean fromReward) {
                if (isDestroyed()) {
                    Log.d("Main", "startApp - Activity destroyed. Skipping.");
                    return;
                }

                if (!mainViewModel.isInitialized()) {
                    mainViewModel.initAds();
                }

                // Ads are marked dismissed before the checks below, whichever of them ends up
                // showing something.
                mainViewModel.markAdsDismissed();

                if (AppState.get().activityState.isPaused()) {
                    Log.d("Main", "startApp - Activity paused. Skipping.");
                    pendingFullscreenAd = true;
                    return;
                }

                if (startupFullscreenAd.isLoaded()) {
                    Log.d("Main", "startupFullscreenNative.isLoaded");
                    if (startupFullscreenAd.show()) {
                        interstitialReturned = true;
                        return;
                    }
                } else {
                    Log.d("Main", "startupFullscreenNative not loaded");
                }

                if (mainViewModel.isInterstitialReady()) {
                    interstitialReturned = true;
                    startInterstitialActivity();
                    return;
                }

                // The home native ad is shown here only when neither the language screen nor
                // onboarding will cover the home screen.
                if (!OnboardingConfigHelper.shouldShowLanguageScreen(Main.this)
                        && !OnboardingConfigHelper.shouldShowOnboarding(Main.this)) {
                    displayAd();
                }

                if (requestOverlayPermissionIfNeeded()) {
                    requestDrawPermissionAndSubscribe();
                    interstitialReturned = true;
                    return;
                }

                if (fromReward) {
                    processRewardPopupIntent();
                    interstitialReturned = true;
                    return;
                }

                hideStartLoading();
                setupMainScreen();
            }

            @Override
            public void run() {
                // Work on this thread is limited to polling and sleeping. View changes go through
                // mainHandler.post.
                loadingProgress = 0.0F;

                boolean fromNotification = hasNotificationExtra();
                boolean fromReward = hasRewardExtra();
                boolean rewardPopupPending = isRewardPopupPending();
                boolean skipStartupAd = hasSkipStartupAdExtra();

                // Wait in 0.5 s steps until the ads are ready or the timeout is reached
                while (loadingProgress < splashTimeoutSeconds) {
                    // Ready means: with the startup ad enabled, the interstitial is ready, or the
                    // cooldown is active with no native pending. With it disabled, no native is
                    // pending. Notification, reward, skip and restored starts count as ready at
                    // once.
                    boolean interstitialReady = mainViewModel.isInterstitialReady();
                    boolean cooldownActive = mainViewModel.isFullscreenCooldownActive();
                    boolean startupAdEnabled = OnboardingConfigHelper.isStartupAdEnabled();
                    boolean nativeNotPending = !mainViewModel.isNativePending();
                    boolean skipWaiting = fromNotification || rewardPopupPending || skipStartupAd || restoredFromState;

                    boolean ready = true;
                    if ((startupAdEnabled ? !interstitialReady && (!cooldownActive || !nativeNotPending) : !nativeNotPending)
                            && !skipWaiting) {
                        ready = false;
                    }

                    // Readiness counts only from 4 s on. Example: timeout 10 and ready from the
                    // start means 9 passes of 500 ms, so the wait ends after 4.5 s. If it is never
                    // ready there are 20 passes, 10 s in total. A timeout of 3 s never reaches
                    // this check and always logs a timeout.
                    if (loadingProgress >= 4.0F && ready) {
                        lastAdShownTime = System.currentTimeMillis();
                        loadingProgress = splashTimeoutSeconds;
                    }

                    loadingProgress = loadingProgress + 0.5F;
                    SystemClock.sleep(500L);
                }

                long adsReadyTime = lastAdShownTime;
                if (adsReadyTime > 0L) {
                    // Whole seconds from the start of the wait to when readiness was seen,
                    // truncated by integer division.
                    int elapsedSeconds = (int) (adsReadyTime - startTime) / 1000;
                    Bundle bundle = new Bundle();
                    bundle.putInt("value", elapsedSeconds);
                    FirebaseAnalytics.getInstance(Main.this).logEvent("wait_ads_success_time_seconds", bundle);
                } else {
                    FirebaseAnalytics.getInstance(Main.this).logEvent("wait_ads_timeout", new Bundle());
                }

                completeSplashProgress();

                // Leaves time for the full bar and 100% to be seen before the splash is removed.
                SystemClock.sleep(400L);

                loadingEndTime = System.currentTimeMillis();

                logLoadingProfile();
                // Set before posting, so the native ad callbacks accept results from this point
                // on.
                splashLoadingDone = true;
                mainHandler.post(() -> onStartupFinished(fromReward));
            }
        }).start();
    }

    public void refreshMainScreen() {
    }

    /**
     * Codes 1234 and 4321 are wallpaper set requests: on RESULT_OK the matching "default" or
     * "alternate" marker is stored, and the set is logged for any result. Code 100 is the startup
     * interstitial, and code 107 is LanguageActivity.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (1234 == requestCode || 4321 == requestCode) {
            if (requestCode == 1234 && resultCode == RESULT_OK) {
                WallpaperPlaybackManager.putString(this, "wallpaper_set", "default");
            } else if (requestCode == 4321 && resultCode == RESULT_OK) {
                WallpaperPlaybackManager.putString(this, "wallpaper_set", "alternate");
            }

            logWallpaperSet(WallpaperPlaybackManager.getString(this, "wallpaper_shortname"));

            if (RESULT_OK == resultCode) {
                wallpaperSetSuccess = true;
            }
        }

        if (100 == requestCode) {
            interstitialReturned = true;
            if (RESULT_OK == resultCode) {
                mainViewModel.onInterstitialShown();
            }
        }

        if (107 == requestCode) {
            languageChanged = true;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Ignored during the splash wait. On the onboarding slides it moves one page back and never
     * exits, even on page 0.
     */
    @Override
    public void onBackPressed() {
        if (!splashLoadingDone) {
            Log.d("Main", "onBackPressed - Splash Loading not finished yet. Skipping.");
            return;
        }
        if (onboardingSlidesContainer.getVisibility() == View.VISIBLE) {
            if (onboardingPager.getCurrentItem() != 0) {
                onboardingPager.setCurrentItem(onboardingPager.getCurrentItem() - 1);
            }
            return;
        }

        boolean isWaveKeyboardInstalled = isWaveKeyboardInstalled(this);
        boolean isMainFeatureLw = ThemeSettings.isMainFeatureLw(this);
        boolean isSetKeyboardClicked = ThemeSettings.isClickSetKeyboard(this);
        boolean isGetKeyboardClicked = ThemeSettings.isClickGetKeyboard(this);
        boolean isSetWallpaperClicked = ThemeSettings.isClickSetWallpaper(this);
        boolean isApplyWallpaperClicked = ThemeSettings.isClickApplyWallpaper(this)
                || ThemeSettings.isClickPopupExitApplyLw(this);

        Log.d("Main", "onBackPressed -"
                + "\n isWaveKeyboardInstalled " + isWaveKeyboardInstalled
                + "\n isMainFeatureLw " + isMainFeatureLw
                + "\n isSetKeyboardClicked " + isSetKeyboardClicked
                + "\n isGetKeyboardClicked " + isGetKeyboardClicked
                + "\n isSetWallpaperClicked " + isSetWallpaperClicked
                + "\n isApplyWallpaperClicked " + isApplyWallpaperClicked
                + "\n");

        // With the exit popup variant off: if the keyboard app is installed the app closes,
        // otherwise the exit dialog offers the download.
        if (!SplitPopupExit.get().enabled) {
            if (isWaveKeyboardInstalled) {
                finishApp();
            } else {
                showExitDialog();
            }
            return;
        }

        AppAttrib pairedWallpaper = ConfigResponse.load(this).pairedLW;
        // For the live wallpaper feature the reminders go in order: wallpaper not set (case 1),
        // set but not applied (2), keyboard not set (3), keyboard app missing (5). A missing
        // paired wallpaper closes the app instead of cases 1 and 2. When every step is done, the
        // app closes.
        if (isMainFeatureLw) {
            if (!isSetWallpaperClicked) {
                if (pairedWallpaper == null) {
                    finishApp();
                    return;
                }
                showForgotApplyWallpaperSheet(ForgotApplyWallpaperBSD.NextScreen.WALLPAPER_DETAIL, "1", true);
            } else if (isSetWallpaperClicked && !isApplyWallpaperClicked) {
                if (pairedWallpaper == null) {
                    finishApp();
                    return;
                }
                showForgotApplyWallpaperSheet(ForgotApplyWallpaperBSD.NextScreen.WALLPAPER_APPLY, "2", true);
            } else if (isSetWallpaperClicked && isApplyWallpaperClicked && !isSetKeyboardClicked) {
                showForgotApplyKeyboardSheet(ForgotApplyKeyboardBSD.NextScreen.KEYBOARD_DETAIL, "3", true);
            } else if (isSetWallpaperClicked && isApplyWallpaperClicked && isSetKeyboardClicked && !isWaveKeyboardInstalled) {
                showForgotApplyKeyboardSheet(ForgotApplyKeyboardBSD.NextScreen.KEYBOARD_DOWNLOAD, "5", true);
            } else {
                finishApp();
            }
        } else if (!isSetWallpaperClicked) {
            if (pairedWallpaper == null) {
                finishApp();
                return;
            }
            showForgotApplyWallpaperSheet(ForgotApplyWallpaperBSD.NextScreen.WALLPAPER_DETAIL, "8", true);
        } else if (isSetWallpaperClicked && !isApplyWallpaperClicked) {
            if (pairedWallpaper == null) {
                finishApp();
                return;
            }
            showForgotApplyWallpaperSheet(ForgotApplyWallpaperBSD.NextScreen.WALLPAPER_APPLY, "9", true);
        } else if (!isSetKeyboardClicked) {
            showForgotApplyKeyboardSheet(ForgotApplyKeyboardBSD.NextScreen.KEYBOARD_DETAIL, "6", true);
        } else if (isSetKeyboardClicked && !isGetKeyboardClicked && !isWaveKeyboardInstalled) {
            showForgotApplyKeyboardSheet(ForgotApplyKeyboardBSD.NextScreen.KEYBOARD_DOWNLOAD, "7", true);
        } else {
            finishApp();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The subjects and the loading dialog are created before anything that can emit to them or
        // dismiss them: the deferred deep link callback and the fetch handlers.
        super.onCreate(savedInstanceState);

        deepLinkSubject = PublishSubject.create();
        configSubject = BehaviorSubject.create();
        loadingDialog = new LoadingDialog(this);

        if (Utility.isDeepLinkEnabled(this)) {
            AppLinkData.fetchDeferredAppLinkData(this, links -> processDeepLink(links));
        }

        InstalledAppRepository.get().setContext(this);
        InstalledAppRepository.get().fetchInstalledApps("app onCreate()");
        SessionStats.startSession(this);

        // Reset settings
        ThemeSettings.setAdsImpressionsThisSession(this, 0);
        ThemeSettings.setAdsClicksThisSession(this, 0);
        ThemeSettings.setInterstImpressionsThisSession(this, 0);
        ThemeSettings.setInterstitialAdsClicksThisSession(this, 0);
        ThemeSettings.setNativeAdsClicksThisSession(this, 0);

        // Only a fresh start clears the remembered visible screen and carousel. A recreated
        // activity keeps them.
        if (savedInstanceState == null) {
            ThemeSettings.setCurrVisibleScreen(this, "");
            ThemeSettings.setCurrVisibleCarouselShortname(this, "");
        }

        setContentView(R.layout.activity_main);

        // Read by the splash wait loop, which skips waiting after recreation.
        restoredFromState = savedInstanceState != null;

        setWallpaperLabel = getString(R.string.set_wallpaper);

        animatedCallScreen = findViewById(R.id.animatedCallScreen);
        animatedCallScreen.setOnClickListener(csaClickListener);

        btnCsa = findViewById(R.id.btn_csa);
        btnCsa.setOnClickListener(csaClickListener);
        btnCsa.setVisibility(View.GONE);

        eventQueue = new ConcurrentLinkedQueue<>();
        try {
            appVersionCode = Integer.toString(getPackageManager().getPackageInfo(getPackageName(), 0).versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // Rating notification after 600000 ms (10 minutes). The timer is cancelled in onDestroy if
        // the activity ends first.
        ratingTimer.schedule(ratingTask, 600000L); // 10 minutes

        // The view model must exist before initConsent, since any consent path can reach startApp,
        // which uses it at once.
        mainViewModel = ViewModelProviders.of(this).get(MainViewModel.class);
        mainViewModel.getLoadingLiveData().observe(this, loadingObserver);
        mainViewModel.getActionLiveData().observe(this, userActionObserver);
        mainViewModel.readInstallReferrer();

        rewardsViewModel = ViewModelProviders.of(this).get(RewardsViewModel.class);

        callScreenDownloadHelper = new CallScreenDownloadHelper(this);

        ConfigManager.get().onAvailableRequest(this, response -> onConfigAvailable(response));

        onCreateExtras();

        oneDayCooldown = new TimeCooldownUtil(this, "one_day_after", TimeUnit.DAYS.toMillis(1000L));
        if (oneDayCooldown.isExpired()) {
            oneDayCooldown.reset();
        }
        startupFullscreenAd = NativeFullscreenAd.instance;

        AppState.get().activityState = AppState.ActivityState.Created;

        // Home views are bound before the overlay is shown and before the split layout is inflated
        // into main_parent. The splash views are bound after inflation, and initConsent runs last
        // because its fast path starts the splash animations immediately.
        bindHomeViews();
        maybeShowWaveNotifications();
        showLoadingOverlay();

        ViewGroup mainParent = findViewById(R.id.main_parent);
        mainParent.addView(LayoutInflater.from(this).inflate(SplitHome.get().layoutId, mainParent, false));
        showLoadingScreen();
        bindSplashViews();

        initConsent();

        splitInstallManager = SplitInstallManagerFactory.create(this);
        splitInstallManager.registerListener(splitInstallStateListener);

        mainViewModel.installDynamicModules();

        // A stored test color sends the test deep link event while the incremented counter stays
        // at 3 or below. For example, the fourth launch counts 4 and sends nothing.
        String deeplinkColor = ThemeSettings.getColor(this);
        if (StringUtils.isNotEmpty(deeplinkColor) && !"nocolor".equals(deeplinkColor)
                && ThemeSettings.incrementTestDeeplinkCount(this) <= 3) {
            sendTestDeeplinkEvent();
        }
        preloadContent();

        FirebaseAnalytics.getInstance(this).logEvent("show_home_screen", new Bundle());
    }

    /**
     * Marks the state destroyed, so AppState reflects it, before releasing the listener, the
     * subscriptions, the dialog and the rating timer.
     */
    @Override
    protected void onDestroy() {
        AppState.get().activityState = AppState.ActivityState.Destroyed;
        splitInstallManager.unregisterListener(splitInstallStateListener);
        if (!disposables.isDisposed()) {
            disposables.clear();
        }
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
        ratingTimer.cancel();
        super.onDestroy();
    }

    /**
     * Delivered through GlobalEventBus, and only while the activity is registered between onStart
     * and onStop.
     */
    @Subscribe
    public void onExitAppEvent(ExitAppEvent event) {
        finishApp();
    }

    /**
     * Keeps getIntent current, so the notification, reward and deep link checks see the newest
     * extras, for example after restartMain.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
    }

    /**
     * The paused state is what onStartupFinished checks to postpone the startup ad. Cancelling the
     * timer stops native reloads while the activity is not visible.
     */
    @Override
    protected void onPause() {
        AppState.get().activityState = AppState.ActivityState.Paused;

        if (adTimer != null) {
            adTimer.cancel();
        }

        super.onPause();
    }

    /**
     * The first part retries a startup ad deferred by a pause. If the fullscreen ad shows, it
     * returns at once, and the home screen is set up on the next resume. If no ad is available,
     * interstitialReturned makes the block below set up the home screen right away.
     */
    @Override
    protected void onResume() {
        super.onResume();

        Log.d("Main", "onResume");

        AppState.get().activityState = AppState.ActivityState.Resumed;
        ThemeSettings.setCurrVisibleScreen(this, "home");
        ThemeSettings.setCurrVisibleCarouselShortname(this, "");

        onResumeExtras();
        checkDeepLink();
        DailyReceiver.scheduleNext(this);
        refreshLocalizedStrings();

        if (languageChanged) {
            if (!OnboardingConfigHelper.shouldShowOnboarding(this)) {
                displayAd();
            }
            SessionStats.onOnboardingShown(this);
        }

        if (pendingFullscreenAd) {
            pendingFullscreenAd = false;
            if (startupFullscreenAd.isLoaded() && startupFullscreenAd.show()) {
                // As after the splash, the home screen is finished here once the ad has closed.
                interstitialReturned = true;
                return;
            } else if (mainViewModel.isInterstitialReady()) {
                startInterstitialActivity();
            } else {
                interstitialReturned = true;
            }
        }

        // Repeats the tail of onStartupFinished after returning from an ad or settings: the
        // overlay request, then the reward flow, then the home screen. The flag is cleared only on
        // the last path.
        if (interstitialReturned) {
            if (requestOverlayPermissionIfNeeded()) {
                requestDrawPermissionAndSubscribe();
                interstitialReturned = true;
                return;
            }
            if (hasRewardExtra()) {
                processRewardPopupIntent();
                interstitialReturned = true;
                return;
            }
            interstitialReturned = false;
            hideStartLoading();
            setupMainScreen();
        }

        enableMainButtons();

        updateRewardBadge();

        if (wallpaperSetSuccess) {
            wallpaperSetSuccess = false;
            Toast.makeText(this, R.string.wallpaper_set_success, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Registering here and unregistering in onStop limits bus events to the started period.
        // AutoDispose ends the reward state subscription below at the matching ON_STOP.
        GlobalEventBus.register(this);

        ((ObservableSubscribeProxy) rewardsViewModel.getUiStateStream()
                .filter(state -> isRewardStateNotReady((RewardsViewModel.UiState) state))
                .observeOn(AndroidSchedulers.mainThread())
                .as(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(this))))
                .subscribe(state -> onRewardStateChanged((RewardsViewModel.UiState) state),
                        e -> logUiStateError((Throwable) e));

        // The native ad is shown when neither onboarding nor the language screen is due, or once a
        // native result has already arrived.
        if (!OnboardingConfigHelper.shouldShowOnboarding(this) && !OnboardingConfigHelper.shouldShowLanguageScreen(this)
                || nativeAdUnavailable) {
            displayAd();
        }
        if (interstitialReturned) {
            hideStartLoading();
        }
    }

    /**
     * Unregisters from the bus and disposes the call screen download helper, if it exists, when
     * the activity stops.
     */
    @Override
    public void onStop() {
        GlobalEventBus.unregister(this);
        CallScreenDownloadHelper helper = this.callScreenDownloadHelper;
        if (helper != null) {
            helper.dispose();
        }
        super.onStop();
    }

    /**
     * Runs on the rating Timer's thread. It posts at most once, because the stored
     * "rating_notification" value becomes "1", and only when the main keyboard package is
     * installed. FLAG_IMMUTABLE is added from API 31, where the mutability flag must be given. The
     * fixed id 12345 replaces any earlier copy.
     */
    public void showRatingNotification() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        if (prefs.getString("rating_notification", "").equals("")
                && isPackageInstalled(this, Constants.WAVE_KEYBOARD_PACKAGE)) {
            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this, LocalNotificationsHelper.createChannel(this))
                    .setSmallIcon(R.drawable.ic_stat_default)
                    .setColor(getResources().getColor(R.color.w_color))
                    .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.icon))
                    .setAutoCancel(true)
                    .setContentTitle(getString(R.string.noti_rate_title))
                    .setContentText(getString(R.string.noti_rate_second_half));

            Intent notificationIntent = new Intent(Intent.ACTION_VIEW);
            notificationIntent.setData(Uri.parse("market://details?id=" + ThemeUtils.getKeyboardPackageName()));
            PendingIntent intent = PendingIntent.getActivity(this, 0, notificationIntent, Build.VERSION.SDK_INT >= 31 ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE : PendingIntent.FLAG_UPDATE_CURRENT);
            mBuilder.setContentIntent(intent);
            NotificationManager noti = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            noti.notify(12345, mBuilder.build());
            prefs.edit().putString("rating_notification", "1").apply();
        }
    }

    /**
     * Removes the overlay, stops both splash animations and hides the loading screen when it
     * exists. The static loading layout is handled separately by hideStaticLoading.
     */
    public void hideStartLoading() {
        Log.d("Main", "hideStartLoading ");
        loadingOverlay.setVisibility(View.GONE);
        hideSplashAnimations();
        View loadingScreen = findViewById(R.id.loadingScreen);
        if (loadingScreen != null) {
            loadingScreen.setVisibility(View.GONE);
        }
    }

    /**
     * Called as soon as a consent path starts the splash, so the static placeholder gives way to
     * the animated splash.
     */
    public void hideStaticLoading() {
        staticLoadingLayout.setVisibility(View.GONE);
    }

    /**
     * Restarts the given AnimatorSet each time it ends, so the hint loops. Once cancelled, the
     * repeater detaches and never restarts the set again, even though onAnimationEnd still arrives
     * after the cancel.
     */
    private static class AnimatorSetRepeater extends AnimatorListenerAdapter {
        boolean cancelled = false;
        private AnimatorSet animatorSet;

        public AnimatorSetRepeater(AnimatorSet target) {
            this.animatorSet = target;
        }

        @Override
        public void onAnimationCancel(Animator animation) {
            cancelled = true;
            animatorSet.removeListener(this);
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            if (!cancelled) {
                animatorSet.start();
            }
        }
    }

    /**
     * Posted on GlobalEventBus; onExitAppEvent closes this activity through finishApp.
     */
    public static class ExitAppEvent {
    }
}
