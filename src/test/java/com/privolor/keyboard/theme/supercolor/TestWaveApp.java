package com.privolor.keyboard.theme.supercolor;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;

import androidx.work.Configuration;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import com.facebook.internal.FacebookInitProvider;
import com.google.firebase.provider.FirebaseInitProvider;
import com.google.firebase.sessions.SessionLifecycleService;
import com.privolor.keyboard.theme.GlobalEventBus;
import com.privolor.livewallpaper.util.AppState;
import com.squareup.otto.Bus;
import com.squareup.picasso.PicassoProvider;

import org.robolectric.Robolectric;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Map;

/**
 * The app under Robolectric (robolectric.properties names it): before WaveApp starts, it does the host's part that
 * Android does and Robolectric doesn't, starting the manifest's content providers (WorkManager with its default
 * process name, as androidx.startup would) and answering a bind to the manifest's Firebase sessions service with
 * that service's binder; like Android's runtime, it has a default handler for uncaught exceptions. Each test's app
 * starts as a fresh process would: the app's statics that the last test's app left behind are cleared first.
 */
public class TestWaveApp extends WaveApp {

    /** The app's classes whose statics (singletons, counters, caches) live as long as the process. */
    private static final String[] PROCESS_STATICS = {
            "com.privolor.livewallpaper.WebReadPack.ReadTopNewJson", "com.privolor.livewallpaper.data.InstalledAppRepository",
            "com.privolor.livewallpaper.data.AppManager", "com.privolor.livewallpaper.data.AppDiskManager",
            "com.privolor.livewallpaper.inappcontent.DownloadPackageService$DownloadStateHandler",
            "com.privolor.keyboard.http.VolleyManager", "com.privolor.keyboard.http.WThemeApi",
            "com.privolor.keyboard.theme.supercolor.callscreen.ExoPlayerFragment",
            "com.privolor.keyboard.theme.supercolor.wavenotifications.WaveNotificationsHelper",
            "com.privolor.keyboard.theme.supercolor.helper.stats.SessionStats",
            "com.privolor.keyboard.theme.supercolor.helper.AppContentHelper", "com.privolor.keyboard.theme.supercolor.Profiler",
            "com.privolor.keyboard.theme.supercolor.Main", "com.privolor.keyboard.theme.supercolor.ads.NativeFullscreenAd",
            "com.privolor.keyboard.theme.supercolor.ads.MainAdsLoader", "com.privolor.keyboard.data.ConfigManager",
            "com.privolor.keyboard.data.CountryManager", "com.privolor.keyboard.data.ThemeCardData",
            "com.privolor.keyboard.data.CarouselThemeCardData", "com.yariksoffice.lingver.Lingver",
            "kohii.v1.exoplayer.Kohii", "kohii.v1.core.Master",
            "androidx.lifecycle.ViewModelProvider$AndroidViewModelFactory"};

    @Override
    public void onCreate() {
        // Android's runtime gives each process a default handler for uncaught exceptions before the app starts, and
        // Crashlytics hands them on to it (with none, Crashlytics ends the JVM that hosts every test's app): it logs
        // them as Android's does.
        if (Thread.getDefaultUncaughtExceptionHandler() == null) {
            Thread.setDefaultUncaughtExceptionHandler((thread, error) -> {
                System.err.println("FATAL EXCEPTION: " + thread.getName());
                error.printStackTrace();
            });
        }
        clearProcessStatics();
        clearEventBus();
        AppState.get().activityState = null;
        AppState.get().adsState = null;
        Robolectric.setupContentProvider(FirebaseInitProvider.class, getPackageName() + ".firebaseinitprovider");
        Robolectric.setupContentProvider(PicassoProvider.class, getPackageName() + ".com.squareup.picasso");
        ComponentName sessions = new ComponentName(this, SessionLifecycleService.class);
        shadowOf(this).setComponentNameAndServiceForBindService(sessions, Robolectric.buildService(SessionLifecycleService.class)
                .create().get().onBind(new Intent().setComponent(sessions)));
        // No Play services on this device: a bind to its advertising id service fails, as Android's would.
        shadowOf(this).declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
        Robolectric.setupContentProvider(FacebookInitProvider.class, getPackageName() + ".FacebookInitProvider");
        // Set anew for each test's application: WorkManager.initialize refuses a second call in the same JVM.
        Configuration configuration = new Configuration.Builder().setDefaultProcessName(getPackageName()).build();
        WorkManagerImpl.setDelegate(new WorkManagerImpl(this, configuration, new WorkManagerTaskExecutor(configuration.getTaskExecutor())));
        super.onCreate();
    }

    /** The app's event bus without the subscribers of the last test's screens, as a new process's bus would be. */
    private static void clearEventBus() {
        try {
            for (String name : new String[] {"handlersByType", "producersByType"}) {
                Field field = Bus.class.getDeclaredField(name);
                field.setAccessible(true);
                ((Map<?, ?>) field.get(GlobalEventBus.getInstance())).clear();
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Non-final statics back to a new process's values: objects null, numbers 0, maps empty; texts kept. */
    private static void clearProcessStatics() {
        for (String name : PROCESS_STATICS) {
            try {
                for (Field field : Class.forName(name).getDeclaredFields()) {
                    int modifiers = field.getModifiers();
                    if (!Modifier.isStatic(modifiers) || Modifier.isFinal(modifiers) || field.getType() == String.class) {
                        continue;
                    }
                    field.setAccessible(true);
                    Object value = field.get(null);
                    if (value instanceof Map) {
                        ((Map<?, ?>) value).clear();
                    } else if (field.getType() == boolean.class) {
                        field.setBoolean(null, false);
                    } else if (field.getType() == int.class) {
                        field.setInt(null, 0);
                    } else if (!field.getType().isPrimitive()) {
                        field.set(null, null);
                    }
                }
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(name, e);
            }
        }
    }
}
