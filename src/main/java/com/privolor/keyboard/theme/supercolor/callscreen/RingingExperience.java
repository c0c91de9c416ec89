/*
 * Shows the selected caller theme as a full-screen overlay added from an activity, which closes
 * after 30 seconds or when a closeRinging broadcast arrives. onCreate checks memory first, then
 * inflates the overlay. It builds the 48-frame animation from the theme's folder, or starts a
 * download when the folder is missing, and adds the view to the WindowManager. onDestroy removes
 * the view and the receiver, and onStop cancels a running download.
 */
package com.privolor.keyboard.theme.supercolor.callscreen;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewManager;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.privolor.keyboard.theme.supercolor.R;
import com.privolor.keyboard.theme.utils.FirebaseHelper;
import com.privolor.livewallpaper.data.AppDiskManagerBase;

import java.io.File;
import java.util.concurrent.TimeUnit;

public class RingingExperience extends Activity {

    final String tag = "RingingExperience";
    private View rootView;
    /**
     * 30 seconds, or 30,000 ms, after which the activity finishes itself.
     */
    private static final long autoCloseDelay = TimeUnit.SECONDS.toMillis(30);
    private FirebaseAnalytics analytics;
    private CallScreenDownloadHelper downloadHelper;

    /**
     * Called only after addView has succeeded, once per onCreate.
     */
    private void scheduleAutoClose() {
        rootView.postDelayed(this::finish, autoCloseDelay);
    }

    private FirebaseAnalytics getAnalytics(Context context) {
        if (analytics == null) {
            analytics = FirebaseAnalytics.getInstance(context);
        }
        return analytics;
    }

    /**
     * Finishes on any broadcast that matches its filter; the service's hideRinging sends
     * closeRinging when a call is answered or ends.
     */
    private BroadcastReceiver closeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }
    };

    private String getThemeName() {
        return CallerSettings.getCallScreenShortname(getApplicationContext());
    }

    /**
     * Uses the same estimate as RingingAnimation.isTooLargeForMemory and logs each input. Returns
     * true when the 48 frames would take more than 80% of the heap still free. Example: 168 MB of
     * frames against 196 MB free (256 MB maximum, 60 MB used) exceeds 156.8, so onCreate finishes.
     */
    private boolean isMemoryLow() {
        BitmapFactory.Options bmOptions = new BitmapFactory.Options();
        bmOptions.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(getResources(), R.drawable.csa_frame_0, bmOptions);
        int imageHeight = bmOptions.outHeight;
        int imageWidth = bmOptions.outWidth;
        Log.d(tag, "imageHeight " + imageHeight);
        Log.d(tag, "imageWidth " + imageWidth);
        Log.d(tag, String.format("inDensity %d, inScaled %b, inScreenDensity %d, inTargetDensity %d", bmOptions.inDensity, bmOptions.inScaled, bmOptions.inScreenDensity, bmOptions.inTargetDensity));
        float ratio = bmOptions.inDensity == 0 ? 1.0f : ((float) bmOptions.inTargetDensity) / bmOptions.inDensity;
        int scaledImageWidth = (int) (((float) bmOptions.outWidth) * ratio + 0.5f);
        int scaledImageHeight = (int) (((float) bmOptions.outHeight) * ratio + 0.5f);

        // bytes per pixel times frame count
        int bitmapSize = 4 * 48;

        long totalFramesSizeInMB = scaledImageWidth * scaledImageHeight * bitmapSize / (1024 * 1024L);

        Runtime runtime = Runtime.getRuntime();
        long usedMemInMB = (runtime.totalMemory() - runtime.freeMemory()) / (1024 * 1024);
        long maxHeapSizeInMB = runtime.maxMemory() / (1024 * 1024);
        long availHeapSizeInMB = maxHeapSizeInMB - usedMemInMB;
        boolean isOomDanger = totalFramesSizeInMB > 0.8f * availHeapSizeInMB;

        Log.d(tag, "usedMemInMB " + usedMemInMB);
        Log.d(tag, "maxHeapSizeInMB " + maxHeapSizeInMB);
        Log.d(tag, "availHeapSizeInMB " + availHeapSizeInMB);
        Log.d(tag, "totalFramesSizeInMB " + totalFramesSizeInMB);
        Log.d(tag, "isOomDanger " + isOomDanger);

        return isOomDanger;
    }

    /**
     * Analytics errors are logged and swallowed, so they cannot interrupt onCreate.
     */
    private void logFirebaseEvent(String event, String actionValue){
        try {
            Bundle params = new Bundle();
            params.putString("action", actionValue);
            getAnalytics(this).logEvent(event, params);
        }catch (Exception e){
            Log.e(tag, "sendFirebaseEvent", e);
            FirebaseHelper.logException(e);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Registered before any early return, so the unregisterReceiver in onDestroy has a
        // matching registration on every path.
        registerReceiver(closeReceiver, new IntentFilter("closeRinging"), Context.RECEIVER_EXPORTED);
        ViewManager windowManager = null;

        int layoutFlag =
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ?
                LayoutParams.TYPE_APPLICATION_OVERLAY : LayoutParams.TYPE_SYSTEM_OVERLAY;

        // Unlike the service overlay, these flags also dismiss the keyguard and watch outside
        // touches, and they do not keep the screen on.
        LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT,
                layoutFlag,
                LayoutParams.FLAG_NOT_FOCUSABLE
                        | LayoutParams.FLAG_NOT_TOUCHABLE
                        | LayoutParams.FLAG_NOT_TOUCH_MODAL
                        | LayoutParams.FLAG_LAYOUT_IN_SCREEN
                        | LayoutParams.FLAG_FULLSCREEN
                        | LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
                        | LayoutParams.FLAG_SHOW_WHEN_LOCKED
                        | LayoutParams.FLAG_DISMISS_KEYGUARD,
                PixelFormat.TRANSLUCENT);

        // Finishing before inflating leaves rootView null, so onDestroy removes no view.
        if (isMemoryLow()) {
            finish();
            return;
        }
        windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);


        LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        rootView = layoutInflater.inflate(R.layout.ringing_experience_view, null);

        rootView.setClickable(true);
        ImageView animationView = rootView.findViewById(R.id.animation);

        try {
            String theme = getThemeName();
            // Same folder that the service overlay reads: the apps directory plus
            // callerThemes/<theme>.
            File themeDir = AppDiskManagerBase.getAppsDir(this, "callerThemes/" + theme);
            if (themeDir.exists() && themeDir.isDirectory()) {
                AnimationDrawable animationDrawable = new AnimationDrawable();
                for (int i = 0; i <= 47; i++) {
                    File frame = new File(themeDir, "frame_" + i + ".png");
                    Drawable drawable = Drawable.createFromPath(frame.getPath());
                    // As in RingingAnimation, missing or undecodable frames are skipped.
                    if (drawable != null) {
                        animationDrawable.addFrame(drawable, 42);
                    }
                }
                animationView.setBackground(animationDrawable);
                animationDrawable.start();
                Log.d(tag, "custom theme");
            } else {
                // Without the folder the view is still added below, with no frames set for this
                // run.
                downloadHelper = new CallScreenDownloadHelper(this);
                downloadHelper.startDownload(theme);
            }
        }catch (OutOfMemoryError e){
            FirebaseHelper.logException(e);
        }
        // addView throws if overlay permission is missing; the activity then closes without an
        // overlay, and rootView is cleared so onDestroy removes nothing.
        try {
            windowManager.addView(rootView, layoutParams);
        } catch (RuntimeException e) {
            Log.e(tag, "onCreate", e);
            FirebaseHelper.logException(e);
            rootView = null;
            finish();
            return;
        }

        try {
            logFirebaseEvent("Caller_Screen_Animation", "show");
        } catch (Exception e) {
            Log.e(tag, "onCreate", e);
        }

        // Runs only after the view was added and the show event was logged.
        scheduleAutoClose();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(closeReceiver);
        // rootView is null when onCreate finished early or addView failed, so no removal is
        // attempted in those cases.
        if (rootView != null) {
            WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            windowManager.removeView(rootView);
            rootView = null;
        }
    }

    @Override
    protected void onStop() {
        // The download is cancelled whenever the activity stops, including when it finishes.
        super.onStop();
        if (downloadHelper != null) {
            downloadHelper.dispose();
        }
    }
}
