package com.privolor.livewallpaper.vfx;

/**
 * A particle effect on disk, ready for the renderer: the libGDX effect file and the folder holding
 * the images the effect names. An empty name means no effect.
 */
public class VfxParticle {
    public static final VfxParticle EMPTY = new VfxParticle("", "", "");

    public final String name;
    public final String effectFile;
    public final String imagesDir;

    public VfxParticle(String name, String effectFile, String imagesDir) {
        this.name = name;
        this.effectFile = effectFile;
        this.imagesDir = imagesDir;
    }
}
