package com.privolor.keyboard.theme;

import android.view.View;
import android.view.ViewTreeObserver;

import androidx.core.view.ViewCompat;

public class LayoutUtil {

    /**
     * Runs the runnable once the view has been laid out: at once when it already is and no new
     * layout is pending, otherwise once, after the next layout pass. A view that is not attached
     * yet keeps the request until it is attached and laid out.
     */
    public static void runAfterLayout(final View view, final Runnable runnable) {
        if (ViewCompat.isLaidOut(view) && !view.isLayoutRequested()) {
            runnable.run();
            return;
        }
        view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The observer is read again, because the one of a view that was not attached yet
                // is merged into the window's observer on attach.
                view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                runnable.run();
            }
        });
    }
}
