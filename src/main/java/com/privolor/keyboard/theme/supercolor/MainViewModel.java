/*
 * Keeps the main screen's navigation and ad state across configuration changes and turns
 * navigation requests into UserAction values posted on actionLiveData. Each open method records
 * the action, then posts an interstitial variant, a native full-screen variant or the plain
 * action, based on canShowAd and the readiness of the loaders taken in initAds. Before initAds
 * those loaders are null, so every navigation posts the plain action. canShowAd reads three flags
 * that the open methods and markAdsDismissed update, which spaces ads apart. Other members read
 * the install referrer once, request missing dynamic feature modules, and pass through to the
 * shared MainAdsLoader.
 */
package com.privolor.keyboard.theme.supercolor;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MediatorLiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;
import com.google.android.play.core.splitinstall.SplitInstallManager;
import com.google.android.play.core.splitinstall.SplitInstallManagerFactory;
import com.google.android.play.core.splitinstall.SplitInstallRequest;
import com.privolor.keyboard.theme.TimeCooldownUtil;
import com.privolor.keyboard.theme.supercolor.ads.AdConfigHelper;
import com.privolor.keyboard.theme.supercolor.ads.AdStatus;
import com.privolor.keyboard.theme.supercolor.ads.AdmobInterstitialLoader;
import com.privolor.keyboard.theme.supercolor.ads.AdmobNativeBufferedLoader;
import com.privolor.keyboard.theme.supercolor.ads.AdmobNativeLoader;
import com.privolor.keyboard.theme.supercolor.ads.MainAdsLoader;
import com.privolor.keyboard.theme.supercolor.ads.NativeAdResult;
import com.privolor.keyboard.theme.supercolor.ads.NativeAdResultAdmobUnified;
import com.privolor.keyboard.theme.supercolor.ads.NativeFullscreenAd;
import com.privolor.keyboard.theme.supercolor.settings.ThemeSettings;
import com.privolor.keyboard.theme.utils.FirebaseHelper;
import com.privolor.keyboard.theme.utils.RefCatcher;
import com.privolor.livewallpaper.util.AppState;

import io.reactivex.Observable;

public class MainViewModel extends AndroidViewModel {
    private MutableLiveData loadingLiveData;
    private MainAdsLoader adsLoader;
    private AdmobInterstitialLoader interstitialLoader;
    private NativeFullscreenAd nativeFullscreenAd;
    /**
     * Holds the next UserAction, or null after clearNextAction; initAds also registers the two ad
     * status LiveData as its sources.
     */
    private MediatorLiveData actionLiveData;
    /**
     * Play Core split install manager used both to request the dynamic modules and to check which
     * are installed.
     */
    SplitInstallManager installManager;

    public MainViewModel(@NonNull Application application) {
        super(application);
        loadingLiveData = new MutableLiveData();
        loadingLiveData.setValue(false);
        adsLoader = MainAdsLoader.getInstance(getApplication());
        actionLiveData = new MediatorLiveData();
        installManager = SplitInstallManagerFactory.create(application);
    }

    private static void logLibgdxInstallStart(Integer sessionId) {
        Log.d("MainViewModel", "Install starting LibgdxModule");
    }

    private static void logLibgdxInstallError(Exception e) {
        Log.e("MainViewModel", "Install request error LibgdxModule", e);
    }

    private static void logResourcesInstallStart(Integer sessionId) {
        Log.d("MainViewModel", "Install starting ResourcesModule");
    }

    private static void logResourcesInstallError(Exception e) {
        Log.e("MainViewModel", "Install request error ResourcesModule", e);
    }

    /**
     * Variants ending in _INTERSTITIAL or _NATIVE_FS are posted in place of the base value only
     * when an ad passed the checks in the open methods.
     */
    public enum UserAction {
        MAIN, KEYBOARD_DETAIL, KEYBOARD_DETAIL_INTERSTITIAL, KEYBOARD_DETAIL_NATIVE_FS,
        WALLPAPER_DETAIL, WALLPAPER_DETAIL_INTERSTITIAL, WALLPAPER_DETAIL_NATIVE_FS,
        MORE_THEMES, MORE_THEMES_INTERSTITIAL, MORE_THEMES_NATIVE_FS,
        PREMIUM_APP,
        MY_DATA,
        SETTINGS,
        HELP,
        BEST_LIVE_WALLPAPER_DETAIL, KEYBOARD_THEMES,
        BEST_LIVE_WALLPAPER_DETAIL_INTERSTITIAL, KEYBOARD_THEMES_INTERSTITIAL, }

    private UserAction userAction = UserAction.MAIN;
    /**
     * True from initAds until the next navigation; together with adsDismissed it blocks the first
     * ad.
     */
    private boolean firstRun = true;
    private boolean initialized;
    private boolean adsDismissed;
    /**
     * Set when an ad variant is posted and cleared by the next plain posting, so canShowAd refuses
     * an ad right after one.
     */
    private boolean adShowing;

    public boolean isInterstitialReady() {
        return MainAdsLoader.getInstance(getApplication()).getStartupInterstitialLoader().isLoaded();
    }

    public void loadNativeAd() {
        getNativeLoader().load();
    }

    public void loadAds() {
        adsLoader.loadAds();
    }

    public void loadNextAds() {
        adsLoader.loadAds();
    }

    // region Navigation Data

    /**
     * Drops the action still held from the last navigation, before a new one is asked for; the
     * observer skips the null.
     */
    public void clearNextAction() {
        actionLiveData.postValue(null);
    }

    public void onBestLiveWallpaperClick() {
        openBestLiveWallpaperDetail(true);
    }

    public void openBestLiveWallpaperDetail(boolean withAd) {
        // The click is recorded before the ad check, so it counts whether or not an ad follows.
        ThemeSettings.setClickSetWallpaper(getApplication());
        userAction = UserAction.BEST_LIVE_WALLPAPER_DETAIL;
        // No native full-screen fallback here; without a loaded interstitial the plain
        // BEST_LIVE_WALLPAPER_DETAIL is posted.
        if (withAd && canShowAd() && interstitialLoader != null && interstitialLoader.isLoaded()) {
            adShowing = true;
            userAction = UserAction.BEST_LIVE_WALLPAPER_DETAIL_INTERSTITIAL;
            actionLiveData.postValue(userAction);
        } else {
            adShowing = false;
            actionLiveData.postValue(userAction);
        }
        // firstRun turns false after any navigation, which lifts the adsDismissed block in
        // canShowAd for later calls.
        firstRun = false;
    }

    void openHelp() {
        // Help, settings and premium app never carry an ad and always clear adShowing, so an ad
        // may follow them.
        userAction = UserAction.HELP;
        adShowing = false;
        actionLiveData.postValue(userAction);
        firstRun = false;
    }

    void onKeyboardDetailClick() {
        openKeyboardDetail(true);
    }

    public void openKeyboardDetail(boolean withAd) {
        ThemeSettings.setClickSetKeyboard(getApplication());
        userAction = UserAction.KEYBOARD_DETAIL;
        // The interstitial wins when both ads are loaded; withAd false skips both and posts the
        // plain action.
        if (withAd && canShowAd() && interstitialLoader != null && interstitialLoader.isLoaded()) {
            adShowing = true;
            userAction = UserAction.KEYBOARD_DETAIL_INTERSTITIAL;
            actionLiveData.postValue(userAction);
        } else if (withAd && canShowAd() && nativeFullscreenAd != null && nativeFullscreenAd.isLoaded()) {
            adShowing = true;
            // userAction keeps KEYBOARD_DETAIL here; only the posted value carries the native
            // full-screen variant.
            actionLiveData.postValue(UserAction.KEYBOARD_DETAIL_NATIVE_FS);
        } else {
            adShowing = false;
            actionLiveData.postValue(userAction);
        }
        firstRun = false;
    }

    void onKeyboardThemesClick() {
        openKeyboardThemes(true);
    }

    public void openKeyboardThemes(boolean withAd) {
        ThemeSettings.setClickSetKeyboard(getApplication());
        userAction = UserAction.KEYBOARD_THEMES;
        if (withAd && canShowAd() && interstitialLoader != null && interstitialLoader.isLoaded()) {
            adShowing = true;
            userAction = UserAction.KEYBOARD_THEMES_INTERSTITIAL;
            actionLiveData.postValue(userAction);
        } else {
            adShowing = false;
            actionLiveData.postValue(userAction);
        }
        firstRun = false;
    }

    void openMoreThemes() {
        userAction = UserAction.MORE_THEMES;
        // Unlike the detail openers there is no withAd switch; the ad depends only on canShowAd
        // and loader readiness.
        if (canShowAd() && interstitialLoader != null && interstitialLoader.isLoaded()) {
            adShowing = true;
            userAction = UserAction.MORE_THEMES_INTERSTITIAL;
            actionLiveData.postValue(userAction);
        } else if (canShowAd() && nativeFullscreenAd != null && nativeFullscreenAd.isLoaded()) {
            adShowing = true;
            userAction = UserAction.MORE_THEMES_NATIVE_FS;
            actionLiveData.postValue(userAction);
        } else {
            adShowing = false;
            actionLiveData.postValue(userAction);
        }
        firstRun = false;
    }

    void openPremiumApp() {
        userAction = UserAction.PREMIUM_APP;
        adShowing = false;
        actionLiveData.postValue(userAction);
        firstRun = false;
    }

    // endregion

    void openSettings() {
        userAction = UserAction.SETTINGS;
        adShowing = false;
        actionLiveData.postValue(userAction);
        firstRun = false;
    }

    public void onWallpaperDetailClick() {
        openWallpaperDetail(true);
    }

    public void openWallpaperDetail(boolean withAd) {
        ThemeSettings.setClickSetWallpaper(getApplication());
        userAction = UserAction.WALLPAPER_DETAIL;
        if (withAd && canShowAd() && interstitialLoader != null && interstitialLoader.isLoaded()) {
            adShowing = true;
            userAction = UserAction.WALLPAPER_DETAIL_INTERSTITIAL;
            actionLiveData.postValue(userAction);
        } else if (withAd && canShowAd() && nativeFullscreenAd != null && nativeFullscreenAd.isLoaded()) {
            adShowing = true;
            userAction = UserAction.WALLPAPER_DETAIL_NATIVE_FS;
            actionLiveData.postValue(userAction);
        } else {
            adShowing = false;
            actionLiveData.postValue(userAction);
        }
        firstRun = false;
    }

    public void readInstallReferrer() {
        final Context context = getApplication();
        // The read flag is set only after a successful read, so a failed connection or an
        // exception lets a later call try again.
        if (ThemeSettings.isInstallReferrerRead(context)) {
            //user already told us about the referrer and the referrer was catched and persisted
            return;
        }

        final InstallReferrerClient referrerClient = InstallReferrerClient.newBuilder(context).build();
        referrerClient.startConnection(new InstallReferrerStateListener() {
            @Override
            public void onInstallReferrerSetupFinished(int responseCode) {
                String responseError = "";
                boolean success = false;
                // Codes not listed leave responseError empty and success false, so they take the
                // warning branch.
                switch (responseCode) {
                    case InstallReferrerClient.InstallReferrerResponse.OK:
                        // Connection established.
                        success = true;
                        break;
                    case InstallReferrerClient.InstallReferrerResponse.SERVICE_DISCONNECTED:
                        // Connection failed
                        responseError = "SERVICE_DISCONNECTED";
                        break;
                    case InstallReferrerClient.InstallReferrerResponse.SERVICE_UNAVAILABLE:
                        responseError = "SERVICE_UNAVAILABLE";
                        break;
                    case InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED:
                        responseError = "FEATURE_NOT_SUPPORTED";
                        break;
                    case InstallReferrerClient.InstallReferrerResponse.DEVELOPER_ERROR:
                        responseError = "DEVELOPER_ERROR";
                        break;
                }

                if (success) {
                    try {
                        // getInstallReferrer can throw RemoteException; the catch also covers
                        // failures in RefCatcher, and both skip setting the read flag.
                        ReferrerDetails response = referrerClient.getInstallReferrer();
                        final String referrer = response.getInstallReferrer();
                        Log.i("MainViewModel", "installReferrer " + referrer);
                        new RefCatcher().handleReferrer(context, referrer);
                        ThemeSettings.setInstallReferrerRead(context);
                    } catch (Exception e) {
                        Log.e("MainViewModel", "readInstallReferrer", e);
                        FirebaseHelper.logException(e);
                    }
                } else {
                    Log.w("MainViewModel", "onInstallReferrerSetupFinished - error code: " + responseError);
                }

                // Runs after every outcome, releasing the connection to the Play Store service;
                // the client is not used again.
                referrerClient.endConnection();
            }

            @Override
            public void onInstallReferrerServiceDisconnected() {
            }
        });
    }

    public void installDynamicModules() {
        // Each missing module gets its own request, so a failure of one does not block the other.
        if (!isLibgdxInstalled()) {
            SplitInstallRequest libgdxRequest = SplitInstallRequest.newBuilder().addModule("LibgdxModule").build();
            // Success here means the install session started and gives its session id; the module
            // becomes usable only later.
            installManager.startInstall(libgdxRequest)
                    .addOnSuccessListener(MainViewModel::logLibgdxInstallStart)
                    .addOnFailureListener(MainViewModel::logLibgdxInstallError);
        }

        if (!isResourcesInstalled()) {
            SplitInstallRequest resourcesRequest = SplitInstallRequest.newBuilder().addModule("ResourcesModule").build();
            installManager.startInstall(resourcesRequest)
                    .addOnSuccessListener(MainViewModel::logResourcesInstallStart)
                    .addOnFailureListener(MainViewModel::logResourcesInstallError);
        }
    }

    // region Ads

    public void markAdsDismissed() {
        // Has an effect only while firstRun is true; see canShowAd.
        adsDismissed = true;
    }

    public void reloadInterstitial() {
        MainAdsLoader.getInstance(getApplication()).getInterstitialLoader().load();
    }

    public AdmobNativeLoader getNativeLoader() {
        return MainAdsLoader.getInstance(getApplication()).getNativeLoader();
    }

    public Observable getInterstitialObservable() {
        return MainAdsLoader.getInstance(getApplication()).getStartupInterstitialLoader().getStatusObservable();
    }

    public LiveData getActionLiveData() {
        return actionLiveData;
    }

    public AdmobNativeBufferedLoader getBufferedNativeLoader() {
        return MainAdsLoader.getInstance(getApplication()).getBufferedNativeLoader(getApplication());
    }

    public LiveData getLoadingLiveData() {
        return loadingLiveData;
    }

    public boolean hasStartupInterstitial() {
        return adsLoader.getStartupInterstitialLoader().isLoaded();
    }

    /**
     * Must run before navigation can offer ads: it fills interstitialLoader and nativeFullscreenAd
     * and resets firstRun, so a dismissal blocks the first ad again.
     */
    public void initAds() {
        adsLoader.init();

        interstitialLoader = adsLoader.getInterstitialLoader();
        nativeFullscreenAd = adsLoader.getFallbackInterstitial();
        // As sources, the status LiveData stay active whenever actionLiveData has an active
        // observer.
        actionLiveData.addSource(interstitialLoader.getStatusLiveData(), statusObserver);
        actionLiveData.addSource(nativeFullscreenAd.getStatusLiveData(), statusObserver);
        firstRun = true;
        initialized = true;
    }

    private final Observer statusObserver = new Observer<AdStatus>() {
        @Override
        public void onChanged(AdStatus status) {
            AdStatus.CLOSED.equals(status);
        }
    };

    private boolean canShowAd() {
        // A non-null ads state that forbids ads overrides everything else; a null state does not
        // block.
        if (AppState.get().adsState != null && !AppState.get().adsState.canShowAds()) {
            return false;
        }
        // Example: after initAds with ads dismissed, the first open call posts the plain action
        // and clears firstRun, so the next one may show an ad. After an ad, adShowing makes the
        // following call post the plain action and clear the flag, so ads come at most on every
        // other navigation.
        if (firstRun && adsDismissed) {
            return false;
        }
        return !adShowing;
    }

    public boolean isBannerEnabled() {
        return AdConfigHelper.isBannerEnabled();
    }

    /**
     * The home native ads of the shared native loader, as they load.
     */
    public Observable<NativeAdResultAdmobUnified> getAdmobNativeStream() {
        // Results of other ad types are dropped; the rest are cast to the unified type.
        return getNativeLoader().getResults()
                .filter(NativeAdResult::isAdmobUnified)
                .map(result -> (NativeAdResultAdmobUnified) result);
    }

    public void loadStartupAd() {
        adsLoader.getStartupInterstitialLoader().load();
    }

    /**
     * Loads the native ad held in reserve for the home screen during the splash and onboarding.
     */
    public void loadOnboardingAd() {
        getBufferedNativeLoader().load();
    }

    /**
     * True while the reserve native ad is on its way.
     */
    public boolean isNativePending() {
        return getBufferedNativeLoader().isLoading();
    }

    public boolean isBufferedNativeValid() {
        // A loaded ad past its expiry counts as invalid.
        return getBufferedNativeLoader().isLoaded() && !getBufferedNativeLoader().isExpired();
    }

    public boolean isFullscreenLoaded() {
        return adsLoader.getFallbackInterstitial().isLoaded();
    }

    public boolean isFullscreenExpired() {
        return adsLoader.getFallbackInterstitial().isExpired();
    }

    /**
     * True for a while after a startup interstitial was seen; the splash does not wait for
     * another one then.
     */
    public boolean isFullscreenCooldownActive() {
        return !fullscreenCooldown().isExpired();
    }

    /**
     * The startup interstitial was seen; starts the full-screen cooldown.
     */
    public void onInterstitialShown() {
        fullscreenCooldown().reset();
    }

    private TimeCooldownUtil fullscreenCooldown() {
        // A new helper on each call, always keyed by fullscreen_cooldown, so
        // isFullscreenCooldownActive and onInterstitialShown share state only through that key;
        // the cooldown length is read from AdConfigHelper each time.
        return new TimeCooldownUtil(getApplication(), "fullscreen_cooldown", AdConfigHelper.getFullscreenCooldownMillis());
    }

    // endregion Ads

    public boolean isInitialized() {
        return initialized;
    }


    public boolean isLibgdxInstalled() {
        // Only modules already installed are listed, so a module still downloading reads as
        // missing.
        return installManager.getInstalledModules().contains("LibgdxModule");
    }

    public boolean isResourcesInstalled() {
        return installManager.getInstalledModules().contains("ResourcesModule");
    }

    public boolean isAdsEnabled() {
        return AdConfigHelper.isAdsEnabled();
    }

    public boolean isStartupInterstitialLoaded() {
        return adsLoader.getStartupInterstitialLoader().isLoaded();
    }

    public boolean isInterstitialLoaded() {
        return MainAdsLoader.getInstance(getApplication()).getInterstitialLoader().isLoaded();
    }
}
