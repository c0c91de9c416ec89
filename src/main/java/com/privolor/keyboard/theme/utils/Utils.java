package com.privolor.keyboard.theme.utils;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Process;

import com.google.android.gms.tasks.Tasks;
import com.google.firebase.installations.FirebaseInstallations;

import java.io.File;

public class Utils {

    private Utils() {
    }

    /**
     * The Firebase installation id of this app instance. It blocks until the id is known, so it
     * must not run on the main thread.
     */
    public static String getUserId() throws Exception {
        return Tasks.await(FirebaseInstallations.getInstance().getId());
    }

    /**
     * Starts the launcher activity in a new task and ends this process, so every static state is
     * built again on the next start.
     */
    public static void restartApp(Context context) {
        Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Intent restartIntent = Intent.makeRestartActivityTask(launchIntent.getComponent());
        context.startActivity(restartIntent);
        Process.killProcess(Process.myPid());
    }

    /**
     * The time one pass of the frame animation takes, in milliseconds.
     */
    public static long getTotalDuration(AnimationDrawable animation) {
        long total = 0;
        for (int i = 0; i < animation.getNumberOfFrames(); i++) {
            total += animation.getDuration(i);
        }
        return total;
    }

    /**
     * The intent's description followed by each extra as key=value.
     */
    public static String intentToString(Intent intent) {
        StringBuilder builder = new StringBuilder(intent.toString());
        Bundle extras = intent.getExtras();
        if (extras != null) {
            for (String key : extras.keySet()) {
                builder.append(' ').append(key).append('=').append(extras.get(key));
            }
        }
        return builder.toString();
    }

    /**
     * Deletes a file, or a directory with everything in it, children first.
     */
    public static void deleteRecursively(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursively(child);
            }
        }
        file.delete();
    }
}
