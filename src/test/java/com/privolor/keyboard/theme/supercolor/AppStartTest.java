package com.privolor.keyboard.theme.supercolor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import com.privolor.keyboard.data.ConfigResponse;
import com.privolor.testing.AppRunner;
import com.privolor.testing.AppServerStarter;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J01: the first run from the launcher to the home screen, with the config from the server replacement. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @BeforeClass
    public static void startServer() throws Exception {
        AppServerStarter.start();
    }

    @Test
    public void firstRunGoesThroughLanguageAndOnboardingToTheHomeScreen() {
        Intent launch = FirstRun.launcher();
        AppRunner.Screens screens = new AppRunner.Screens(Main.class, launch);

        // After the splash and the startup ad: the overlay hint, the language screen, the onboarding's three pages.
        Main main = FirstRun.toHome(screens, 0);

        assertEquals(View.GONE, main.findViewById(R.id.loadingScreen).getVisibility());
        for (int button : new int[] {R.id.set_wallpaper, R.id.set_best_live_wallpaper, R.id.set_keyboard_theme,
                R.id.main_btn_callscreens, R.id.main_btn_daily_reward}) {
            assertTrue(main.findViewById(button).isShown());
        }
        // The home screen's pair comes from the config that the server replacement answered.
        assertTrue(ConfigResponse.load(main).hasPairedLW());

        // A second start, with the config cached, goes straight to the home screen.
        main.finish();
        AppRunner.Screens again = new AppRunner.Screens(Main.class, launch);
        assertTrue(again.runUntil(top -> top instanceof Main
                && top.findViewById(R.id.loadingScreen).getVisibility() == View.GONE, 60_000));
        assertEquals(View.GONE, again.top().findViewById(R.id.onboardingSlidesContainer).getVisibility());
        assertTrue(again.top().findViewById(R.id.set_wallpaper).isShown());
    }
}
