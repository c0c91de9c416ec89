package com.privolor.keyboard.theme.supercolor;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.privolor.keyboard.theme.supercolor.ads.NativeFullscreenAdActivity;
import com.privolor.keyboard.theme.supercolor.callscreen.DrawOverAppsHintDialog;
import com.privolor.keyboard.theme.supercolor.language.LanguageActivity;
import com.privolor.testing.AppRunner;

import org.robolectric.RuntimeEnvironment;

/** The user's steps that the shell job tests share: the first run from the launcher to the home screen, and back. */
public final class FirstRun {

    private FirstRun() {
    }

    public static Intent launcher() {
        Context app = RuntimeEnvironment.getApplication();
        return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    }

    /** Starts the app from the launcher and goes through the overlay hint, the language screen and the onboarding. */
    public static Main toHome(AppRunner.Screens screens, int language) {
        assertTrue(screens.runUntil(top -> top instanceof DrawOverAppsHintDialog, 60_000));
        screens.top().findViewById(R.id.caller_request_permission_next).performClick();
        assertTrue(screens.runUntil(top -> top instanceof LanguageActivity, 20_000));
        Activity picker = screens.top();
        RecyclerView languages = picker.findViewById(R.id.rvLanguages);
        languages.findViewHolderForAdapterPosition(language).itemView.performClick();
        picker.findViewById(R.id.btnDone).performClick();
        assertTrue(screens.runUntil(top -> top instanceof Main
                && top.findViewById(R.id.onboardingSlidesContainer).getVisibility() == View.VISIBLE, 20_000));
        Main main = (Main) screens.top();
        for (int page = 0; page < 3; page++) {
            main.findViewById(R.id.onboardingNextTv).performClick();
            AppRunner.runUntil(() -> false, 300);
        }
        assertTrue(screens.runUntil(top -> top == main
                && main.findViewById(R.id.onboardingSlidesContainer).getVisibility() == View.GONE, 10_000));
        return main;
    }

    /** Presses back until the home screen is on top again, closing a full-screen ad that shows on the way. */
    public static void backHome(AppRunner.Screens screens) {
        for (int step = 0; step < 5 && !(screens.top() instanceof Main); step++) {
            if (screens.top() instanceof NativeFullscreenAdActivity) {
                screens.top().findViewById(R.id.native_fullscreen_close).performClick();
            } else {
                screens.top().onBackPressed();
            }
            screens.runUntil(top -> top instanceof Main || top instanceof NativeFullscreenAdActivity, 10_000);
        }
        assertTrue(screens.top() instanceof Main);
        // Main ignores a home tap within 2 s of the last one.
        AppRunner.runUntil(() -> false, 2_100);
    }
}
