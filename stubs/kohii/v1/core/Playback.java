// Small replacement for the Kohii library (kohii.v1.core.Playback), written for this app.
package kohii.v1.core;

import android.view.ViewGroup;

import java.lang.ref.WeakReference;

/**
 * One video bound to one container view. The container is held weakly, so a discarded
 * RecyclerView row does not keep its playback alive.
 */
public final class Playback {

    /**
     * Told whether the container's artwork (a still image standing in for the video) should be
     * shown. It should be shown while the video is not ready to play.
     */
    public interface ArtworkHintListener {
        void onArtworkHint(Playback playback, boolean shouldShow, long position, int state);
    }

    private final WeakReference<ViewGroup> container;
    String url;
    Binder.Options options;
    /** Where playback resumes when this item becomes the active one again (same url only). */
    long resumePosition;

    private Boolean lastHintShow;
    private int lastHintState = -1;

    Playback(ViewGroup container, String url, Binder.Options options) {
        this.container = new WeakReference<>(container);
        this.url = url;
        this.options = options;
    }

    ViewGroup container() {
        return container.get();
    }

    /** Sends the artwork hint, skipping repeats of the same (show, state) pair. */
    void dispatchHint(boolean show, long position, int state) {
        if (lastHintShow != null && lastHintShow == show && lastHintState == state) return;
        lastHintShow = show;
        lastHintState = state;
        ArtworkHintListener listener = options != null ? options.artworkHintListener : null;
        if (listener != null) {
            listener.onArtworkHint(this, show, position, state);
        }
    }

    /** Forgets the last hint, so the next one is always delivered (after a rebind). */
    void resetHint() {
        lastHintShow = null;
        lastHintState = -1;
    }
}
