/*
 * Drives the call-screen feature end to end under Robolectric: choosing and downloading a theme in
 * the carousel, the permission prompts before it can be applied, the phone listener started at
 * boot, the overlay while a call rings and the after-call screen, then the promo dialog and the
 * settings switch. AppRunner does the running: Screens follows the activities and answers
 * permission prompts, Services runs started services, and the helpers below poll windows for text
 * or click views in them. The server is started once before any test, and each test ends with the
 * overlay permission denied again.
 */
package com.privolor.keyboard.theme.supercolor.callscreen;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.graphics.drawable.AnimationDrawable;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.privolor.keyboard.theme.supercolor.Main;
import com.privolor.keyboard.theme.supercolor.R;
import com.privolor.testing.AppRunner;
import com.privolor.testing.AppServerStarter;
import com.yarolegovich.discretescrollview.DiscreteScrollView;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSettings;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/** J12 call-screen carousel, J13 during a call and after it, J14 call-screen settings and the activation dialog. */
@RunWith(RobolectricTestRunner.class)
public class CallScreenJobsTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /** The app's services as Android runs them, where no activity is followed. */
    private final AppRunner.Services services = new AppRunner.Services(new ArrayList<>());

    /**
     * Runs once for the whole class, before the carousel or the boot test asks for theme lists and
     * frames.
     */
    @BeforeClass
    public static void startServer() throws Exception {
        AppServerStarter.start();
    }

    /**
     * Tests grant the overlay permission as they need it; clearing it here makes the next test
     * start with it denied.
     */
    @After
    public void reset() {
        ShadowSettings.setCanDrawOverlays(false);
    }

    /**
     * Each poll runs the started services first, so their downloads and listeners move forward
     * between checks; the result says whether the condition held before maxMillis ran out. A
     * condition that is never true only lets that much time pass.
     */
    private boolean until(BooleanSupplier condition, long maxMillis) {
        return AppRunner.runUntil(() -> {
            services.run();
            return condition.getAsBoolean();
        }, maxMillis);
    }

    /**
     * A hidden window holding the text does not count, so text left in a closed dialog cannot pass
     * the check.
     */
    private static boolean shows(String text) {
        for (View window : AppRunner.windows()) {
            if (window.isShown() && AppRunner.texts(window).contains(text)) {
                return true;
            }
        }
        return false;
    }

    /** Taps the shown view with this id in the topmost window that has one. */
    private static void tap(int id) {
        List<View> windows = AppRunner.windows();
        // Going from the last window back to the first lets a dialog win over a view with the same
        // id under it.
        for (int i = windows.size() - 1; i >= 0; i--) {
            View view = windows.get(i).findViewById(id);
            if (view != null && view.isShown()) {
                view.performClick();
                return;
            }
        }
        // Failing here keeps a missing or hidden button from letting a test go on as if it had
        // been tapped.
        throw new AssertionError("nothing to tap with id " + id);
    }

    /**
     * The entry that services.started records for the phone listener: the service's class name, a
     * space, then the start action.
     */
    private static final String START = PhoneCallService.class.getName() + " com.privolor.action.START_PHONE_LISTENER";

    @Test
    public void carouselDownloadsThenAppliesThroughThePermissionPrompts() {
        ShadowSettings.setCanDrawOverlays(true); // allowed in the system settings before
        // The app's launch intent with two extras, one skipping the startup ad and one opening the
        // call-screen themes at once.
        Intent open = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())
                .putExtra("extra_skip_startup_ad", true).putExtra("extra_open_call_screen_themes", true);
        AppRunner.Screens screens = new AppRunner.Screens(Main.class, open);
        // Waits up to a minute for the carousel to be on top with all four items in its adapter.
        assertTrue(screens.runUntil(top -> top instanceof CallscreensCarouselActivity
                && ((DiscreteScrollView) top.findViewById(R.id.carousel)).getAdapter().getItemCount() == 4, 60_000));
        Activity carousel = screens.top();
        TextView button = carousel.findViewById(R.id.downloadTv);

        // The last item of the server's first page; its frames are not on disk yet.
        ((DiscreteScrollView) carousel.findViewById(R.id.carousel)).scrollToPosition(3);
        // A condition that is never true just gives the scroll and the button text a second to
        // settle.
        screens.runUntil(top -> false, 1_000);
        assertEquals("Download", button.getText().toString());
        tap(R.id.downloadTv);
        assertTrue(screens.runUntil(top -> shows("Download complete"), 30_000));
        // Each of the 48 frames, frame_0 to frame_47, must be a file under the theme's shortname.
        for (int i = 0; i < 48; i++) {
            assertTrue(new File(app.getFilesDir(), "callerThemes/icecall/frame_" + i + ".png").isFile());
        }
        tap(R.id.btnClose);
        // After the download dialog is closed, the same button reads Apply.
        assertTrue(screens.runUntil(top -> "Apply".contentEquals(button.getText()), 5_000));

        // Notifications denied: the app asks again with its own prompt, which leads to the app's settings page.
        tap(R.id.downloadTv);
        // The first Apply asks only for notifications; the phone permission comes after it.
        assertArrayEquals(new String[]{Manifest.permission.POST_NOTIFICATIONS},
                shadowOf(carousel).getLastRequestedPermission().requestedPermissions);
        screens.answerPermissions(false);
        assertTrue(screens.runUntil(top -> shows(carousel.getString(R.string.permission_dialog_notifications_message)), 5_000));
        tap(R.id.permission_dialog_settings);
        // The settings page counts as opened once an intent with its action is found in
        // screens.handedOut.
        assertTrue(screens.runUntil(top -> screens.handedOut.stream()
                .anyMatch(i -> Settings.ACTION_APPLICATION_DETAILS_SETTINGS.equals(i.getAction())), 5_000));
        screens.overTop(() -> shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS));

        // Then the phone permission, granted at the system prompt.
        tap(R.id.downloadTv);
        assertArrayEquals(new String[]{Manifest.permission.READ_PHONE_STATE},
                shadowOf(carousel).getLastRequestedPermission().requestedPermissions);
        screens.answerPermissions(true);

        // With everything granted, applying stores the theme, turns the call screen on and starts the listener.
        screens.services.started.clear();
        tap(R.id.downloadTv);
        assertEquals("icecall", CallerSettings.getCallScreenShortname(app));
        assertTrue(CallerSettings.isCallScreenEnabled(app));
        assertTrue(screens.runUntil(top -> screens.services.started.contains(START), 5_000));
    }

    /**
     * The call-screen overlay is found as the first window holding the animation view; null while
     * none is attached.
     */
    private static View overlay() {
        for (View window : AppRunner.windows()) {
            if (window.findViewById(R.id.animation) != null) {
                return window;
            }
        }
        return null;
    }

    @Test
    public void bootStartsTheListenerAndACallShowsTheThemeThenTheAfterCallScreen() throws Exception {
        // As applying a call screen left it, with its permissions granted; then the phone restarts.
        CallerSettings.setCallScreenShortname(app, "lavaglow");
        CallerSettings.setCallScreenEnabled(app, true);
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // The boot broadcast, with the settings and grants set above, is all that must bring the
        // listener up.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertTrue(until(() -> services.started.contains(START), 5_000));

        // In the foreground with the type that its manifest entry declares, and that type's permission.
        Service service = services.get(PhoneCallService.class);
        PackageManager pm = app.getPackageManager();
        // The running service's type has to match the one its manifest entry declares, and the app
        // has to request the permission that type needs, or the platform refuses the foreground
        // start.
        assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE, service.getForegroundServiceType());
        assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE,
                pm.getServiceInfo(new ComponentName(app, PhoneCallService.class), 0).getForegroundServiceType());
        assertTrue(Arrays.asList(pm.getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions)
                .contains(Manifest.permission.FOREGROUND_SERVICE_SPECIAL_USE));

        // The theme's frames are not on disk: the service downloads them and loads them.
        assertTrue(until(() -> new File(app.getFilesDir(), "callerThemes/lavaglow/frame_47.png").isFile(), 90_000));
        until(() -> false, 1_000);

        TelephonyManager telephony = app.getSystemService(TelephonyManager.class);
        // Ringing alone must bring the overlay up within five seconds.
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING);
        assertTrue(until(() -> overlay() != null && overlay().isShown(), 5_000));
        View overlay = overlay();
        // An application-overlay window, the type that the draw-over-apps permission allows over
        // other apps.
        assertEquals(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, ((WindowManager.LayoutParams) overlay.getLayoutParams()).type);
        // All 48 downloaded frames, not a subset, make up the animation.
        assertEquals(48, ((AnimationDrawable) overlay.findViewById(R.id.animation).getBackground()).getNumberOfFrames());

        // Going idle ends the call: the overlay is hidden and CallEndDialog is started as the next
        // activity.
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);
        until(() -> false, 500);
        assertFalse(overlay.isShown());
        Intent afterCall = shadowOf(app).getNextStartedActivity();
        assertNotNull(afterCall);
        assertEquals(CallEndDialog.class.getName(), afterCall.getComponent().getClassName());
    }

    @Test
    public void afterCallScreenUnlockedByThePhonePermissionShowsTheCall() {
        // The last call's number is stored; the after-call screen opens locked without the phone permission.
        CallerSettings.saveLastCallNumber(app, "5550123");
        // Opened straight away, with the number saved but the phone permission not granted.
        AppRunner.Screens screens = new AppRunner.Screens(CallEndDialog.class, new Intent(app, CallEndDialog.class));
        assertFalse(shows("5550123"));
        // Unlocking asks for the phone permission; once granted, the screen stays open and shows
        // the stored number.
        tap(R.id.dialog_call_end_locked_btn_unlock);
        screens.answerPermissions(true);
        screens.runUntil(top -> false, 500);
        assertFalse(screens.top().isFinishing());
        assertTrue(shows("5550123"));
    }

    /**
     * Built while the test instance is made; it works because app is declared, and so initialised,
     * above it.
     */
    private final Intent promo = new Intent(app, CallAnimationPromoDialog.class);

    @Test
    public void promoDialogStaysOpenWhenThePhonePermissionIsDenied() {
        // With overlays already allowed, the activate button goes straight to the phone
        // permission; denying it leaves the dialog open and the call screen off.
        ShadowSettings.setCanDrawOverlays(true);
        AppRunner.Screens screens = new AppRunner.Screens(CallAnimationPromoDialog.class, promo);
        tap(R.id.dialog_caller_promo_activate_animations);
        assertArrayEquals(new String[]{Manifest.permission.READ_PHONE_STATE},
                shadowOf(screens.top()).getLastRequestedPermission().requestedPermissions);
        screens.answerPermissions(false);
        assertFalse(screens.top().isFinishing());
        assertFalse(CallerSettings.isCallScreenEnabled(app));
    }

    @Test
    public void promoDialogDoesNotActivateOnReturnFromOverlaySettingsWithoutThePhonePermission() {
        // Overlays not allowed here, so the activate button first opens the system overlay
        // settings for a result.
        AppRunner.Screens screens = new AppRunner.Screens(CallAnimationPromoDialog.class, promo);
        Activity dialog = screens.top();
        tap(R.id.dialog_caller_promo_activate_animations);
        Intent settings = shadowOf(dialog).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, settings.getAction());
        // The overlay is granted while away, but the result comes back cancelled and the phone
        // permission was never given, so nothing is turned on.
        screens.overTop(() -> ShadowSettings.setCanDrawOverlays(true));
        shadowOf(dialog).receiveResult(settings, Activity.RESULT_CANCELED, null);
        assertFalse(dialog.isFinishing());
        assertFalse(CallerSettings.isCallScreenEnabled(app));
    }

    @Test
    public void settingsSwitchAsksForThePhonePermissionThenTurnsTheCallScreenOnAndOff() {
        ShadowSettings.setCanDrawOverlays(true);
        AppRunner.Screens screens = new AppRunner.Screens(CallScreenAnimationsSettingsActivity.class,
                new Intent(app, CallScreenAnimationsSettingsActivity.class));
        // The first tap only asks for the phone permission; the second tap, once it is granted,
        // turns the call screen on and starts the listener.
        tap(R.id.caller_themes_enable_parent);
        assertArrayEquals(new String[]{Manifest.permission.READ_PHONE_STATE},
                shadowOf(screens.top()).getLastRequestedPermission().requestedPermissions);
        screens.answerPermissions(true);
        screens.runUntil(top -> false, 200);
        // Cleared so the check below sees only the start caused by the second tap.
        screens.services.started.clear();

        tap(R.id.caller_themes_enable_parent);
        assertTrue(CallerSettings.isCallScreenEnabled(app));
        assertTrue(screens.runUntil(top -> screens.services.started.contains(START), 5_000));

        // Tapping the switch itself turns the call screen off again.
        tap(R.id.switchEnableCallScreen);
        assertFalse(CallerSettings.isCallScreenEnabled(app));
    }
}
