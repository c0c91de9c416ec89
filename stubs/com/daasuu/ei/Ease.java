// Small replacement for the EasingInterpolator library (com.daasuu.ei.Ease), written for this app.
package com.daasuu.ei;

/** Easing curves. Only the one this app uses. */
public enum Ease {
    /** Quadratic: accelerates through the first half, decelerates through the second. */
    QUAD_IN_OUT
}
