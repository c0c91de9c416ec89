// Small replacement for the Kohii library (kohii.v1.core.Binder), written for this app.
package kohii.v1.core;

import android.view.ViewGroup;

import com.google.android.exoplayer2.Player;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/** A video url waiting to be bound to a container view. Made by {@code Kohii.setUp}. */
public final class Binder {

    /** Settings for one binding, filled in by the caller's setup function. */
    public static final class Options {
        int repeatMode = Player.REPEAT_MODE_OFF;
        Playback.ArtworkHintListener artworkHintListener;

        /** A {@link Player} repeat mode, e.g. {@link Player#REPEAT_MODE_ONE}. */
        public void setRepeatMode(int repeatMode) {
            this.repeatMode = repeatMode;
        }

        public void setArtworkHintListener(Playback.ArtworkHintListener listener) {
            this.artworkHintListener = listener;
        }
    }

    private final Master master;
    private final String url;
    private final Options options;

    Binder(Master master, String url, Options options) {
        this.master = master;
        this.url = url;
        this.options = options;
    }

    /**
     * Binds the video to the container (normally an ExoPlayer PlayerView). It plays once the
     * container is the visible item of a bucket of a resumed manager. The callback, if any, gets
     * the playback.
     */
    public void bind(ViewGroup container, Function1<Playback, Unit> callback) {
        Playback playback = master.bind(container, url, options);
        if (callback != null) {
            callback.invoke(playback);
        }
    }
}
