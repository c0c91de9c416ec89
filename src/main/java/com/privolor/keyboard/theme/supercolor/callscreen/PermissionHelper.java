package com.privolor.keyboard.theme.supercolor.callscreen;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import java.util.concurrent.TimeUnit;

import io.reactivex.Observable;

/**
 * Permission checks and requests of the call screen: the draw-over-apps permission, the runtime
 * permission the phone listener needs, and the camera permission of camera wallpapers.
 */
public class PermissionHelper {

    /**
     * READ_PHONE_STATE lets PhoneCallService register its call state listener.
     */
    private static final String[] CALLER_PERMISSIONS = {Manifest.permission.READ_PHONE_STATE};

    /**
     * Every call to requestCameraPermission comes back to onRequestPermissionsResult under this
     * code.
     */
    private static final int CAMERA_REQUEST_CODE = 9799;

    /**
     * How often the overlay watcher re-subscribes to its check while the settings screen is open.
     */
    private static final long OVERLAY_CHECK_INTERVAL_MS = 500L;

    /**
     * Below API 23 the permission is granted at install, so this is always true there.
     */
    public static boolean canDrawOverlays(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.canDrawOverlays(context);
        }
        return true;
    }

    public static boolean hasPermissions(Context context) {
        for (String permission : CALLER_PERMISSIONS) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * The result comes back to the activity's onRequestPermissionsResult with requestCode.
     */
    public static void requestPermissions(Activity activity, int requestCode) {
        ActivityCompat.requestPermissions(activity, CALLER_PERMISSIONS, requestCode);
    }

    /**
     * Same request made through the fragment, so the result comes back to the fragment.
     */
    public static void requestPermissions(Fragment fragment, int requestCode) {
        fragment.requestPermissions(CALLER_PERMISSIONS, requestCode);
    }

    /**
     * Subscribes to the check again every OVERLAY_CHECK_INTERVAL_MS until it reports true, then
     * emits that true and completes. The check should be deferred, so that each subscription reads
     * the permission anew.
     */
    public static Observable<Boolean> waitForOverlayPermission(Observable<Boolean> check) {
        return check
                .repeatWhen(completed -> completed.delay(OVERLAY_CHECK_INTERVAL_MS, TimeUnit.MILLISECONDS))
                .filter(granted -> granted)
                .take(1);
    }

    /**
     * Opens DrawOverAppsHintDialog, which shows how to turn the permission on. Called just after
     * the overlay settings screen is opened, so the hint appears over it.
     */
    public static void showOverlayPermissionHint(Context context) {
        Intent intent = new Intent(context, DrawOverAppsHintDialog.class);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    public static boolean hasCameraPermission(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
    }

    public static void requestCameraPermission(Fragment fragment) {
        fragment.requestPermissions(new String[]{Manifest.permission.CAMERA}, CAMERA_REQUEST_CODE);
    }
}
