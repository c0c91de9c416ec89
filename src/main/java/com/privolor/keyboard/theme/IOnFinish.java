package com.privolor.keyboard.theme;

/**
 * Told once a piece of work has finished, for example when CurtainVideoView has hidden its video.
 */
public interface IOnFinish {
    void callback();
}
