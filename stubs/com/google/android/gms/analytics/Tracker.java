// Plain stand-in for the Google Analytics SDK (not the real SDK).
package com.google.android.gms.analytics;

import java.util.Map;

/** send does nothing. */
public class Tracker {
    public void send(Map<String, String> params) {
    }
}
