package com.privolor.livewallpaper.vfx;

import com.privolor.livewallpaper.data.VfxServerEffect;

import java.util.List;

/**
 * Lookups in the effect lists from the server.
 */
public class VfxLibrary {

    /**
     * Position of the effect with this title, or 0 (the NONE entry) when it is not in the list.
     */
    public static int indexOfEffect(List<VfxServerEffect> effects, String title) {
        for (int i = 0; i < effects.size(); i++) {
            if (title.equals(effects.get(i).getTitle())) {
                return i;
            }
        }
        return 0;
    }
}
