package com.privolor.livewallpaper.events;

/**
 * Asks to apply the selected call screen; it carries no data.
 */
public class OnApplyCallscreen {
}
