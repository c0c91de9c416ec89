package com.privolor.keyboard.theme.supercolor.ads;

import android.graphics.drawable.PaintDrawable;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.privolor.keyboard.theme.supercolor.R;
import com.privolor.keyboard.theme.utils.ResolutionUtils;

/**
 * Shared ad view styling.
 */
public class AdsHelper {

    /**
     * Gives a native ad's call to action the default button look: the detail_native_cta colour
     * with rounded corners, as the carousels use when no preview colour is known.
     */
    public static void setupCallToAction(View callToAction) {
        PaintDrawable background = new PaintDrawable(ContextCompat.getColor(callToAction.getContext(), R.color.detail_native_cta));
        background.setCornerRadius(ResolutionUtils.dpToPx(callToAction.getContext(), 30));
        callToAction.setBackground(background);
    }
}
