package com.privolor.livewallpaper.events;

/**
 * Asks to show more live wallpapers; it carries no data.
 */
public class OpenMoreLiveWallpapersEvent {
}
