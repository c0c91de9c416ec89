package com.privolor.keyboard.theme.supercolor.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.privolor.keyboard.theme.supercolor.Main;
import com.privolor.keyboard.theme.supercolor.MainViewModel;
import com.privolor.keyboard.theme.supercolor.MainViewModel.UserAction;
import com.privolor.keyboard.theme.supercolor.morethemes.MoreThemesActivity;
import com.privolor.keyboard.theme.supercolor.settings.ThemeSettings;
import com.privolor.livewallpaper.util.AppState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collections;

import io.reactivex.observers.TestObserver;

/**
 * Whether a navigation from Main comes with an interstitial: MainViewModel's choice of ad, and Main's session limit
 * on the interstitials shown. Conscrypt is off for the reason AdsLayerTest gives.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class AdGatingTest {

    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        AdsLayerTest.freshAds(app, Collections.emptyMap());
    }

    @After
    public void tearDown() throws Exception {
        AppState.get().adsState = null;
        AdsLayerTest.resetAds();
    }

    private static UserAction openWallpapers(MainViewModel viewModel, boolean withAd) {
        viewModel.openWallpaperDetail(withAd);
        shadowOf(Looper.getMainLooper()).idle();
        return (UserAction) viewModel.getActionLiveData().getValue();
    }

    private static UserAction openKeyboard(MainViewModel viewModel) {
        viewModel.openKeyboardDetail(true);
        shadowOf(Looper.getMainLooper()).idle();
        return (UserAction) viewModel.getActionLiveData().getValue();
    }

    /** The interstitial when loaded, else the full-screen native; none when not asked for or while one is out. */
    @Test
    public void navigationTakesTheLoadedAdInOrder() throws Exception {
        AdsLayerTest.setConfig(Collections.singletonMap("ads_enabled", false));
        MainViewModel viewModel = new MainViewModel(app);
        viewModel.initAds();
        // Ads switched off: nothing is requested, so nothing is shown.
        assertFalse(viewModel.isInterstitialLoaded());
        assertFalse(viewModel.getNativeLoader().isLoaded());
        assertEquals(UserAction.WALLPAPER_DETAIL, openWallpapers(viewModel, true));

        AdsLayerTest.setConfig(Collections.singletonMap("ads_enabled", true));
        MainAdsLoader.getInstance(app).getFallbackInterstitial().load();
        assertEquals(UserAction.WALLPAPER_DETAIL, openWallpapers(viewModel, false));
        assertEquals(UserAction.WALLPAPER_DETAIL_NATIVE_FS, openWallpapers(viewModel, true));
        // The ad just chosen is still out: the next navigation goes without one.
        assertEquals(UserAction.WALLPAPER_DETAIL, openWallpapers(viewModel, true));

        viewModel.loadAds();
        assertTrue(viewModel.isInterstitialLoaded());
        assertEquals(UserAction.WALLPAPER_DETAIL_INTERSTITIAL, openWallpapers(viewModel, true));
    }

    /** After the startup ad the first navigation goes without an interstitial, and so does any while ads are held. */
    @Test
    public void dismissedStartupAdAndAdsStateHoldTheInterstitialBack() {
        MainViewModel viewModel = new MainViewModel(app);
        viewModel.initAds();
        viewModel.markAdsDismissed();
        assertEquals(UserAction.KEYBOARD_DETAIL, openKeyboard(viewModel));
        assertEquals(UserAction.KEYBOARD_DETAIL_INTERSTITIAL, openKeyboard(viewModel));
        assertEquals(UserAction.KEYBOARD_DETAIL, openKeyboard(viewModel));

        AppState.get().adsState = () -> false;
        assertEquals(UserAction.KEYBOARD_DETAIL, openKeyboard(viewModel));
        AppState.get().adsState = () -> true;
        assertEquals(UserAction.KEYBOARD_DETAIL_INTERSTITIAL, openKeyboard(viewModel));
    }

    /**
     * Main opens more themes with an interstitial, which that screen shows and the loaders load again, until the
     * interstitials shown in the session reach the remote limit.
     */
    @Test
    public void mainStopsAskingForInterstitialsAtTheSessionLimit() throws Exception {
        MainAdsLoader.getInstance(app).init();
        AdmobInterstitialLoader interstitial = MainAdsLoader.getInstance(app).getInterstitialLoader();
        TestObserver<AdStatus> statuses = interstitial.getStatusObservable().test();
        Main main = Robolectric.buildActivity(Main.class).get();
        Method onUserAction = Main.class.getDeclaredMethod("onUserAction", UserAction.class);
        onUserAction.setAccessible(true);

        int limit = AdConfigHelper.getMaxInterstitialCount();
        assertTrue(limit > 0);
        for (int shown = 0; shown < limit; shown++) {
            onUserAction.invoke(main, UserAction.MORE_THEMES_INTERSTITIAL);
            Intent next = shadowOf(main).getNextStartedActivity();
            assertTrue(next.getBooleanExtra("extra_show_interstitial", false));
            Robolectric.buildActivity(MoreThemesActivity.class, next).setup();
        }
        // Each show: SHOWN and CLOSED, then the reload that the close starts.
        assertEquals(Arrays.asList(AdStatus.READY, AdStatus.SHOWN, AdStatus.CLOSED, AdStatus.LOADING, AdStatus.READY),
                statuses.values().subList(0, 5));
        assertEquals(1 + 4 * limit, statuses.valueCount());
        assertEquals(limit, ThemeSettings.getInterstImpressionsThisSession(app));

        onUserAction.invoke(main, UserAction.MORE_THEMES_INTERSTITIAL);
        assertFalse(shadowOf(main).getNextStartedActivity().getBooleanExtra("extra_show_interstitial", true));
    }
}
