package com.privolor.livewallpaper.wallpaperpreview;

import com.privolor.livewallpaper.data.VfxServerEffect;

/**
 * One cell of the effect grids.
 */
public class VfxItem {
    public boolean selected;
    public boolean locked;
    public boolean isNone;
    public String iconUrl;
    public VfxServerEffect effect;
}
