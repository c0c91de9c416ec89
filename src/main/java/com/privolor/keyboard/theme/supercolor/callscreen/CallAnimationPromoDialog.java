/*
 * Runs a dialog-styled activity that previews call animations in a video and lets the user turn
 * them on. The Activate button checks permissions in a fixed order: first the draw-over-apps
 * permission (API 23 and above), then the runtime permissions from PermissionHelper, and only then
 * activateAnimations. Three routes lead back to activation: onActivityResult for the overlay
 * settings screen, the permission watcher, and onRequestPermissionsResult. Closing or pressing
 * back instead starts the call service when the feature is off and not suppressed. Every analytics
 * event carries the open location taken from the launching intent when that location is valid.
 */
package com.privolor.keyboard.theme.supercolor.callscreen;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Lifecycle;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.uber.autodispose.AutoDispose;
import com.uber.autodispose.ObservableSubscribeProxy;
import com.uber.autodispose.android.lifecycle.AndroidLifecycleScopeProvider;
import com.privolor.keyboard.data.ConfigResponse;
import com.privolor.keyboard.theme.supercolor.R;
import com.privolor.keyboard.theme.supercolor.settings.AppSettings;
import com.privolor.keyboard.theme.utils.FirebaseHelper;
import com.privolor.livewallpaper.util.EventsConstants;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

import java.io.Serializable;

public class CallAnimationPromoDialog extends FragmentActivity {


    /**
     * Set in onCreate to a storage-URL default, or to the paired CSA video when the loaded config
     * has one, and passed to the preview fragment.
     */
    private String videoPath;
    private final View.OnClickListener activateClickListener = v -> onActivateClicked(v);
    private FirebaseAnalytics analytics;
    /**
     * The overlay-permission watcher. It is replaced by each watchPermissionGrant call and is
     * disposed before each resubscribe and in onDestroy.
     */
    private Disposable subscription;

    private void setupClickListeners() {
        findViewById(R.id.dialog_caller_promo_close)
                .setOnClickListener(v -> onCloseClicked(v));
        findViewById(R.id.dialog_caller_promo_activate_animations)
                .setOnClickListener(activateClickListener);
    }

    private void onAnimationsActivated() {

    }

    /**
     * Starts PhoneCallService only when CallerSettings reports the caller feature as neither
     * enabled nor suppressed; otherwise it returns without doing anything.
     */
    private void startCallServiceIfNeeded() {
        if (CallerSettings.isCallerEnabled(this)) return;
        if (CallerSettings.isCallerPromoDismissed(this)) return;

        PhoneCallService.startPhoneListener(this);
    }

    /**
     * Logs the event first, then stores the enabled, activated and animations-enabled flags
     * through the application context, then closes the dialog. Every successful permission path
     * ends here.
     */
    private void activateAnimations() {
        sendFirebaseEvent("Caller_Animations_Dialog", "caller_activated");

        CallerSettings.setCallerEnabled(getApplicationContext(), true);
        CallerSettings.setCallerActivated(getApplicationContext(), true);
        CallerSettings.setCallScreenEnabled(getApplicationContext(), true);
        onAnimationsActivated();

        finish();
    }

    /**
     * Disposes any earlier watcher so only one is ever live. The check is wrapped in defer, so
     * canDrawOverlays is evaluated again on each subscription rather than once at build time.
     * Results are delivered on the main thread, and the subscription is torn down automatically at
     * ON_DESTROY.
     */
    private void watchPermissionGrant() {
        disposePermissionWatcher();

        subscription = ((ObservableSubscribeProxy) PermissionHelper.waitForOverlayPermission(Observable.defer(() -> checkOverlayPermission()))
            .observeOn(AndroidSchedulers.mainThread())
            .as(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(this, Lifecycle.Event.ON_DESTROY))))
            .subscribe(createPermissionObserver(), createErrorConsumer(), () -> onPermissionWatchComplete());
    }

    private void disposePermissionWatcher() {
        if (subscription != null &&!subscription.isDisposed()) {
            subscription.dispose();
        }
    }

    /**
     * Creates the FirebaseAnalytics instance on first use and reuses it after that.
     */
    private FirebaseAnalytics getAnalytics(Context context) {
        if (analytics == null) {
            analytics = FirebaseAnalytics.getInstance(context);
        }
        return analytics;
    }

    private ObservableSource checkOverlayPermission() {
        return Observable.just(PermissionHelper.canDrawOverlays(CallAnimationPromoDialog.this));
    }

    private void onPermissionWatchComplete() {
        logPermissionEvent("permissionWatcher - complete");
    }

    private void showOverlayPermissionHint() {
        PermissionHelper.showOverlayPermissionHint(CallAnimationPromoDialog.this);
    }

    /**
     * On API 23 and above without the overlay permission, this starts the watcher, opens the
     * system overlay settings for this package, and returns without activating. Example: on API 26
     * with no overlay permission, activation waits for onActivityResult or the watcher. With the
     * overlay permission granted but runtime permissions missing, it requests them and finishes in
     * onRequestPermissionsResult.
     */
    private void onActivateClicked(View v) {
        sendFirebaseEvent("Caller_Animations_Dialog", "activation_dialog_click_ok");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.canDrawOverlays(CallAnimationPromoDialog.this)) {

                watchPermissionGrant();

                // 9797 is the request code checked in onActivityResult
                startActivityForResult(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse("package:" + getPackageName())), 9797);

                // The guide is posted on the clicked view 700 ms after the settings activity has
                // been launched, so it comes after that launch.
                v.postDelayed(() -> showOverlayPermissionHint(), 700);
                return;
            }
        }
        // Reached below API 23, or when the overlay permission is already held.
        if (!PermissionHelper.hasPermissions(CallAnimationPromoDialog.this)) {
            requestRuntimePermissions();
            return;
        }

        activateAnimations();
    }

    /**
     * Called for each value the watcher emits. It brings this activity back to the front whether
     * the value is true or false, then asks for the runtime permissions if they are still missing.
     */
    private void onOverlayPermissionResult(Boolean granted) {
        logPermissionEvent("permissionWatcher - Granted draw over apps " + granted);
        restartDialogActivity();

        if (!PermissionHelper.hasPermissions(CallAnimationPromoDialog.this)) {
            requestRuntimePermissions();
        }
    }

    private static void logPermissionError(Throwable throwable) {
        Log.e("CallAnimationPromo", "permissionWatcher", throwable);
    }

    private void onCloseClicked(View v) {
        sendFirebaseEvent("Caller_Animations_Dialog", "activation_dialog_click_close");

        startCallServiceIfNeeded();

        finish();
    }

    private void logPermissionEvent(String stringToLog) {
    }

    private Consumer createPermissionObserver() {
        return o -> onOverlayPermissionResult((Boolean) o);
    }

    private Consumer createErrorConsumer() {
        return e -> logPermissionError((Throwable) e);
    }

    /**
     * Returns NONE when the extra is absent or is not an OpenLocation.
     */
    private EventsConstants.OpenLocation getOpenLocation() {
        Serializable serializableExtra = getIntent().getSerializableExtra("extra_source");
        if (serializableExtra == null) return EventsConstants.OpenLocation.NONE;
        if (!(serializableExtra instanceof EventsConstants.OpenLocation)) return EventsConstants.OpenLocation.NONE;
        return (EventsConstants.OpenLocation) serializableExtra;
    }

    private void requestRuntimePermissions() {
        // Request code 1337; the result reaches onRequestPermissionsResult, which does not check
        // the code.
        PermissionHelper.requestPermissions(CallAnimationPromoDialog.this, 1337);
    }

    /**
     * With CLEAR_TOP and SINGLE_TOP, activities above an existing instance are cleared and that
     * instance receives the intent, so no second dialog is created.
     */
    private void restartDialogActivity() {
        Intent intent = new Intent(CallAnimationPromoDialog.this, CallAnimationPromoDialog.class);

        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
            | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        startActivity(intent);
    }

    /**
     * Adds the location parameter only when getOpenLocation is valid. Any exception is logged and
     * reported, never rethrown, so analytics cannot break a click handler.
     */
    private void sendFirebaseEvent(String category, String action) {
        try {
            Bundle params = new Bundle();
            params.putString("action", action);

            if (getOpenLocation().isValid())
                params.putString("location", getOpenLocation().getValue());
            getAnalytics(CallAnimationPromoDialog.this).logEvent(category, params);

        } catch (Exception e) {
            Log.e("CallAnimationPromo", "sendFirebaseEvent", e);
            FirebaseHelper.logException(e);
        }
    }

    /**
     * Same as sendFirebaseEvent, plus the name of the permission the event is about.
     */
    private void sendPermissionEvent(String category, String action, String permission) {
        try {
            Bundle params = new Bundle();
            params.putString("action", action);
            params.putString("permission", permission);

            if (getOpenLocation().isValid())
                params.putString("location", getOpenLocation().getValue());


            getAnalytics(CallAnimationPromoDialog.this).logEvent(category, params);

        } catch (Exception e) {
            Log.e("CallAnimationPromo", "sendFirebaseEvent", e);
            FirebaseHelper.logException(e);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Ignores resultCode and asks Settings.canDrawOverlays directly. The user leaving the
        // settings screen with the permission on activates only when the runtime permissions are
        // held too; otherwise the watcher asks for them and onRequestPermissionsResult activates.
        if (9797 == requestCode) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (Settings.canDrawOverlays(this) && PermissionHelper.hasPermissions(this)) {
                    activateAnimations();
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back behaves like the close button: it logs the close event and may start the call
        // service before finishing.
        sendFirebaseEvent("Caller_Animations_Dialog", "activation_dialog_click_close");

        startCallServiceIfNeeded();

        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        videoPath = AppSettings.getBaseUrl(this) + "callerthemes/" + getString(R.string.csa_default_video) + ".mp4";

        ConfigResponse configResponse = ConfigResponse.load(this);
        // A non-empty config with a paired CSA overrides the default video with the content-URL
        // path.
        if (!configResponse.isEmpty() && configResponse.hasPairedCSA()) {
            videoPath = AppSettings.getBaseUrl(this) + "videos/" + configResponse.pairedCSA.video_url;
        }
        
        Log.d("CallAnimationPromo", videoPath);
        setContentView(R.layout.first_time_call_animation_promo_dialog);
        // Touches outside the dialog do not dismiss it; only close, back or activation end it.
        setFinishOnTouchOutside(false);

        // Adds the preview only on first creation. After recreation the fragment manager restores
        // the existing fragment, and adding again would stack a duplicate.
        if (savedInstanceState == null) {
            ExoPlayerFragment exoPlayerFragment = ExoPlayerFragment.newInstanceWithOptions(videoPath,
                    "phone_movie_preview",
                    0.4861111F,
                    -1);

            FragmentManager fragmentManager = getSupportFragmentManager();
            fragmentManager.beginTransaction()
                    .replace(R.id.dialog_caller_promo_video_preview, exoPlayerFragment, "ExoPlayerFragment")
                    .commit();

        }

        setupClickListeners();



        sendFirebaseEvent("Caller_Animations_Dialog", "activation_dialog_show");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Disposes any watcher still live when the activity is destroyed.
        disposePermissionWatcher();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Logs one accepted or denied event per permission. If an interrupted request returns
        // empty arrays, nothing is logged.
        for (int i = 0; i < grantResults.length; i++) {
            String permit = permissions[i];
            boolean allowed = grantResults[i] == PackageManager.PERMISSION_GRANTED;
            sendPermissionEvent("Caller_Animations_Dialog", (allowed ? "permission_accepted" : "permission_denied"), permit);
        }

        // Activation needs the overlay permission (always held below API 23) and every runtime
        // permission. Example: with results [GRANTED, DENIED], two events are logged and the
        // dialog stays open.
        boolean granted = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.canDrawOverlays(CallAnimationPromoDialog.this) : true)
                && PermissionHelper.hasPermissions(CallAnimationPromoDialog.this);

        if (granted) {
            activateAnimations();
        }
    }
}
