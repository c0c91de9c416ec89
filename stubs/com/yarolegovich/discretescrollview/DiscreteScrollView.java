// Small replacement for the DiscreteScrollView library (com.yarolegovich.discretescrollview.DiscreteScrollView), written for this app.
package com.yarolegovich.discretescrollview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.PagerSnapHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.yarolegovich.discretescrollview.transform.DiscreteScrollItemTransformer;

import java.util.ArrayList;
import java.util.List;

/**
 * A horizontal RecyclerView that settles on one item at a time, centred. Side padding is set so
 * the first and last items can be centred too. Items are transformed (e.g. scaled) by their
 * distance from the centre, and listeners hear about the current item whenever it changes.
 */
public class DiscreteScrollView extends RecyclerView {

    /** Told the adapter position of the item the view settled on. */
    public interface OnItemChangedListener {
        void onCurrentItemChanged(@Nullable RecyclerView.ViewHolder viewHolder, int adapterPosition);
    }

    private CarouselLayoutManager layoutManager;
    private final PagerSnapHelper snapHelper = new PagerSnapHelper();
    private final List<OnItemChangedListener> itemChangedListeners = new ArrayList<>();
    private DiscreteScrollItemTransformer itemTransformer;
    private int currentPosition = NO_POSITION;
    private int reportedPosition = NO_POSITION;

    private final Runnable settleRunnable = this::settle;

    public DiscreteScrollView(Context context) {
        super(context);
        init(context);
    }

    public DiscreteScrollView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public DiscreteScrollView(Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        layoutManager = new CarouselLayoutManager(context);
        setLayoutManager(layoutManager);
        setClipToPadding(false);
        snapHelper.attachToRecyclerView(this);
    }

    public void setOrientation(DSVOrientation orientation) {
        // HORIZONTAL is the only orientation.
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
    }

    /** Keeps this many items laid out beyond each edge, so they are ready before they scroll in. */
    public void setOffscreenItems(int items) {
        layoutManager.offscreenItems = Math.max(0, items);
        requestLayout();
    }

    public void setOverScrollEnabled(boolean enabled) {
        setOverScrollMode(enabled ? View.OVER_SCROLL_ALWAYS : View.OVER_SCROLL_NEVER);
    }

    public void setItemTransformer(DiscreteScrollItemTransformer transformer) {
        this.itemTransformer = transformer;
        applyItemTransformer();
    }

    public void addOnItemChangedListener(OnItemChangedListener listener) {
        if (listener != null && !itemChangedListeners.contains(listener)) {
            itemChangedListeners.add(listener);
        }
    }

    /** Jumps (without animation) so the item at this position is centred and current. */
    @Override
    public void scrollToPosition(int position) {
        if (layoutManager == null) {
            // Still in the RecyclerView constructor.
            super.scrollToPosition(position);
            return;
        }
        currentPosition = position;
        // With the side padding, the start after padding is where a centred item begins.
        layoutManager.scrollToPositionWithOffset(position, 0);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (layoutManager == null) return;
        updateSidePadding();
        applyItemTransformer();
        if (getScrollState() == SCROLL_STATE_IDLE) {
            removeCallbacks(settleRunnable);
            post(settleRunnable);
        }
    }

    @Override
    public void onScrolled(int dx, int dy) {
        super.onScrolled(dx, dy);
        applyItemTransformer();
    }

    @Override
    public void onScrollStateChanged(int state) {
        super.onScrollStateChanged(state);
        if (state == SCROLL_STATE_IDLE) {
            removeCallbacks(settleRunnable);
            post(settleRunnable);
        }
    }

    /**
     * Pads both sides by half the free space around an item, so the first and last items can sit
     * in the centre. When it changes, the current item is centred again.
     */
    private void updateSidePadding() {
        if (getChildCount() == 0 || getWidth() == 0) return;
        int childWidth = getChildAt(0).getWidth();
        if (childWidth <= 0) return;
        final int pad = Math.max(0, (getWidth() - childWidth) / 2);
        if (pad == getPaddingLeft() && pad == getPaddingRight()) return;
        int anchor = currentPosition;
        if (anchor == NO_POSITION) {
            View snap = snapHelper.findSnapView(layoutManager);
            anchor = snap != null ? getChildAdapterPosition(snap) : NO_POSITION;
        }
        final int position = anchor == NO_POSITION ? 0 : anchor;
        // Applied after this layout pass, not inside it.
        post(() -> {
            setPadding(pad, getPaddingTop(), pad, getPaddingBottom());
            layoutManager.scrollToPositionWithOffset(position, 0);
        });
    }

    private void applyItemTransformer() {
        if (itemTransformer == null) return;
        float center = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) / 2f;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            int width = child.getWidth();
            if (width <= 0) continue;
            float childCenter = (child.getLeft() + child.getRight()) / 2f;
            float position = (childCenter - center) / width;
            itemTransformer.transformItem(child, Math.max(-1f, Math.min(1f, position)));
        }
    }

    /** After scrolling or layout: centres the nearest item and reports it if it changed. */
    private void settle() {
        Adapter<?> adapter = getAdapter();
        if (adapter == null || adapter.getItemCount() == 0) {
            currentPosition = NO_POSITION;
            reportedPosition = NO_POSITION;
            return;
        }
        if (isLayoutRequested() || getScrollState() != SCROLL_STATE_IDLE) {
            // Another layout or scroll is coming; it settles again when done.
            return;
        }
        View snap = snapHelper.findSnapView(layoutManager);
        if (snap == null) return;
        int position = getChildAdapterPosition(snap);
        if (position == NO_POSITION) return;
        int[] distance = snapHelper.calculateDistanceToFinalSnap(layoutManager, snap);
        if (distance != null && (Math.abs(distance[0]) > 1 || Math.abs(distance[1]) > 1)) {
            smoothScrollBy(distance[0], distance[1]);
        }
        currentPosition = position;
        if (position != reportedPosition) {
            reportedPosition = position;
            ViewHolder holder = getChildViewHolder(snap);
            for (OnItemChangedListener listener : new ArrayList<>(itemChangedListeners)) {
                listener.onCurrentItemChanged(holder, position);
            }
        }
    }

    /** A horizontal LinearLayoutManager that lays out a few extra items past each edge. */
    private static final class CarouselLayoutManager extends LinearLayoutManager {

        int offscreenItems;

        CarouselLayoutManager(Context context) {
            super(context, HORIZONTAL, false);
        }

        @Override
        protected void calculateExtraLayoutSpace(RecyclerView.State state, int[] extraLayoutSpace) {
            super.calculateExtraLayoutSpace(state, extraLayoutSpace);
            if (offscreenItems > 0 && getChildCount() > 0) {
                View child = getChildAt(0);
                int extent = (child != null ? child.getWidth() : getWidth()) * offscreenItems;
                extraLayoutSpace[0] = Math.max(extraLayoutSpace[0], extent);
                extraLayoutSpace[1] = Math.max(extraLayoutSpace[1], extent);
            }
        }
    }
}
