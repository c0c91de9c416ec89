package com.privolor.livewallpaper.data;

import android.content.Context;

/**
 * A card that can show whether its item is the one currently in use.
 */
public interface ISelectableCard {
    boolean isSelected(Context context);
}
