/*
 * Reaches the home screen through the first run, then taps the icon seven times to open the
 * control panel. It opens each listed sub-panel from there and comes back, except for the split
 * panel, which is left on top. In the split panel it saves variant v1 of "rc_split_popup_exit",
 * returns home and presses back, expecting the wallpaper reminder sheet's fragment.
 */
package com.privolor.keyboard.theme.supercolor;

import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.privolor.keyboard.theme.supercolor.test.ControlPanelCallScreen;
import com.privolor.keyboard.theme.supercolor.test.ControlPanelNotifications;
import com.privolor.keyboard.theme.supercolor.test.ControlPanelReward;
import com.privolor.keyboard.theme.supercolor.test.ControlPanelSplit;
import com.privolor.keyboard.theme.supercolor.test.ControlPanelWallpaper;
import com.privolor.keyboard.theme.supercolor.test.MainControlPanel;
import com.privolor.testing.AppRunner;
import com.privolor.testing.AppServerStarter;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J22: the control panel's panels open from it; a split variant saved there changes what the home screen does. */
@RunWith(RobolectricTestRunner.class)
public class ControlPanelsTest {

    @BeforeClass
    public static void startServer() throws Exception {
        // Started once for the class, before the app's first launch.
        AppServerStarter.start();
    }

    @Test
    public void eachPanelOpensSavedExitSplitTurnsBackIntoTheReminderSheet() {
        AppRunner.Screens screens = new AppRunner.Screens(Main.class, FirstRun.launcher());
        Main main = FirstRun.toHome(screens, 0);
        // Seven taps open the control panel; HomeTest shows that three do not.
        for (int tap = 0; tap < 7; tap++) {
            main.findViewById(R.id.main_icon).performClick();
        }
        assertTrue(screens.runUntil(top -> top instanceof MainControlPanel, 5_000));
        MainControlPanel panel = (MainControlPanel) screens.top();

        Object[][] panels = {{R.id.cp_main_notifications, ControlPanelNotifications.class}, {R.id.cp_main_livewallpaper, ControlPanelWallpaper.class},
                {R.id.cp_main_reward, ControlPanelReward.class}, {R.id.cp_main_callscreen, ControlPanelCallScreen.class},
                {R.id.cp_main_split, ControlPanelSplit.class}};
        // Each entry pairs a button id with the screen class that must come on top within 10 s.
        for (Object[] entry : panels) {
            panel.findViewById((Integer) entry[0]).performClick();
            assertTrue(screens.runUntil(((Class<?>) entry[1])::isInstance, 10_000));
            // The split panel stays open because its fields are filled in next. The other panels
            // go back and wait until the same panel instance is on top again.
            if (entry[1] != ControlPanelSplit.class) {
                screens.top().onBackPressed();
                assertTrue(screens.runUntil(top -> top == panel, 5_000));
            }
        }

        // The exit split's reminder variant: back on the home screen opens the wallpaper reminder sheet.
        ((EditText) screens.top().findViewById(R.id.cp_split_name)).setText("rc_split_popup_exit");
        ((EditText) screens.top().findViewById(R.id.cp_split_variant)).setText("v1");
        // After saving, backHome presses back out of the panels and waits out the home screen's
        // tap pause before back is pressed on Main.
        screens.top().findViewById(R.id.cp_split_save).performClick();
        FirstRun.backHome(screens);
        main.onBackPressed();
        // The reminder sheet is found by its fragment tag on Main's fragment manager.
        assertTrue(screens.runUntil(top -> main.getSupportFragmentManager().findFragmentByTag("ForgotApplyWallpaperBSD") != null, 5_000));
    }
}
