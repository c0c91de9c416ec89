/*
 * Immutable value for one download update, built only through its three factories. Each factory
 * sets the flags differently: error() sets finished, success() sets success with finished false,
 * and progress() sets neither. As a result isInProgress is true only for progress states.
 */
package com.privolor.livewallpaper.helper;

public class WallpaperDownloadState {

    public final boolean success, finished;
    public final int progress;

    private WallpaperDownloadState(boolean success, boolean finished, int progress) {
        this.success = success;
        this.finished = finished;
        this.progress = progress;
    }

    public static WallpaperDownloadState error() {
        return new WallpaperDownloadState(false, true, 100);
    }

    public static WallpaperDownloadState progress(int progress) {
        return new WallpaperDownloadState(false, false, progress);
    }

    public static WallpaperDownloadState success() {
        return new WallpaperDownloadState(true, false, 100);
    }

    public boolean isFinished() {
        return finished;
    }

    public boolean isInProgress() {
        return !isFinished() && !isSuccess();
    }

    public boolean isSuccess() {
        return success;
    }

}
