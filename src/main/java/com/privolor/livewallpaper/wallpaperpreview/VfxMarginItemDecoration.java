package com.privolor.livewallpaper.wallpaperpreview;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Even spacing around the cells of a grid: every cell gets the spacing on its right and bottom,
 * the first column also on its left and the first row also on its top.
 */
public class VfxMarginItemDecoration extends RecyclerView.ItemDecoration {
    private final int spacing;
    private final int spanCount;

    public VfxMarginItemDecoration(int spacing, int spanCount) {
        this.spacing = spacing;
        this.spanCount = spanCount;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        if (position == RecyclerView.NO_POSITION) {
            return;
        }
        outRect.left = position % spanCount == 0 ? spacing : 0;
        outRect.top = position < spanCount ? spacing : 0;
        outRect.right = spacing;
        outRect.bottom = spacing;
    }
}
