// Small replacement for the EasingInterpolator library (com.daasuu.ei.EasingInterpolator), written for this app.
package com.daasuu.ei;

import android.view.animation.Interpolator;

/** An android Interpolator following the given easing curve. */
public class EasingInterpolator implements Interpolator {

    private final Ease ease;

    public EasingInterpolator(Ease ease) {
        this.ease = ease;
    }

    @Override
    public float getInterpolation(float input) {
        float t = input;
        switch (ease) {
            case QUAD_IN_OUT:
            default:
                // 2t^2 up to the midpoint, then the mirrored curve 1 - 2(1-t)^2.
                if (t < 0.5f) {
                    return 2f * t * t;
                }
                float u = 1f - t;
                return 1f - 2f * u * u;
        }
    }
}
