package com.privolor.keyboard.theme.supercolor;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.privolor.keyboard.theme.supercolor.ads.AdStatus;
import com.privolor.keyboard.theme.supercolor.ads.MainAdsLoader;
import com.privolor.keyboard.theme.supercolor.ads.NativeFullscreenAdActivity;
import com.privolor.keyboard.theme.supercolor.morethemes.MoreThemesActivity;
import com.privolor.keyboard.theme.supercolor.settings.DevSettings;
import com.privolor.testing.AppRunner;
import com.privolor.testing.AppServerStarter;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

/** J04: the startup interstitial or full-screen native ad, the home native ad, the interstitial of a navigation from home. */
@RunWith(RobolectricTestRunner.class)
public class HomeAdsTest {

    @BeforeClass
    public static void startServer() throws Exception {
        AppServerStarter.start();
    }

    @Test
    public void startupInterstitialCloseGoesOnHomeNativeShowsSecondNavigationShowsTheInterstitial() {
        AppRunner.Screens screens = new AppRunner.Screens(Main.class, FirstRun.launcher());
        // The startup interstitial is shown over the splash; when it closes the start goes on.
        assertTrue(screens.runUntil(top -> top instanceof InterstitialAdActivity, 60_000));
        Main main = FirstRun.toHome(screens, 0);
        List<AdStatus> interstitial = new ArrayList<>();
        MainAdsLoader.getInstance(main).getInterstitialLoader().getStatusObservable().subscribe(interstitial::add);
        View nativeAd = main.findViewById(R.id.main_native_ad_button);
        assertTrue(screens.runUntil(top -> AppRunner.texts(nativeAd).contains("Stand-in ad"), 10_000));

        // The first navigation after the startup ad goes without an interstitial.
        main.findViewById(R.id.set_keyboard_theme).performClick();
        assertTrue(screens.runUntil(top -> top instanceof MoreThemesActivity, 20_000));
        assertFalse(interstitial.contains(AdStatus.SHOWN));
        FirstRun.backHome(screens);

        // The next one shows it, and the screen stays when it closes.
        main.findViewById(R.id.set_keyboard_theme).performClick();
        assertTrue(screens.runUntil(top -> top instanceof MoreThemesActivity, 20_000));
        assertTrue(interstitial.contains(AdStatus.SHOWN) && interstitial.contains(AdStatus.CLOSED));
        assertFalse(screens.runUntil(top -> !(top instanceof MoreThemesActivity), 1_000));
    }

    @Test
    public void startupFullscreenAdDeferredWhileAwayGoesOnHomeWhenItCloses() {
        // The split that loads the full-screen native ad for the startup, as the control panel sets it.
        DevSettings.setSplitName(UserSteps.app(), "split_native_fs_start_fill");
        DevSettings.setSplitVariant(UserSteps.app(), "v1");
        UserSteps.returningUser();
        // The user leaves the app as soon as it opens, and the splash ends while it is away.
        ActivityController<Main> main = Robolectric.buildActivity(Main.class, FirstRun.launcher())
                .create().start().postCreate(null).resume().pause();
        AppRunner.runUntil(() -> false, 15_000);
        // Back in the app, the full-screen ad shows, and when it closes the home screen.
        main.resume().visible();
        AppRunner.Screens screens = new AppRunner.Screens(main, FirstRun.launcher());
        assertTrue(screens.runUntil(top -> top instanceof NativeFullscreenAdActivity, 10_000));
        screens.top().findViewById(R.id.native_fullscreen_close).performClick();
        assertTrue(screens.runUntil(UserSteps::isHome, 10_000));
    }
}
