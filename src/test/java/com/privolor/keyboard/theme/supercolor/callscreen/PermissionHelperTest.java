/*
 * Tests how the call screen settings screen reads the overlay and phone-state permissions and how
 * it watches for the overlay grant. The switch is shown off with the activate hint visible while
 * either permission is missing, and on with the hint gone once both are held. The overlay watcher
 * polls on RxJava's computation scheduler, which the second test replaces with a TestScheduler so
 * time moves only when the test advances it. After each test the scheduler handlers and the
 * overlay flag are put back.
 */
package com.privolor.keyboard.theme.supercolor.callscreen;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;

import androidx.appcompat.widget.SwitchCompat;

import com.privolor.keyboard.theme.supercolor.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSettings;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.TestScheduler;

/** PermissionHelper's checks and overlay watcher as the call screen settings (CallScreenAnimationsSettingsActivity) use them. */
@RunWith(RobolectricTestRunner.class)
public class PermissionHelperTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void reset() {
        // Without this, the TestScheduler installed in the watcher test would keep serving
        // computation work in later tests.
        RxJavaPlugins.reset();
        ShadowSettings.setCanDrawOverlays(false);
    }

    /**
     * Draining the main looper after setup lets posted UI updates land before the switch and hint
     * are read.
     */
    private static CallScreenAnimationsSettingsActivity open() {
        CallScreenAnimationsSettingsActivity activity = Robolectric.buildActivity(CallScreenAnimationsSettingsActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static boolean switchOn(CallScreenAnimationsSettingsActivity activity) {
        return ((SwitchCompat) activity.findViewById(R.id.switchEnableCallScreen)).isChecked();
    }

    private static int activateHint(CallScreenAnimationsSettingsActivity activity) {
        return activity.findViewById(R.id.caller_themes_switch_to_activate_text).getVisibility();
    }

    @Test
    public void callScreenSwitchNeedsOverlayAndPhoneStatePermission() {
        // The call screen is enabled in settings, yet the switch stays off while overlays are not
        // allowed.
        CallerSettings.setCallScreenEnabled(app, true);
        ShadowSettings.setCanDrawOverlays(false);
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        CallScreenAnimationsSettingsActivity activity = open();
        assertFalse(switchOn(activity));
        assertEquals(View.VISIBLE, activateHint(activity));

        ShadowSettings.setCanDrawOverlays(true);
        // Overlays allowed but the phone permission taken away: still off, and tapping the row
        // asks for READ_PHONE_STATE alone.
        shadowOf(app).denyPermissions(Manifest.permission.READ_PHONE_STATE);
        activity = open();
        assertFalse(switchOn(activity));
        assertEquals(View.VISIBLE, activateHint(activity));
        activity.findViewById(R.id.caller_themes_enable_parent).performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.READ_PHONE_STATE}, request.requestedPermissions);

        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        activity = open();
        assertTrue(switchOn(activity));
        assertEquals(View.GONE, activateHint(activity));
    }

    /** What the screen has started since the last call: each intent's action, else its activity's class name. */
    private static Set<String> started(ShadowActivity shadow) {
        Set<String> started = new HashSet<>();
        // Takes every queued intent off the shadow, so the next call returns only what was started
        // after this one; an intent without an action is keyed by its target class.
        for (Intent intent; (intent = shadow.getNextStartedActivity()) != null; ) {
            started.add(intent.getAction() != null ? intent.getAction() : intent.getComponent().getClassName());
        }
        return started;
    }

    @Test
    public void overlayWatcherRestartsTheScreenOnceWhenTheOverlayIsGranted() {
        TestScheduler clock = new TestScheduler();
        // Every request for the computation scheduler now gets this clock, so watcher ticks happen
        // only when it is advanced.
        RxJavaPlugins.setComputationSchedulerHandler(scheduler -> clock);
        ShadowSettings.setCanDrawOverlays(false);
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        CallScreenAnimationsSettingsActivity activity = open();
        ShadowActivity shadow = shadowOf(activity);

        ((SwitchCompat) activity.findViewById(R.id.switchEnableCallScreen)).setChecked(true);
        assertEquals(new HashSet<>(Arrays.asList(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                DrawOverAppsHintDialog.class.getName())),
                started(shadow));

        clock.advanceTimeBy(2, TimeUnit.SECONDS); // checked again every 500 ms, still denied
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Collections.emptySet(), started(shadow));

        ShadowSettings.setCanDrawOverlays(true);
        clock.advanceTimeBy(500, TimeUnit.MILLISECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        // The first tick that sees the grant restarts the settings screen by starting it again.
        assertEquals(Collections.singleton(CallScreenAnimationsSettingsActivity.class.getName()), started(shadow));

        // Later ticks start nothing more, so the screen is restarted once.
        clock.advanceTimeBy(2, TimeUnit.SECONDS); // the watcher has finished
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Collections.emptySet(), started(shadow));
    }
}
