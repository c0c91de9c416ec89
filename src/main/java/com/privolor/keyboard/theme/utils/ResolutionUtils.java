/*
 * Static display helpers built on the DisplayMetrics of the given context's resources.
 */
package com.privolor.keyboard.theme.utils;

import android.content.Context;
import android.util.DisplayMetrics;
import android.util.TypedValue;

public class ResolutionUtils {

    private ResolutionUtils() {
    }

    /**
     * Converts density-independent pixels to pixels for the context's display.
     */
    public static float dpToPx(Context context, float dp) {
        // The result scales with the display density. At density 3.0, 16 dp gives 48.0 px, left as
        // a float without rounding.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getDisplayMetrics(context));
    }

    public static DisplayMetrics getDisplayMetrics(Context context) {
        return context.getResources().getDisplayMetrics();
    }
}
