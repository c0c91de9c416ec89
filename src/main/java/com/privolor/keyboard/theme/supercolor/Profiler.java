package com.privolor.keyboard.theme.supercolor;

import android.os.SystemClock;
import android.util.Log;

/**
 * Stopwatch for screen openings: start() on the tap, mark() once the screen is shown logs the time
 * in between.
 */
public class Profiler {

    private static final String TAG = "Profiler";

    private static Profiler instance;

    private long startTime;

    private Profiler() {
    }

    public static synchronized Profiler get() {
        if (instance == null) {
            instance = new Profiler();
        }
        return instance;
    }

    public void start() {
        startTime = SystemClock.elapsedRealtime();
    }

    public void mark(String label) {
        Log.d(TAG, label + " " + (SystemClock.elapsedRealtime() - startTime) + " ms");
    }
}
