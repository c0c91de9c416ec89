// Small replacement for the DiscreteScrollView library (com.yarolegovich.discretescrollview.transform.DiscreteScrollItemTransformer), written for this app.
package com.yarolegovich.discretescrollview.transform;

import android.view.View;

/** Changes how an item looks by where it is. */
public interface DiscreteScrollItemTransformer {
    /**
     * @param item     the item view
     * @param position the item centre's distance from the view centre in item widths, clamped to
     *                 [-1, 1]: 0 is centred, -1 / 1 is one item or more to the left / right.
     */
    void transformItem(View item, float position);
}
