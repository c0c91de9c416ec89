package com.privolor.livewallpaper.util;

/**
 * Process-wide state read by code that has no activity at hand: the lifecycle state of the main
 * activity and, when set, the ads state.
 */
public class AppState {

    private static final AppState instance = new AppState();

    public enum ActivityState {
        Created, Resumed, Paused, Destroyed;

        public boolean isPaused() {
            return this == Paused;
        }
    }

    public interface AdsState {
        boolean canShowAds();
    }

    /**
     * Null until the main activity is created.
     */
    public ActivityState activityState;

    /**
     * Null means ads are not restricted.
     */
    public AdsState adsState;

    public static AppState get() {
        return instance;
    }
}
