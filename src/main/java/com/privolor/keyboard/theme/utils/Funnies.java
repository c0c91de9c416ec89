/*
 * Holds ten string resource ids, not text, so each line is resolved with getString for the current
 * locale. The private constructor keeps the class from being instantiated.
 */
package com.privolor.keyboard.theme.utils;

import com.privolor.keyboard.theme.supercolor.R;

/**
 * The lines shown in turn under the splash progress.
 */
public class Funnies {

    private Funnies() {
    }

    public static final int[] TEXTS = {
            R.string.funny_text_1,
            R.string.funny_text_2,
            R.string.funny_text_3,
            R.string.funny_text_4,
            R.string.funny_text_5,
            R.string.funny_text_6,
            R.string.funny_text_7,
            R.string.funny_text_8,
            R.string.funny_text_9,
            R.string.funny_text_10
    };
}
