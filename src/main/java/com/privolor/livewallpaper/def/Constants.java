/*
 * Holds app-wide helpers. Its nested DownloadedPackage class reports downloaded-package events to
 * Firebase Analytics, and each event carries its action and label as two string parameters.
 */
package com.privolor.livewallpaper.def;

import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.privolor.keyboard.theme.supercolor.WaveApp;

public class Constants {

    public static class DownloadedPackage {

        /**
         * Logs the event with its action and label, e.g. ("DownloadedWallpaper", "ZipFinished",
         * packageName).
         */
        public static void logFirebase(String event, String action, String label) {
            Bundle params = new Bundle();
            params.putString("action", action);
            params.putString("label", label);
            // The analytics instance uses the context that WaveApp.getAppContext() returns, so
            // callers need not pass a context.
            FirebaseAnalytics.getInstance(WaveApp.getAppContext()).logEvent(event, params);
        }
    }
}
