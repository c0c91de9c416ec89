package com.privolor.keyboard.theme.utils;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

/**
 * Sends non-fatal exceptions, breadcrumb logs and custom keys to Crashlytics.
 */
public class FirebaseHelper {

    private FirebaseHelper() {
    }

    public static void logException(Throwable throwable) {
        FirebaseCrashlytics.getInstance().recordException(throwable);
    }

    /**
     * The message is kept with the next crash or non-fatal report, prefixed with its tag.
     */
    public static void log(String tag, String message) {
        FirebaseCrashlytics.getInstance().log(tag + ": " + message);
    }

    public static void logKeyValue(String key, String value) {
        FirebaseCrashlytics.getInstance().setCustomKey(key, value);
    }
}
