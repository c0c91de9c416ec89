package com.privolor.keyboard.theme.supercolor.ads;

/**
 * Lifecycle of one ad as the loaders report it: requested, ready to show (or failed), shown on
 * screen, closed by the user.
 */
public enum AdStatus {
    LOADING, READY, ERROR, SHOWN, CLOSED
}
