package com.privolor.keyboard.theme.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView that takes the height of the expected image for its measured width, so a card has
 * its final size before the image has loaded. Without an expected size it measures as usual.
 */
public class ResizableImageView extends ImageView {

    private int expectedWidth;
    private int expectedHeight;

    public ResizableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setExpectedSize(int width, int height) {
        expectedWidth = width;
        expectedHeight = height;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (expectedWidth <= 0 || expectedHeight <= 0) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = width * expectedHeight / expectedWidth;
        setMeasuredDimension(width, height);
    }
}
