package com.privolor.keyboard.theme.supercolor.helper.image;

import android.graphics.Bitmap;

import androidx.palette.graphics.Palette;

import java.util.Collections;

import io.reactivex.Single;
import io.reactivex.SingleSource;

/**
 * Builds the color palette of a preview image, used to tint the buttons around it.
 */
public class PreviewPalette {

    /**
     * A bitmap that yields no colors gives a palette holding only the default color.
     */
    public static SingleSource<Palette> fromBitmap(Bitmap bitmap, int defaultColor) {
        return Single.fromCallable(() -> {
            Palette palette = Palette.from(bitmap).generate();
            if (palette.getSwatches().isEmpty()) {
                return Palette.from(Collections.singletonList(new Palette.Swatch(defaultColor, 1)));
            }
            return palette;
        });
    }
}
