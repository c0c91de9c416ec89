/*
 * Receives each refreshed Firebase Cloud Messaging token, logs it, and forwards it to Singular
 * only while GDPRHelper reports tracking enabled.
 */
package com.privolor.keyboard.theme.supercolor.push;

import android.util.Log;

import androidx.annotation.NonNull;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.singular.sdk.Singular;
import com.privolor.keyboard.theme.utils.GDPRHelper;

public class WaveMessagingService extends FirebaseMessagingService {
    @Override
    public void onNewToken(@NonNull String token) {
        super.onNewToken(token);
        Log.d("WaveMessagingService", "newPushToken " + token);
        // A token refreshed while tracking is off is logged but not passed to Singular.
        if (GDPRHelper.isTrackingEnabled(getApplicationContext())) {
            Singular.setFCMDeviceToken(token);
        }
    }
}
