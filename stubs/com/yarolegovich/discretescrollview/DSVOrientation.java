// Small replacement for the DiscreteScrollView library (com.yarolegovich.discretescrollview.DSVOrientation), written for this app.
package com.yarolegovich.discretescrollview;

/** Scroll direction of a {@link DiscreteScrollView}. Only horizontal is used by this app. */
public enum DSVOrientation {
    HORIZONTAL
}
