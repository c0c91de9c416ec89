// Small replacement for the Kohii library (kohii.v1.core.Manager), written for this app.
package kohii.v1.core;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.PlayerView;

import java.util.ArrayList;
import java.util.List;

/**
 * Plays videos for one activity or fragment. Its buckets are the scrolling views (here the
 * carousels) whose items hold bound containers. While the owner is resumed, the one item that is
 * most visible in a bucket (at least {@link #MIN_VISIBLE_FRACTION} of it) plays through a single
 * ExoPlayer; every other item is stopped and shows its artwork.
 */
public final class Manager implements LifecycleEventObserver {

    /**
     * This stub applies one fixed visibility threshold to every binding, whereas Kohii lets each
     * binding set its own threshold in its options.
     */
    static final float MIN_VISIBLE_FRACTION = 0.65f;

    private final Master master;
    final LifecycleOwner owner;
    private final Context context;
    private final List<View> buckets = new ArrayList<>();

    private ExoPlayer player;
    private Playback active;
    private String activeUrl;
    private boolean destroyed;

    private final RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            master.requestRefresh();
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            master.requestRefresh();
        }
    };

    private final View.OnLayoutChangeListener layoutListener = new View.OnLayoutChangeListener() {
        @Override
        public void onLayoutChange(View v, int l, int t, int r, int b, int ol, int ot, int or, int ob) {
            master.requestRefresh();
        }
    };

    private final View.OnScrollChangeListener plainScrollListener = new View.OnScrollChangeListener() {
        @Override
        public void onScrollChange(View v, int x, int y, int oldX, int oldY) {
            master.requestRefresh();
        }
    };

    private final Player.Listener playerListener = new Player.Listener() {
        @Override
        public void onPlaybackStateChanged(int playbackState) {
            dispatchActiveHint();
        }

        @Override
        public void onIsPlayingChanged(boolean isPlaying) {
            dispatchActiveHint();
        }

        @Override
        public void onPlayerError(PlaybackException error) {
            dispatchActiveHint();
        }
    };

    Manager(Master master, LifecycleOwner owner, Context context) {
        this.master = master;
        this.owner = owner;
        this.context = context != null ? context : master.appContext;
        owner.getLifecycle().addObserver(this);
    }

    /** Adds a scrolling view whose bound items this manager plays. Returns this manager. */
    public Manager addBucket(View view) {
        if (destroyed || view == null || buckets.contains(view)) return this;
        buckets.add(view);
        if (view instanceof RecyclerView) {
            ((RecyclerView) view).addOnScrollListener(scrollListener);
        } else {
            view.setOnScrollChangeListener(plainScrollListener);
        }
        view.addOnLayoutChangeListener(layoutListener);
        master.requestRefresh();
        return this;
    }

    boolean isDestroyed() {
        return destroyed;
    }

    @Override
    public void onStateChanged(LifecycleOwner source, Lifecycle.Event event) {
        switch (event) {
            case ON_STOP:
                // Frees the decoder while the screen is away; the position is kept.
                deactivate();
                releasePlayer();
                break;
            case ON_DESTROY:
                destroy();
                return;
            default:
                break;
        }
        master.requestRefresh();
    }

    private boolean isResumed() {
        return owner.getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED);
    }

    /** Re-picks which item plays. Called by the master after scrolls, layouts and binds. */
    void refresh() {
        if (destroyed) return;
        Playback candidate = isResumed() ? pickCandidate() : null;
        if (candidate != active) {
            deactivate();
            if (candidate != null) activate(candidate);
        } else if (active != null && player != null) {
            attachView(active);
            // Re-sends the hint if the row was rebound (same url) and forgot it.
            dispatchActiveHint();
        }
    }

    /** A playback got a new url: if it is playing here, stop it so the refresh restarts it. */
    void onPlaybackRebound(Playback playback) {
        if (playback == active) {
            deactivate();
        }
    }

    void applyVolume() {
        if (player != null) {
            player.setVolume(master.volumeInfo.getMute() ? 0f : master.volumeInfo.getVolume());
        }
    }

    private Playback pickCandidate() {
        Playback best = null;
        float bestFraction = 0f;
        float bestDistance = Float.MAX_VALUE;
        for (Playback playback : master.playbacks()) {
            ViewGroup container = playback.container();
            if (container == null || !container.isAttachedToWindow()) continue;
            for (View bucket : buckets) {
                if (!bucket.isShown() || bucket.getWidth() == 0 || bucket.getHeight() == 0) continue;
                View item = childOf(bucket, container);
                if (item == null) continue;
                float fraction = visibleFraction(bucket, item);
                if (fraction < MIN_VISIBLE_FRACTION) continue;
                float dx = (item.getLeft() + item.getRight()) / 2f - bucket.getWidth() / 2f;
                float dy = (item.getTop() + item.getBottom()) / 2f - bucket.getHeight() / 2f;
                float distance = Math.abs(dx) + Math.abs(dy);
                if (fraction > bestFraction + 0.001f
                        || (Math.abs(fraction - bestFraction) <= 0.001f && distance < bestDistance)) {
                    best = playback;
                    bestFraction = fraction;
                    bestDistance = distance;
                }
            }
        }
        return best;
    }

    /** The direct child of bucket that holds the container, or null if it is not inside. */
    private static View childOf(View bucket, View container) {
        View view = container;
        ViewParent parent = view.getParent();
        while (parent instanceof View) {
            if (parent == bucket) return view;
            view = (View) parent;
            parent = view.getParent();
        }
        return null;
    }

    /** Share of the item's area that lies within the bucket's bounds. */
    private static float visibleFraction(View bucket, View item) {
        int width = item.getWidth();
        int height = item.getHeight();
        if (width <= 0 || height <= 0) return 0f;
        int left = Math.max(0, item.getLeft());
        int top = Math.max(0, item.getTop());
        int right = Math.min(bucket.getWidth(), item.getRight());
        int bottom = Math.min(bucket.getHeight(), item.getBottom());
        if (right <= left || bottom <= top) return 0f;
        return ((float) (right - left) * (bottom - top)) / ((float) width * height);
    }

    private void activate(Playback playback) {
        active = playback;
        ExoPlayer exo = ensurePlayer();
        attachView(playback);
        exo.setRepeatMode(playback.options != null ? playback.options.repeatMode : Player.REPEAT_MODE_OFF);
        String url = playback.url;
        if (url == null || url.isEmpty()) {
            playback.dispatchHint(true, 0, Player.STATE_IDLE);
            return;
        }
        if (!url.equals(activeUrl)) {
            exo.setMediaItem(MediaItem.fromUri(url), playback.resumePosition);
            exo.prepare();
            activeUrl = url;
        }
        applyVolume();
        exo.setPlayWhenReady(true);
        dispatchActiveHint();
    }

    private void deactivate() {
        Playback old = active;
        if (old == null) return;
        active = null;
        long position = 0;
        if (player != null) {
            position = player.getCurrentPosition();
            if (old.url != null && old.url.equals(activeUrl)) {
                old.resumePosition = position;
            }
            player.stop();
            player.clearMediaItems();
            activeUrl = null;
        }
        ViewGroup container = old.container();
        if (container instanceof PlayerView && ((PlayerView) container).getPlayer() == player) {
            ((PlayerView) container).setPlayer(null);
        }
        old.dispatchHint(true, position, Player.STATE_IDLE);
    }

    private void attachView(Playback playback) {
        ViewGroup container = playback.container();
        if (container instanceof PlayerView) {
            PlayerView view = (PlayerView) container;
            if (view.getPlayer() != player) view.setPlayer(player);
        }
    }

    private void dispatchActiveHint() {
        Playback playback = active;
        if (playback == null || player == null) return;
        int state = player.getPlaybackState();
        playback.dispatchHint(state != Player.STATE_READY, player.getCurrentPosition(), state);
    }

    private ExoPlayer ensurePlayer() {
        if (player == null) {
            player = new ExoPlayer.Builder(context).build();
            player.addListener(playerListener);
            applyVolume();
        }
        return player;
    }

    private void releasePlayer() {
        if (player != null) {
            player.removeListener(playerListener);
            player.release();
            player = null;
            activeUrl = null;
        }
    }

    private void destroy() {
        if (destroyed) return;
        deactivate();
        releasePlayer();
        destroyed = true;
        for (View bucket : buckets) {
            if (bucket instanceof RecyclerView) {
                ((RecyclerView) bucket).removeOnScrollListener(scrollListener);
            } else {
                bucket.setOnScrollChangeListener(null);
            }
            bucket.removeOnLayoutChangeListener(layoutListener);
        }
        buckets.clear();
        owner.getLifecycle().removeObserver(this);
        master.onManagerDestroyed(this);
    }
}
