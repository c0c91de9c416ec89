// Plain stand-in for the Singular SDK (not the real SDK).
package com.singular.sdk;

/** Takes its calls and does nothing. */
public class Singular {
    private Singular() {
    }

    public static void limitDataSharing(boolean shouldLimitDataSharing) {
    }

    public static boolean event(String name) {
        return true;
    }

    public static void setFCMDeviceToken(String token) {
    }
}
