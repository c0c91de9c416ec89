package com.privolor.keyboard.theme.supercolor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.privolor.keyboard.data.ConfigResponse;
import com.privolor.keyboard.theme.supercolor.callscreen.DrawOverAppsHintDialog;
import com.privolor.keyboard.theme.supercolor.language.LanguageActivity;
import com.privolor.testing.AppRunner;
import com.privolor.testing.AppServerStarter;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J01: the first run from the launcher to the home screen, with the config from the server replacement. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @BeforeClass
    public static void startServer() throws Exception {
        AppServerStarter.start();
    }

    @Test
    public void firstRunGoesThroughLanguageAndOnboardingToTheHomeScreen() {
        Context app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        AppRunner.Screens screens = new AppRunner.Screens(Main.class, launch);

        // After the splash and the startup ad, the overlay permission is asked with its hint.
        assertTrue(screens.runUntil(top -> top instanceof DrawOverAppsHintDialog, 60_000));
        screens.top().findViewById(R.id.caller_request_permission_next).performClick();

        // Back on Main the first run opens the language screen.
        assertTrue(screens.runUntil(top -> top instanceof LanguageActivity, 20_000));
        Activity language = screens.top();
        RecyclerView languages = language.findViewById(R.id.rvLanguages);
        languages.findViewHolderForAdapterPosition(0).itemView.performClick();
        language.findViewById(R.id.btnDone).performClick();

        // Then the onboarding pager over the home screen, three pages.
        assertTrue(screens.runUntil(top -> top instanceof Main
                && top.findViewById(R.id.onboardingSlidesContainer).getVisibility() == View.VISIBLE, 20_000));
        Main main = (Main) screens.top();
        for (int page = 0; page < 3; page++) {
            main.findViewById(R.id.onboardingNextTv).performClick();
            AppRunner.runUntil(() -> false, 300);
        }
        assertTrue(screens.runUntil(top -> top == main
                && main.findViewById(R.id.onboardingSlidesContainer).getVisibility() == View.GONE, 10_000));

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
