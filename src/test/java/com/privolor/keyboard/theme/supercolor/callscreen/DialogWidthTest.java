/*
 * Checks that the dialog opened by the settings screen's More button is laid out across nearly the
 * whole screen rather than shrunk around its content.
 */
package com.privolor.keyboard.theme.supercolor.callscreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import com.privolor.keyboard.theme.supercolor.R;
import com.privolor.testing.AppRunner;
import com.privolor.testing.AppServerStarter;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** A dialog that the code builds with no theme of its own (its layout inflated without a parent) is not a strip. */
@RunWith(RobolectricTestRunner.class)
public class DialogWidthTest {

    @BeforeClass
    public static void startServer() throws Exception {
        AppServerStarter.start();
    }

    @Test
    public void moreCallScreensDialogSpansMostOfTheScreen() {
        Activity settings = Robolectric.buildActivity(CallScreenAnimationsSettingsActivity.class).setup().get();
        settings.findViewById(R.id.buttonMoreCSA).performClick();
        // Waits up to five seconds for a second window, the dialog, over the activity's own.
        AppRunner.runUntil(() -> AppRunner.windowsOf(settings).size() == 2, 5_000);

        List<View> windows = AppRunner.windowsOf(settings);
        assertEquals(2, windows.size());
        int screen = settings.getWindow().getDecorView().getWidth();
        // At least nine tenths of the decor view's width; with integer maths a 1080 pixel screen
        // needs 972. A failure prints both widths.
        assertTrue(windows.get(1).getWidth() + " of " + screen, windows.get(1).getWidth() >= screen * 9 / 10);
    }
}
