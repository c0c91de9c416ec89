package com.privolor.keyboard.theme.supercolor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.privolor.keyboard.theme.supercolor.ads.NativeFullscreenAdActivity;
import com.privolor.keyboard.theme.supercolor.settings.ThemeSettings;
import com.privolor.testing.AppRunner;
import com.privolor.testing.AppServerStarter;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * J03: the app started by an app link and by a launch that skips the startup ad (a notification's own intent opening its
 * screen is shown by RemindersTest and WaveNotificationsTest).
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchIntentsTest {

    @BeforeClass
    public static void startServer() throws Exception {
        AppServerStarter.start();
    }

    @Test
    public void appLinkWritesThemeSettingsSkipExtraSkipsTheStartupAd() throws Exception {
        AppRunner.Screens first = new AppRunner.Screens(Main.class, FirstRun.launcher());
        Main main = FirstRun.toHome(first, 0);
        main.finish();

        // An app link: its parameters are stored; this start shows the startup ad.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("app://supercolor?mainfeature=lw&color=red&keyboardapp=neonwave&firstbutton=lw"));
        AtomicBoolean startupAd = new AtomicBoolean();
        AppRunner.Screens fromLink = new AppRunner.Screens(Main.class, link);
        assertTrue(fromLink.runUntil(top -> seen(top, startupAd), 60_000));
        assertTrue(startupAd.get());
        assertEquals("lw", ThemeSettings.getMainFeature(main));
        assertEquals("red", ThemeSettings.getColor(main));
        assertEquals("neonwave", ThemeSettings.getKeyboardApp(main));
        fromLink.top().finish();

        // The extra that the after-call screen puts on its launch skips the startup ad.
        AtomicBoolean skippedAd = new AtomicBoolean();
        AppRunner.Screens skipping = new AppRunner.Screens(Main.class, FirstRun.launcher().putExtra("extra_skip_startup_ad", true));
        assertTrue(skipping.runUntil(top -> seen(top, skippedAd), 60_000));
        assertFalse(skippedAd.get());
    }

    /** Notes a startup ad on top; true once the home screen is shown. */
    private static boolean seen(Activity top, AtomicBoolean ad) {
        if (top instanceof InterstitialAdActivity || top instanceof NativeFullscreenAdActivity) {
            ad.set(true);
        }
        return top instanceof Main && top.findViewById(R.id.loadingScreen).getVisibility() == View.GONE;
    }
}
