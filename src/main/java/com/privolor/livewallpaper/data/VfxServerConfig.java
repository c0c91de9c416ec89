/*
 * Gson model of the server's effect list, split into "overlay" and "touch" arrays. A key missing
 * from the JSON leaves its list null.
 */
package com.privolor.livewallpaper.data;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class VfxServerConfig {

    @SerializedName("overlay")
    private List<VfxServerEffect> overlayVfxEffects;
    @SerializedName("touch")
    private List<VfxServerEffect> touchVfxEffects;

    public VfxServerConfig(List<VfxServerEffect> overlayVfxEffects, List<VfxServerEffect> touchVfxEffects) {
        this.overlayVfxEffects = overlayVfxEffects;
        this.touchVfxEffects = touchVfxEffects;
    }


    public List<VfxServerEffect> getOverlayVfxEffects() {
        return overlayVfxEffects;
    }

    public List<VfxServerEffect> getTouchVfxEffects() {
        return touchVfxEffects;
    }
}
