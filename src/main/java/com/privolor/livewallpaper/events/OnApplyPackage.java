/*
 * Immutable event asking for a downloaded package to be applied. The one-argument constructor
 * always turns the preview off. Only the Builder can turn it on, because the two-argument
 * constructor is private.
 */
package com.privolor.livewallpaper.events;

/**
 * Asks to apply a downloaded wallpaper package, through the preview screen when
 * showPreviewScreen is set, otherwise directly.
 */
public class OnApplyPackage {
    public final String packageName;
    public final boolean showPreviewScreen;

    public OnApplyPackage(String packageName) {
        this(packageName, false);
    }

    private OnApplyPackage(String packageName, boolean showPreviewScreen) {
        this.packageName = packageName;
        this.showPreviewScreen = showPreviewScreen;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    /**
     * Fields start as null and false, so build() without packageName() gives an event with a null
     * package name and no preview.
     */
    public static class Builder {
        private String packageName;
        private boolean showPreviewScreen;

        public Builder packageName(String packageName) {
            this.packageName = packageName;
            return this;
        }

        public Builder showPreviewScreen(boolean showPreviewScreen) {
            this.showPreviewScreen = showPreviewScreen;
            return this;
        }

        public OnApplyPackage build() {
            return new OnApplyPackage(packageName, showPreviewScreen);
        }
    }
}
