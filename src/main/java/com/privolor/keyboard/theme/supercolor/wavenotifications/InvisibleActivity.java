package com.privolor.keyboard.theme.supercolor.wavenotifications;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.privolor.keyboard.theme.supercolor.wavenotifications.model.WaveNotification;

import java.io.Serializable;

//activity that shows the notification passed in its intent and closes itself
public class InvisibleActivity extends Activity {
    /**
     * Posts to the main looper, so the delayed check runs on the UI thread after onResume.
     */
    private Handler handler;
    boolean screenOn;


    /**
     * Runs 400 ms after onResume; onPause in between clears screenOn and removes the check, so a
     * quickly paused activity never displays the notification.
     */
    private void setupIfScreenOn() {
        if (screenOn) {
            Log.d("InvisibleActivity", "Screen on. Setup view.");
            showNotificationFromIntent();
            finish();
        } else {
            Log.d("InvisibleActivity", "Screen off. Skip setup.");
        }
    }

    public void showNotificationFromIntent() {
        Intent intent = getIntent();
        if (intent == null) return;
        // A missing extra or one of another type shows nothing, but a present extra of another
        // type still reaches finish() below.
        if (!intent.hasExtra("extra_notification_data")) return;

        Serializable extra = intent.getSerializableExtra("extra_notification_data");
        if (extra instanceof WaveNotification) {
            WaveNotificationsHelper.displayNotification(InvisibleActivity.this, (WaveNotification) extra);
        }
        finish();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handler = new Handler(Looper.getMainLooper());
    }

    @Override
    protected void onPause() {
        Log.d("InvisibleActivity", "onPause");
        super.onPause();
        screenOn = false;
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    protected void onResume() {
        Log.d("InvisibleActivity", "onResume");
        super.onResume();
        screenOn = true;
        // Each resume posts one check; onPause removes it, so only one is ever queued.
        handler.postDelayed(
            this::setupIfScreenOn,
            400L // checked after a short delay, only if the activity is still resumed
        );
    }
}
