package com.privolor.testing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.app.WallpaperManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Runs the app as Android would under Robolectric: the main looper's clock goes on with the wall clock, so the app's
 * timers, network answers and animations arrive as they would on a device; an activity that the app starts is built
 * and shown on top; the screen is read back as texts and as a PNG of every window.
 */
public final class AppRunner {

    private AppRunner() {
    }

    /** Lets time pass on the main looper until the condition holds or the time is up; returns the condition. */
    public static boolean runUntil(BooleanSupplier condition, long maxMillis) {
        long end = System.currentTimeMillis() + maxMillis;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper(50, java.util.concurrent.TimeUnit.MILLISECONDS);
            if (condition.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return condition.getAsBoolean();
    }

    /** The dialog fragment with the tag that the activity shows, or null while none shows. */
    public static DialogFragment sheet(Activity activity, String tag) {
        DialogFragment sheet = (DialogFragment) ((FragmentActivity) activity).getSupportFragmentManager().findFragmentByTag(tag);
        return sheet != null && sheet.getDialog() != null && sheet.getDialog().isShowing() ? sheet : null;
    }

    /** The app's started services as Android runs them: each created once, then given every start command. */
    public static final class Services {
        private final Map<String, ServiceController<? extends Service>> controllers = new HashMap<>();
        /** Each start command of the app's own services, as "class action". */
        public final List<String> started = new ArrayList<>();
        /** Where the starts of other apps' services go. */
        private final List<Intent> handedOut;
        private int startId;

        public Services(List<Intent> handedOut) {
            this.handedOut = handedOut;
        }

        /** Runs the service starts that the app asked for since the last call. */
        @SuppressWarnings("unchecked")
        public void run() {
            Application app = RuntimeEnvironment.getApplication();
            Intent start;
            while ((start = shadowOf(app).getNextStartedService()) != null) {
                if (start.getComponent() == null || !start.getComponent().getPackageName().equals(app.getPackageName())) {
                    handedOut.add(start);
                    continue;
                }
                String name = start.getComponent().getClassName();
                started.add(name + " " + start.getAction());
                try {
                    if (!controllers.containsKey(name)) {
                        controllers.put(name, Robolectric.buildService((Class<? extends Service>) Class.forName(name), start).create());
                    }
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
                controllers.get(name).withIntent(start).startCommand(0, ++startId);
            }
        }

        /** The running service of the given class. */
        public <T extends Service> T get(Class<T> type) {
            return type.cast(controllers.get(type.getName()).get());
        }
    }

    /** The app's activities as the system would keep them: the top one resumed, the ones below stopped. */
    public static final class Screens {
        private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
        private final Deque<Intent> intents = new ArrayDeque<>();
        /** What the system's live wallpaper picker answers: OK sets the requested wallpaper, CANCELED leaves it. */
        public int livePickerResult = Activity.RESULT_OK;
        /** The intents that the app handed to other apps or to Android, in order. */
        public final List<Intent> handedOut = new ArrayList<>();
        /** The services that the app starts, run as Android runs them. */
        public final Services services = new Services(handedOut);

        public Screens(Class<? extends Activity> launcher, Intent launch) {
            stack.push(Robolectric.buildActivity(launcher, launch).setup());
            intents.push(launch);
        }

        /** The app as the test has already taken its first activity through its lifecycle. */
        public Screens(ActivityController<? extends Activity> started, Intent launch) {
            stack.push(started);
            intents.push(launch);
        }

        public Activity top() {
            return stack.peek().get();
        }

        /**
         * Lets time pass while following the app: an activity that the top one starts is shown over it; a finished
         * one is closed and its result handed to the one below, which resumes. Returns when the condition holds on
         * the top activity or the time is up.
         */
        public boolean runUntil(java.util.function.Predicate<Activity> condition, long maxMillis) {
            long end = System.currentTimeMillis() + maxMillis;
            while (System.currentTimeMillis() < end) {
                AppRunner.runUntil(() -> false, 50);
                services.run();
                follow();
                if (condition.test(top())) {
                    return true;
                }
            }
            return condition.test(top());
        }

        private void follow() {
            Activity top = top();
            Intent next = shadowOf(top).getNextStartedActivity();
            if (next != null && next.getComponent() != null
                    && next.getComponent().getPackageName().equals(top.getPackageName())) {
                try {
                    @SuppressWarnings("unchecked")
                    Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
                    stack.peek().pause();
                    stack.push(Robolectric.buildActivity(cls, next).setup());
                    intents.push(next);
                    shadowOf(Looper.getMainLooper()).idle();
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
            } else if (next != null && WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER.equals(next.getAction())) {
                handedOut.add(next);
                if (livePickerResult == Activity.RESULT_OK) {
                    try {
                        ShadowLiveWallpaperManager.setLiveWallpaper(
                                next.getParcelableExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT));
                    } catch (Exception e) {
                        throw new IllegalStateException(e);
                    }
                }
                shadowOf(top).receiveResult(next, livePickerResult, null);
                shadowOf(Looper.getMainLooper()).idle();
            } else if (next != null) {
                handedOut.add(next);
            } else if (top.isFinishing() && stack.size() > 1) {
                ActivityController<? extends Activity> finished = stack.pop();
                Intent request = intents.pop();
                finished.pause().stop().destroy();
                try {
                    shadowOf(top()).receiveResult(request, shadowOf(finished.get()).getResultCode(),
                            shadowOf(finished.get()).getResultIntent());
                } catch (RuntimeException notForResult) {
                    // started without a request code: no result to hand back
                }
                stack.peek().resume();
                shadowOf(Looper.getMainLooper()).idle();
            }
        }

        /** Another app's screen over the top activity (a settings page): it pauses while the user acts there. */
        public void overTop(Runnable userThere) {
            stack.peek().pause();
            userThere.run();
            stack.peek().resume();
            shadowOf(Looper.getMainLooper()).idle();
        }

        /**
         * Android's permission prompt for the top activity's last request, answered: the permissions are granted, or
         * denied (and from then on Android reports their rationale), and the result reaches the paused activity.
         */
        public void answerPermissions(boolean grant) {
            Activity top = top();
            ShadowActivity.PermissionsRequest request = shadowOf(top).getLastRequestedPermission();
            int[] results = new int[request.requestedPermissions.length];
            overTop(() -> {
                if (grant) {
                    shadowOf(top.getApplication()).grantPermissions(request.requestedPermissions);
                } else {
                    shadowOf(top.getApplication()).denyPermissions(request.requestedPermissions);
                    Arrays.fill(results, PackageManager.PERMISSION_DENIED);
                    for (String permission : request.requestedPermissions) {
                        shadowOf(top.getPackageManager()).setShouldShowRequestPermissionRationale(permission, true);
                    }
                }
                Intent answer = new Intent(PackageManager.ACTION_REQUEST_PERMISSIONS)
                        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
                        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
                ReflectionHelpers.callInstanceMethod(Activity.class, top, "dispatchActivityResult",
                        ClassParameter.from(String.class, "@android:requestPermissions:"),
                        ClassParameter.from(int.class, request.requestCode), ClassParameter.from(int.class, Activity.RESULT_OK),
                        ClassParameter.from(Intent.class, answer), ClassParameter.from(String.class, "permissions answered"));
            });
        }
    }

    /** The texts of the visible text views under the view, in layout order. */
    public static List<String> texts(View root) {
        List<String> out = new ArrayList<>();
        collect(root, out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.toString().trim().length() > 0) {
                out.add(text.toString().trim());
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), out);
            }
        }
    }

    /** Every window root of the app (the activity and its dialogs), bottom first. */
    @SuppressWarnings("unchecked")
    public static List<View> windows() {
        try {
            Class<?> global = Class.forName("android.view.WindowManagerGlobal");
            Object instance = global.getMethod("getInstance").invoke(null);
            Field views = global.getDeclaredField("mViews");
            views.setAccessible(true);
            return new ArrayList<>((List<View>) views.get(instance));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The windows of the activity: its own and its dialogs', which share its window token. */
    public static List<View> windowsOf(Activity activity) {
        List<View> out = new ArrayList<>();
        Object token = activity.getWindow().getAttributes().token;
        for (View root : windows()) {
            if (root.getLayoutParams() instanceof WindowManager.LayoutParams
                    && ((WindowManager.LayoutParams) root.getLayoutParams()).token == token) {
                out.add(root);
            }
        }
        return out;
    }

    /** Draws every window at its place on the screen (a dialog's dim painted from its dimAmount) into a PNG. */
    public static void saveScreen(Activity activity, File png) throws IOException {
        View decor = activity.getWindow().getDecorView();
        int width = Math.max(1, decor.getWidth());
        int height = Math.max(1, decor.getHeight());
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.BLACK);
        for (View root : windows()) {
            if (root.getVisibility() != View.VISIBLE || root.getWidth() == 0) {
                continue;
            }
            if (root.getLayoutParams() instanceof WindowManager.LayoutParams) {
                WindowManager.LayoutParams params = (WindowManager.LayoutParams) root.getLayoutParams();
                if ((params.flags & WindowManager.LayoutParams.FLAG_DIM_BEHIND) != 0) {
                    canvas.drawColor(Color.argb((int) (params.dimAmount * 255), 0, 0, 0));
                }
            }
            int[] at = new int[2];
            root.getLocationOnScreen(at);
            canvas.save();
            canvas.translate(at[0], at[1]);
            root.draw(canvas);
            canvas.restore();
        }
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
