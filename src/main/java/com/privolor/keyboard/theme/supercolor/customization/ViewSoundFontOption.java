package com.privolor.keyboard.theme.supercolor.customization;

import android.content.Context;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;

import androidx.appcompat.widget.AppCompatTextView;

import com.privolor.keyboard.theme.supercolor.R;

/**
 * One choice in the font or sound row of the customization screen. A font option shows its name
 * drawn in that font family; a sound option shows the sample's file name without extension, or
 * the silent label for "noSound". The active option is drawn selected.
 */
public class ViewSoundFontOption extends AppCompatTextView {

    public ViewSoundFontOption(Context context) {
        super(context);
        int padding = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 12, context.getResources().getDisplayMetrics());
        setPadding(padding, padding, padding, padding);
        setGravity(Gravity.CENTER);
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        setBackgroundResource(R.drawable.bg_customization_option);
        setClickable(true);
    }

    /**
     * Font names are family names, such as "serif" or "monospace"; an unknown name draws in the
     * default family.
     */
    public void setFont(String fontName) {
        setTypeface(Typeface.create(fontName, Typeface.NORMAL));
        setText(fontName);
    }

    public void setSound(String soundName) {
        if ("noSound".equals(soundName)) {
            setText(R.string.customization_no_sound);
            return;
        }
        int dot = soundName.lastIndexOf('.');
        setText(dot > 0 ? soundName.substring(0, dot) : soundName);
    }

    public void setActive(boolean active) {
        setSelected(active);
    }
}
