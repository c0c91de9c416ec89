package com.privolor.livewallpaper.events;

/**
 * Posted when a download dialog closes; packageName holds the package or the short name the
 * dialog was opened with.
 */
public class DialogDissmisedEvent {
    public final boolean isDownloadFinished;
    public final String packageName;

    public DialogDissmisedEvent(boolean isDownloadFinished, String packageName) {
        this.isDownloadFinished = isDownloadFinished;
        this.packageName = packageName;
    }
}
