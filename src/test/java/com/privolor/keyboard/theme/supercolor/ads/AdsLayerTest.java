package com.privolor.keyboard.theme.supercolor.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.privolor.keyboard.data.ThemeAttrib;
import com.privolor.keyboard.theme.supercolor.InterstitialAdActivity;
import com.privolor.keyboard.theme.supercolor.MainViewModel;
import com.privolor.keyboard.theme.supercolor.R;
import com.privolor.keyboard.theme.supercolor.helper.AppContentHelper;
import com.privolor.keyboard.theme.supercolor.morethemes.MoreThemesActivity;
import com.privolor.keyboard.theme.supercolor.settings.ThemeSettings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import io.reactivex.observers.TestObserver;

/**
 * Rules of the ads layer, through the app's callers where they are in the build, with the Google Mobile Ads
 * stand-in (every load succeeds at once). Conscrypt is off: as Robolectric's first security provider it makes the JDK's
 * TLS classes fail to initialise when Firebase's background requests start (no server here), and Crashlytics'
 * uncaught-exception handler then ends the test JVM.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class AdsLayerTest {

    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        freshAds(app, Collections.emptyMap());
    }

    @After
    public void tearDown() throws Exception {
        resetAds();
    }

    /**
     * A new MainAdsLoader for this test's application and the app's remote config defaults with the given values over
     * them (as Main sets them before any ad is asked for).
     */
    static void freshAds(Application app, Map<String, Object> config) throws Exception {
        resetAds();
        setConfig(config);
        // Ad screens are opened only with themes to show.
        List<ThemeAttrib> themes = new ArrayList<>();
        for (String name : new String[] {"one", "two", "three"}) {
            ThemeAttrib theme = new ThemeAttrib();
            theme.shortname = name;
            themes.add(theme);
        }
        AppContentHelper.get().setMoreThemes(app, themes);
    }

    /** No ad state left for the next test: no MainAdsLoader, the app's own remote config defaults. */
    static void resetAds() throws Exception {
        Field instance = MainAdsLoader.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        NativeFullscreenAd.instance = null;
        await(FirebaseRemoteConfig.getInstance().setDefaultsAsync(R.xml.remote_config_defaults));
    }

    static void setConfig(Map<String, Object> config) throws Exception {
        if (config.isEmpty()) {
            return;
        }
        FirebaseRemoteConfig remoteConfig = FirebaseRemoteConfig.getInstance();
        Map<String, Object> values = new HashMap<>();
        remoteConfig.getAll().forEach((key, value) -> values.put(key, value.asString()));
        values.putAll(config);
        await(remoteConfig.setDefaultsAsync(values));
    }

    private static void await(Task<?> task) throws InterruptedException {
        for (int i = 0; i < 2000 && !task.isComplete(); i++) {
            Thread.sleep(5);
        }
        assertTrue(task.isSuccessful());
    }

    /** The loader's current finished result, or null when it has none. */
    static NativeAdResult current(AdmobNativeLoader loader) {
        List<NativeAdResult> values = loader.getResults().take(1).test().values();
        return values.isEmpty() ? null : values.get(0);
    }

    private static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(millis, TimeUnit.MILLISECONDS);
    }

    /** Main's home native: the shared native loaded through MainAdsLoader, drawn into the home layout. */
    @Test
    public void homeNativeRendersIntoTheHomeLayout() {
        MainViewModel viewModel = new MainViewModel(app);
        viewModel.initAds();
        NativeAdResultAdmobUnified result = viewModel.getAdmobNativeStream().take(1).test().values().get(0);

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        View view = new AdmobNativePresenter(activity).createView(result.nativeAd, R.layout.admob_native_home_plus_icon, true);

        assertEquals(result.nativeAd.getHeadline(), ((TextView) view.findViewById(R.id.ad_headline)).getText().toString());
        assertEquals(result.nativeAd.getCallToAction(), ((TextView) view.findViewById(R.id.call_to_action)).getText().toString());
        // The stand-in has no icon: its place is hidden, not left empty.
        assertEquals(View.GONE, view.findViewById(R.id.ad_icon).getVisibility());
    }

    /** FragmentMoreThemes shows the shared native and reloads it when its refresh delay ends, if enough were loaded. */
    @Test
    public void moreThemesReloadsTheNativeAfterTheRefreshDelay() throws Exception {
        AdmobNativeLoader loader = MainAdsLoader.getInstance(app).getNativeLoader();
        assertFalse(loader.isLoaded());
        assertNull(current(loader));

        Robolectric.buildActivity(MoreThemesActivity.class).setup();
        NativeAdResult first = current(loader);
        assertTrue(first.isLoaded());
        assertEquals(1, loader.getLoadCount());

        long delay = AdConfigHelper.getNativeRefreshDelay();
        idleFor(delay - 1000);
        assertEquals(1, loader.getLoadCount());
        idleFor(2000);
        assertEquals(2, loader.getLoadCount());
        assertNotSame(first, current(loader));
        // The replaced ad, which nobody took, is released.
        assertTrue(first.isDestroyed());

        // Below the minimum load count the timer ends without a reload.
        setConfig(Collections.singletonMap("ads_native_min_load_count", 3L));
        idleFor(delay + 1000);
        assertEquals(2, loader.getLoadCount());
    }

    /** The native held in reserve for the home screen: valid for an hour, replaced on the next load once expired. */
    @Test
    public void bufferedNativeExpiresAndIsReplacedOnTheNextLoad() {
        MainViewModel viewModel = new MainViewModel(app);
        AdmobNativeBufferedLoader buffered = viewModel.getBufferedNativeLoader();
        viewModel.loadOnboardingAd();
        NativeAdResult first = current(buffered);
        assertTrue(viewModel.isBufferedNativeValid());

        idleFor(TimeUnit.MINUTES.toMillis(59));
        assertTrue(viewModel.isBufferedNativeValid());
        idleFor(TimeUnit.MINUTES.toMillis(2));
        assertTrue(buffered.isExpired());
        assertFalse(viewModel.isBufferedNativeValid());

        viewModel.loadOnboardingAd();
        NativeAdResult second = current(buffered);
        assertTrue(viewModel.isBufferedNativeValid());
        assertNotSame(first, second);
        assertTrue(first.isDestroyed());

        // Main marks the ad it displays: it is not used again, and a new one does not destroy it on screen.
        buffered.markDisplayed();
        assertFalse(viewModel.isBufferedNativeValid());
        viewModel.loadOnboardingAd();
        assertTrue(viewModel.isBufferedNativeValid());
        assertFalse(second.isDestroyed());
    }

    /** Main's startup interstitial through InterstitialAdActivity: its statuses, its counts, shown only once. */
    @Test
    public void startupInterstitialShowsOnceAndReportsItsStatuses() {
        MainViewModel viewModel = new MainViewModel(app);
        @SuppressWarnings("unchecked")
        TestObserver<AdStatus> statuses = viewModel.getInterstitialObservable().test();
        viewModel.loadStartupAd();
        assertTrue(viewModel.isInterstitialReady());

        Intent intent = InterstitialAdActivity.createStartupIntent(app);
        Activity shown = Robolectric.buildActivity(InterstitialAdActivity.class, intent).setup().get();
        statuses.assertValues(AdStatus.LOADING, AdStatus.READY, AdStatus.SHOWN, AdStatus.CLOSED);
        assertTrue(shown.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(shown).getResultCode());
        assertEquals(1, ThemeSettings.getInterstImpressionsThisSession(app));
        assertEquals(1, ThemeSettings.getAdsImpressionsThisSession(app));

        assertFalse(viewModel.isInterstitialReady());
        Activity again = Robolectric.buildActivity(InterstitialAdActivity.class, intent).create().get();
        assertTrue(again.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(again).getResultCode());
        statuses.assertValueCount(4);
    }

    /** Back on a screen with the full-screen native loaded: the ad first, the back navigation once it closes. */
    @Test
    public void backWaitsForTheFullscreenNativeToClose() throws Exception {
        setConfig(Collections.singletonMap("split_native_fs_start_fill", "v1"));
        MainAdsLoader.getInstance(app).init();
        NativeFullscreenAd fullscreen = MainAdsLoader.getInstance(app).getFallbackInterstitial();
        assertTrue(fullscreen.isLoaded());

        MoreThemesActivity themes = Robolectric.buildActivity(MoreThemesActivity.class).setup().get();
        themes.onBackPressed();
        assertFalse(themes.isFinishing());
        assertFalse(fullscreen.isLoaded());
        assertEquals(AdStatus.SHOWN, fullscreen.getStatusLiveData().getValue());
        Intent adIntent = shadowOf(app).getNextStartedActivity();
        assertEquals(NativeFullscreenAdActivity.class.getName(), adIntent.getComponent().getClassName());

        ActivityController<NativeFullscreenAdActivity> ad =
                Robolectric.buildActivity(NativeFullscreenAdActivity.class, adIntent).setup();
        TextView headline = ad.get().findViewById(R.id.ad_headline);
        assertEquals("Stand-in ad", headline.getText().toString());

        // While the ad is out, back on another screen leaves at once.
        MoreThemesActivity other = Robolectric.buildActivity(MoreThemesActivity.class).setup().get();
        other.onBackPressed();
        assertTrue(other.isFinishing());

        ad.get().findViewById(R.id.native_fullscreen_close).performClick();
        ad.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(AdStatus.CLOSED, fullscreen.getStatusLiveData().getValue());
        assertTrue(themes.isFinishing());
        // The next one is asked for when the ad screen closes.
        assertTrue(fullscreen.isLoaded());
    }

    /** A failed load publishes ERROR on an empty slot, is asked for again, and does not drop an ad still loaded. */
    @Test
    public void nativeLoadFailureKeepsALoadedAd() throws Exception {
        AdmobNativeLoader loader = MainAdsLoader.getInstance(app).getNativeLoader();
        Field field = AdmobNativeLoader.class.getDeclaredField("adListener");
        field.setAccessible(true);
        AdListener listener = (AdListener) field.get(loader);

        listener.onAdFailedToLoad(new LoadAdError());
        assertTrue(current(loader).isError());
        assertFalse(loader.isLoading());

        loader.load();
        NativeAdResult loaded = current(loader);
        assertTrue(loaded.isLoaded());
        listener.onAdFailedToLoad(new LoadAdError());
        assertSame(loaded, current(loader));
        assertTrue(loader.isLoaded());
    }
}
