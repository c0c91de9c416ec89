package com.privolor.livewallpaper.wallpaperpreview;

import android.content.Context;
import android.util.Log;

import com.privolor.livewallpaper.vfx.VfxParticle;

import java.io.File;

/**
 * Finds the particle description of a downloaded effect. An effect zip unpacks into
 * files/downloads/vfx/<type>/<title>/, holding the libGDX effect file effect.p and the images it
 * names.
 */
public class VfxParticleConfigFile {
    private static final String TAG = "VfxParticleConfigFile";
    private static final String EFFECT_FILE = "effect.p";

    /**
     * type is "overlay" or "touch". Returns VfxParticle.EMPTY when the effect file is missing.
     */
    public static VfxParticle readVfxParticleConfig(Context context, String title, String type) {
        File dir = new File(context.getFilesDir(), "downloads" + File.separator + "vfx" + File.separator + type + File.separator + title);
        File effectFile = new File(dir, EFFECT_FILE);
        if (!effectFile.isFile()) {
            Log.e(TAG, "missing " + effectFile);
            return VfxParticle.EMPTY;
        }
        return new VfxParticle(title, effectFile.getAbsolutePath(), dir.getAbsolutePath());
    }
}
