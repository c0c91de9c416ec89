/*
 * Checks that the full-screen cooldown MainViewModel reports is kept outside any one instance and
 * lasts for the remote-config duration. The test sets a 1500 ms default for the cooldown key and
 * builds a fresh MainViewModel for each check, so a true result can only come from stored state.
 * The After method puts the XML defaults back, because FirebaseRemoteConfig.getInstance() is
 * shared by every test in the process.
 */
package com.privolor.keyboard.theme;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.privolor.keyboard.theme.supercolor.MainViewModel;
import com.privolor.keyboard.theme.supercolor.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

/** TimeCooldownUtil as MainViewModel uses it for the startup interstitial's cooldown. */
@RunWith(RobolectricTestRunner.class)
public class TimeCooldownUtilTest {

    /**
     * Polls the task for up to 10 s. Between checks it sleeps 5 ms and idles the main looper, so
     * that work queued there can run while the task completes.
     */
    private static void await(Task<?> task) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (!task.isComplete()) {
            if (System.currentTimeMillis() > end) {
                fail("remote config defaults not set");
            }
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @After
    public void restoreRemoteDefaults() throws InterruptedException {
        // Without this reset, the 1500 ms override would stay on the shared instance for any test
        // that runs later.
        await(FirebaseRemoteConfig.getInstance().setDefaultsAsync(R.xml.remote_config_defaults));
    }

    @Test
    public void fullscreenCooldownRunsForTheConfiguredTimeFromTheShownInterstitial() throws Exception {
        // The cast to Object makes the map a Map<String, Object>, which is the type
        // setDefaultsAsync takes.
        await(FirebaseRemoteConfig.getInstance().setDefaultsAsync(
                Collections.singletonMap("ads_fullscreen_cooldown_ms", (Object) 1500L)));
        Application app = RuntimeEnvironment.getApplication();
        assertFalse(new MainViewModel(app).isFullscreenCooldownActive()); // never started
        new MainViewModel(app).onInterstitialShown();
        assertTrue(new MainViewModel(app).isFullscreenCooldownActive()); // kept in preferences, not in the instance
        // This cooldown is built with the same 1500 ms, so the only difference from the view
        // model's check is the key.
        assertTrue(new TimeCooldownUtil(app, "one_day_after", 1500L).isExpired()); // other keys not started
        // 1600 ms is 100 ms past the 1500 ms window. A real sleep is used, so the check depends on
        // wall-clock time passing.
        Thread.sleep(1600);
        assertFalse(new MainViewModel(app).isFullscreenCooldownActive());
    }
}
