// Small replacement for the DiscreteScrollView library (com.yarolegovich.discretescrollview.transform.Pivot), written for this app.
package com.yarolegovich.discretescrollview.transform;

import android.view.View;

/** The point of an item that a transformation (e.g. scaling) keeps in place. */
public final class Pivot {

    /** Horizontal pivots. */
    public enum X {
        CENTER;

        Pivot create() {
            return new Pivot(true);
        }
    }

    /** Vertical pivots. */
    public enum Y {
        CENTER;

        Pivot create() {
            return new Pivot(false);
        }
    }

    private final boolean horizontal;

    private Pivot(boolean horizontal) {
        this.horizontal = horizontal;
    }

    /** Sets the view's pivot on this axis (the centre). */
    void setOn(View view) {
        if (horizontal) {
            view.setPivotX(view.getWidth() * 0.5f);
        } else {
            view.setPivotY(view.getHeight() * 0.5f);
        }
    }
}
