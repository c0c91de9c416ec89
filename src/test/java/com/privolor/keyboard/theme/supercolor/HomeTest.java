/*
 * Reaches the home screen through the first run, then checks each activity button, the two dialog
 * buttons and each drawer entry in turn, coming back home after every one. Three icon taps must
 * not open the control panel, and four more must. Back on the home screen must then show the exit
 * dialog with its title text.
 */
package com.privolor.keyboard.theme.supercolor;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;

import androidx.fragment.app.DialogFragment;

import com.privolor.keyboard.theme.supercolor.about.AboutActivity;
import com.privolor.keyboard.theme.supercolor.callscreen.CallscreensCarouselActivity;
import com.privolor.keyboard.theme.supercolor.help.HelpActivity;
import com.privolor.keyboard.theme.supercolor.morethemes.MoreThemesActivity;
import com.privolor.keyboard.theme.supercolor.settings.SettingsActivity;
import com.privolor.keyboard.theme.supercolor.test.MainControlPanel;
import com.privolor.keyboard.theme.supercolor.wallpaper.WallpaperActivity;
import com.privolor.testing.AppRunner;
import com.privolor.testing.AppServerStarter;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** J02: the home screen's buttons, the drawer's entries, the icon's control panel taps and back. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    @BeforeClass
    public static void startServer() throws Exception {
        AppServerStarter.start();
    }

    @Test
    public void buttonsAndDrawerOpenTheirScreensSevenIconTapsTheControlPanelBackTheExitDialog() {
        AppRunner.Screens screens = new AppRunner.Screens(Main.class, FirstRun.launcher());
        Main main = FirstRun.toHome(screens, 0);

        // Each pair maps a button id to the screen it must open; both wallpaper buttons lead to
        // WallpaperActivity.
        Object[][] buttons = {{R.id.set_wallpaper, WallpaperActivity.class}, {R.id.set_best_live_wallpaper, WallpaperActivity.class},
                {R.id.set_keyboard_theme, MoreThemesActivity.class}, {R.id.main_btn_callscreens, CallscreensCarouselActivity.class}};
        for (Object[] button : buttons) {
            main.findViewById((Integer) button[0]).performClick();
            assertTrue(screens.runUntil(((Class<?>) button[1])::isInstance, 20_000));
            FirstRun.backHome(screens);
        }
        // These two buttons open dialog fragments, found by tag, instead of activities.
        for (Object[] button : new Object[][] {{R.id.main_btn_daily_reward, "RewardChestsDialog"}, {R.id.best_theme_parent, "PremiumAppDetailBSD"}}) {
            main.findViewById((Integer) button[0]).performClick();
            assertTrue(screens.runUntil(top -> main.getSupportFragmentManager().findFragmentByTag((String) button[1]) != null, 10_000));
            ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag((String) button[1])).dismiss();
            // Dismissing the dialog skips backHome, so this waits 2.1 s itself before the next tap
            // on the home screen.
            AppRunner.runUntil(() -> false, 2_100);
        }

        Object[][] entries = {{R.id.drawer_my_wallpapers, WallpaperActivity.class}, {R.id.drawer_callscreens, CallscreensCarouselActivity.class},
                {R.id.drawer_settings, SettingsActivity.class}, {R.id.drawer_help, HelpActivity.class}, {R.id.drawer_about, AboutActivity.class}};
        // The drawer is opened again for each entry. The test waits for its fragment before
        // clicking inside it.
        for (Object[] entry : entries) {
            main.findViewById(R.id.ic_drawer_menu).performClick();
            assertTrue(screens.runUntil(top -> main.getSupportFragmentManager().findFragmentByTag("DrawerBSD") != null, 5_000));
            ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("DrawerBSD")).requireView()
                    .findViewById((Integer) entry[0]).performClick();
            assertTrue(screens.runUntil(((Class<?>) entry[1])::isInstance, 20_000));
            FirstRun.backHome(screens);
        }

        for (int tap = 0; tap < 3; tap++) {
            main.findViewById(R.id.main_icon).performClick();
        }
        // Three taps are not enough: no control panel appears within 1 s.
        assertFalse(screens.runUntil(top -> top instanceof MainControlPanel, 1_000));
        // These four taps bring the total to seven, which opens the panel.
        for (int tap = 0; tap < 4; tap++) {
            main.findViewById(R.id.main_icon).performClick();
        }
        assertTrue(screens.runUntil(top -> top instanceof MainControlPanel, 5_000));
        FirstRun.backHome(screens);

        // With the home screen on top, back shows a dialog whose texts include the exit title
        // string.
        main.onBackPressed();
        Dialog exit = ShadowDialog.getLatestDialog();
        assertTrue(exit.isShowing());
        assertTrue(AppRunner.texts(exit.getWindow().getDecorView()).contains(main.getString(R.string.exit_title)));
    }
}
