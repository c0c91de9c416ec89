package com.privolor.keyboard.theme.supercolor.videocarousel;

/**
 * Whether a carousel item's preview image loaded or failed.
 */
public enum ResourceLoadedState {
    Loaded,
    Error
}
