package com.privolor.keyboard.theme.supercolor;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;

import androidx.work.Configuration;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import com.google.firebase.provider.FirebaseInitProvider;
import com.google.firebase.sessions.SessionLifecycleService;
import com.squareup.picasso.PicassoProvider;

import org.robolectric.Robolectric;

/**
 * The app under Robolectric (robolectric.properties names it): before WaveApp starts, it does the host's part that
 * Android does and Robolectric doesn't, starting the manifest's content providers (WorkManager with its default
 * process name, as androidx.startup would) and answering a bind to the manifest's Firebase sessions service with
 * that service's binder.
 */
public class TestWaveApp extends WaveApp {

    @Override
    public void onCreate() {
        Robolectric.setupContentProvider(FirebaseInitProvider.class, getPackageName() + ".firebaseinitprovider");
        Robolectric.setupContentProvider(PicassoProvider.class, getPackageName() + ".com.squareup.picasso");
        ComponentName sessions = new ComponentName(this, SessionLifecycleService.class);
        shadowOf(this).setComponentNameAndServiceForBindService(sessions, Robolectric.buildService(SessionLifecycleService.class)
                .create().get().onBind(new Intent().setComponent(sessions)));
        // Set anew for each test's application: WorkManager.initialize refuses a second call in the same JVM.
        Configuration configuration = new Configuration.Builder().setDefaultProcessName(getPackageName()).build();
        WorkManagerImpl.setDelegate(new WorkManagerImpl(this, configuration, new WorkManagerTaskExecutor(configuration.getTaskExecutor())));
        super.onCreate();
    }
}
