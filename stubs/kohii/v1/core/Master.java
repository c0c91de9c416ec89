// Small replacement for the Kohii library (kohii.v1.core.Master), written for this app.
package kohii.v1.core;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import androidx.lifecycle.LifecycleOwner;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import kohii.v1.media.VolumeInfo;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * The one coordinator per application: it keeps every binding (container to video url), the
 * managers (one per registered activity or fragment) and the global volume. Each manager plays
 * the visible item of its buckets. Everything runs on the main thread.
 */
public final class Master {

    private static Master instance;

    final Context appContext;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<Manager> managers = new ArrayList<>();
    private final Map<ViewGroup, Playback> playbacks = new WeakHashMap<>();
    VolumeInfo volumeInfo = new VolumeInfo(false, 1f);
    private boolean refreshPosted;

    private final Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            refreshPosted = false;
            refreshNow();
        }
    };

    private final View.OnAttachStateChangeListener containerAttachListener =
            new View.OnAttachStateChangeListener() {
                @Override
                public void onViewAttachedToWindow(View v) {
                    requestRefresh();
                }

                @Override
                public void onViewDetachedFromWindow(View v) {
                    requestRefresh();
                }
            };

    private Master(Context context) {
        this.appContext = context.getApplicationContext() != null
                ? context.getApplicationContext() : context;
    }

    /** Used by {@code kohii.v1.exoplayer.Kohii}. */
    public static synchronized Master get(Context context) {
        if (instance == null) {
            instance = new Master(context);
        }
        return instance;
    }

    /** Used by {@code kohii.v1.exoplayer.Kohii}: the manager for this lifecycle owner. */
    public Manager register(LifecycleOwner owner, Context context) {
        for (Manager manager : managers) {
            if (manager.owner == owner && !manager.isDestroyed()) return manager;
        }
        Manager manager = new Manager(this, owner, context);
        managers.add(manager);
        requestRefresh();
        return manager;
    }

    /** Used by {@code kohii.v1.exoplayer.Kohii}. */
    public Binder setUp(String url, Function1<Binder.Options, Unit> setup) {
        Binder.Options options = new Binder.Options();
        if (setup != null) setup.invoke(options);
        return new Binder(this, url, options);
    }

    /**
     * Used by {@code kohii.v1.exoplayer.Kohii}. With {@link Scope#GLOBAL} the volume applies to
     * every playback, whatever the target.
     */
    public void applyVolumeInfo(VolumeInfo volumeInfo, Object target, Scope scope) {
        if (volumeInfo == null) return;
        if (scope == Scope.GLOBAL || target == null) {
            this.volumeInfo = volumeInfo;
            for (Manager manager : new ArrayList<>(managers)) {
                manager.applyVolume();
            }
        }
    }

    Playback bind(ViewGroup container, String url, Binder.Options options) {
        Playback playback = playbacks.get(container);
        if (playback == null) {
            playback = new Playback(container, url, options);
            playbacks.put(container, playback);
            container.addOnAttachStateChangeListener(containerAttachListener);
        } else {
            boolean sameUrl = url == null ? playback.url == null : url.equals(playback.url);
            playback.options = options;
            playback.resetHint();
            if (!sameUrl) {
                // The row was recycled for another item: whoever plays it starts over.
                for (Manager manager : managers) {
                    manager.onPlaybackRebound(playback);
                }
                playback.url = url;
                playback.resumePosition = 0;
            }
        }
        requestRefresh();
        return playback;
    }

    /** Live playbacks, for the managers to pick from. */
    List<Playback> playbacks() {
        List<Playback> list = new ArrayList<>();
        for (Map.Entry<ViewGroup, Playback> e : playbacks.entrySet()) {
            if (e.getKey() != null && e.getValue() != null) list.add(e.getValue());
        }
        return list;
    }

    void onManagerDestroyed(Manager manager) {
        managers.remove(manager);
    }

    /** Re-picks the playing item of every manager soon (once per main-loop turn). */
    void requestRefresh() {
        if (refreshPosted) return;
        refreshPosted = true;
        handler.post(refreshRunnable);
    }

    private void refreshNow() {
        for (Manager manager : new ArrayList<>(managers)) {
            manager.refresh();
        }
    }
}
