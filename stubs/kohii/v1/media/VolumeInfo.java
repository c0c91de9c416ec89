// Small replacement for the Kohii library (kohii.v1.media.VolumeInfo), written for this app.
package kohii.v1.media;

/** Volume for a playback: muted or not, and a level from 0 to 1. */
public final class VolumeInfo {

    private final boolean mute;
    private final float volume;

    public VolumeInfo(boolean mute, float volume) {
        this.mute = mute;
        this.volume = Math.max(0f, Math.min(1f, volume));
    }

    public boolean getMute() {
        return mute;
    }

    public float getVolume() {
        return volume;
    }
}
