package com.privolor.livewallpaper.WebReadPack;

/**
 * Receives the results of a web read: the command names the event, the parameters carry its data.
 */
public interface Callback {
    void callbackFxn(String command, Object... params);
}
