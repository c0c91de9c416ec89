// Small replacement for the Kohii library (kohii.v1.exoplayer.Kohii), written for this app.
package kohii.v1.exoplayer;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.LifecycleOwner;

import kohii.v1.core.Binder;
import kohii.v1.core.Manager;
import kohii.v1.core.Master;
import kohii.v1.core.Scope;
import kohii.v1.media.VolumeInfo;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * Entry point: binds video urls to ExoPlayer PlayerViews and plays the visible one of each
 * registered screen. One instance per application.
 */
public final class Kohii {

    private static Kohii instance;

    private final Master master;

    private Kohii(Master master) {
        this.master = master;
    }

    public static synchronized Kohii get(Context context) {
        if (instance == null) {
            instance = new Kohii(Master.get(context));
        }
        return instance;
    }

    public static Kohii get(Fragment fragment) {
        return get(fragment.requireContext());
    }

    /** The manager for this activity; it lives until the activity is destroyed. */
    public Manager register(FragmentActivity activity) {
        return master.register(activity, activity);
    }

    /**
     * The manager for this fragment. Called once the fragment has its view, it follows the view's
     * lifecycle, so a view rebuilt from the back stack gets a fresh manager.
     */
    public Manager register(Fragment fragment) {
        LifecycleOwner owner = fragment.getView() != null ? fragment.getViewLifecycleOwner() : fragment;
        return master.register(owner, fragment.requireContext());
    }

    /** Prepares a binding of this url; the setup function fills in its options. */
    public Binder setUp(String url, Function1<Binder.Options, Unit> options) {
        return master.setUp(url, options);
    }

    public void applyVolumeInfo(VolumeInfo volumeInfo, Object target, Scope scope) {
        master.applyVolumeInfo(volumeInfo, target, scope);
    }
}
