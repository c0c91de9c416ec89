/*
 * Contract for loading a preview into an ImageView and reporting success or failure through a
 * callback.
 */
package com.privolor.livewallpaper.data;

import android.widget.ImageView;

import com.privolor.keyboard.IOnResult;

public interface IPreviewLoader {
    void loadPreviewInto(ImageView view, IOnResult<Boolean> onFinishedLoading);
}
