package com.privolor.keyboard.theme.supercolor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.privolor.testing.AppRunner;
import com.privolor.testing.AppServerStarter;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * The README's start command, `mvn -q test -Dtest=AppStart`: starts the app as Android would (the server replacement
 * running, TestWaveApp doing the host's part, then the launcher activity with its launch intent), lets the splash run
 * its course, shows the screen that follows it, prints that screen's texts and saves it to target/screens/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @BeforeClass
    public static void startServer() throws Exception {
        AppServerStarter.start();
    }

    /** The splash has run its course: a screen that waits for the user is on top (no ad, no loading screen). */
    static boolean afterSplash(Activity top) {
        if (top instanceof Main) {
            View loading = top.findViewById(R.id.loadingScreen);
            return loading == null || loading.getVisibility() != View.VISIBLE;
        }
        return !(top instanceof InterstitialAdActivity) && !top.getClass().getName().contains(".ads.");
    }

    @Test
    public void start() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        AppRunner.Screens screens = new AppRunner.Screens(Main.class, launch);
        screens.runUntil(AppStart::afterSplash, 60_000);
        AppRunner.runUntil(() -> false, 1_000);
        Activity top = screens.top();
        File png = new File("target/screens/start.png");
        AppRunner.saveScreen(top, png);
        System.out.println("Screen: " + top.getClass().getSimpleName() + " (" + png + ")");
        for (View window : AppRunner.windowsOf(top)) {
            for (String text : AppRunner.texts(window)) {
                System.out.println("  " + text);
            }
        }
    }
}
