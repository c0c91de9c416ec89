package com.privolor.keyboard.theme.supercolor.helper.stats;

import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * Counts the app's sessions (one per process start) and keeps per-session state: the first
 * session is number 1.
 */
public class SessionStats {

    /**
     * Call screen "applied" dialogs shown in this session.
     */
    public static int callScreenDialogsShown = 0;

    /**
     * Call screen "enabled" dialogs shown in this session.
     */
    public static int enabledDialogsShown = 0;

    private static boolean sessionStarted = false;

    /**
     * Counts a new session the first time it is called in a process; later calls, such as from a
     * recreated home screen, are ignored.
     */
    public static void startSession(Context context) {
        if (sessionStarted) return;
        sessionStarted = true;
        int count = getSessionCount(context) + 1;
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("key_pref_session_count", count).apply();
    }

    public static int getSessionCount(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("key_pref_session_count", 0);
    }

    public static boolean isFirstSession(Context context) {
        return getSessionCount(context) <= 1;
    }

    /**
     * Logs the event only during the first session.
     */
    public static void logFirstSessionEvent(Context context, String event) {
        if (isFirstSession(context)) {
            FirebaseAnalytics.getInstance(context).logEvent(event, new Bundle());
        }
    }

    /**
     * True once per session: the first call in a session marks it as logged.
     */
    public static boolean shouldLogSession(Context context) {
        int count = getSessionCount(context);
        if (PreferenceManager.getDefaultSharedPreferences(context).getInt("key_pref_session_logged", 0) == count) {
            return false;
        }
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("key_pref_session_logged", count).apply();
        return true;
    }

    public static void onLanguageScreenShown(Context context) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("key_pref_language_screen_shown", true).apply();
    }

    public static void onOnboardingShown(Context context) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("key_pref_onboarding_shown", true).apply();
    }
}
