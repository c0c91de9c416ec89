/*
 * A WorkManager job that checks at five-minute steps whether the number of installed apps has
 * grown, and logs a Firebase event for each step where it has. scheduleInstallCountJob enqueues a
 * one-shot request tagged InstallCountJob, and doWork sends that tag to trackInstallCount.
 * trackInstallCount bumps a persisted run counter, logs the events, and schedules the next run,
 * stopping after four runs.
 */
package com.privolor.keyboard.theme.supercolor.helper.stats;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.ListenableWorker;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.privolor.keyboard.theme.supercolor.settings.ThemeSettings;
import com.privolor.keyboard.theme.utils.Utility;

import java.util.concurrent.TimeUnit;

public class StatisticsWorker  extends Worker {

    public StatisticsWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    private void trackInstallCount() {
        Context context = getApplicationContext();
        // The stored counter holds the number of runs already made. A fifth run exits before
        // saving, so the stored value stops at four.
        int installCountJobTotalRuns = ThemeSettings.getInstallCountJobTotalRuns(context) + 1;
        if (installCountJobTotalRuns > 4) {
            return;
        }

        ThemeSettings.setInstallCountJobTotalRuns(context, installCountJobTotalRuns);

        int installsLastTime = ThemeSettings.getPrevInstallCount(context);
        int installCount = Utility.getInstalledAppsCount(context);
        if (installCount > installsLastTime) {
            // The event name encodes the elapsed minutes: run 1 logs installs_after_min5 and run 4
            // logs installs_after_min20.
            sendInstallCountEvent("installs_after_min" + installCountJobTotalRuns * 5);
            // The achievement event is sent only on the first run, matching its five-minute
            // description.
            if (installCountJobTotalRuns == 1) {
                sendInstallAchievementEvent();
            }
        }

        // Rescheduling happens whether or not an event was sent. scheduleInstallCountJob reads the
        // counter just saved, so after run 4 it returns without enqueuing.
        scheduleInstallCountJob(context);
    }

    public static void scheduleInstallCountJob(Context context) {
        int installCountJobTotalRuns = ThemeSettings.getInstallCountJobTotalRuns(context);
        // Four or more runs means the chain is finished, so this can be called repeatedly without
        // extending it.
        if (installCountJobTotalRuns >= 4) {
            return;
        }

        Data.Builder builder = new Data.Builder();
        builder.putString("worker_name", "InstallCountJob");
        // Each run starts five minutes after it is enqueued, and only once the device has a
        // network connection.
        Constraints constraints = new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build();
        OneTimeWorkRequest workRequest = new OneTimeWorkRequest.Builder(StatisticsWorker.class)
                .setInitialDelay(5, TimeUnit.MINUTES)
                .setBackoffCriteria(BackoffPolicy.LINEAR, 30, TimeUnit.SECONDS)
                .setConstraints(constraints)
                .setInputData(builder.build())
                .build();
        // A run calls this while it is still running: APPEND_OR_REPLACE queues the next run behind
        // it (and behind any pending run); a failed or cancelled chain is replaced.
        WorkManager
                .getInstance(context)
                .enqueueUniqueWork("InstallCountJob", ExistingWorkPolicy.APPEND_OR_REPLACE, workRequest);
    }

    private void sendInstallAchievementEvent() {
        try {
            Bundle bundle = new Bundle();
            bundle.putString("fb_description", "app_installed_5min");
            FirebaseAnalytics.getInstance(getApplicationContext()).logEvent("fb_mobile_achievement_unlocked", bundle);
        } catch (Exception e) {
            Log.e("StatisticsWorker", "sendInstallCountFirebaseEvent", e);
        }
    }

    private void sendInstallCountEvent(String value) {
        try {
            Bundle bundle = new Bundle();
            FirebaseAnalytics.getInstance(getApplicationContext()).logEvent(value, bundle);
        } catch (Exception e) {
            Log.e("StatisticsWorker", "sendInstallCountFirebaseEvent", e);
        }
    }

    @NonNull
    @Override
    public Result doWork() {
        Data inputData = getInputData();
        String workerName = inputData.getString("worker_name");
        if ("InstallCountJob".equals(workerName)) {
            trackInstallCount();
        }
        // Success is returned for any input, including an unknown worker name, so a finished run
        // is not retried.
        return ListenableWorker.Result.success();
    }

    @Override
    public void onStopped() {

    }
}
