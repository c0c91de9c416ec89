/*
 * Callback telling a listener whether an adapter position's image loaded.
 */
package com.privolor.keyboard.theme.supercolor.videocarousel;

public interface ResourceLoadedListener {
    void onResourceLoaded(int adapterPosition, ResourceLoadedState state);
}
