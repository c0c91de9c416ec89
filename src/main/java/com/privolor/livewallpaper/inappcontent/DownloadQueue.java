package com.privolor.livewallpaper.inappcontent;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The package download requests and their states, stored as JSON in the app's preferences so a
 * download survives a restart of the service. Each change is a read, a change and a write; the
 * service serialises them.
 */
public class DownloadQueue {
    private static final String PREFS_NAME = "download_queue";
    private static final String KEY_QUEUE = "queue";

    private List<DownloadRequest> requests = new ArrayList<>();

    /**
     * An absent or unreadable stored queue gives an empty queue.
     */
    public static DownloadQueue read(Context context) {
        String json = getPrefs(context).getString(KEY_QUEUE, null);
        DownloadQueue queue = null;
        if (json != null) {
            try {
                queue = new Gson().fromJson(json, DownloadQueue.class);
            } catch (Exception e) {
                queue = null;
            }
        }
        if (queue == null) {
            queue = new DownloadQueue();
        }
        if (queue.requests == null) {
            queue.requests = new ArrayList<>();
        }
        return queue;
    }

    private static SharedPreferences getPrefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public void write(Context context) {
        getPrefs(context).edit().putString(KEY_QUEUE, new Gson().toJson(this)).commit();
    }

    public List<DownloadRequest> getAll() {
        return requests;
    }

    /**
     * Returns the request for the package, adding an idle one with this base URL when there is
     * none. The added request is stored only by a later write.
     */
    public DownloadRequest getRequest(String packageName, String packageBaseUrl) {
        for (DownloadRequest request : requests) {
            if (request.packageName.equals(packageName)) {
                return request;
            }
        }
        DownloadRequest request = new DownloadRequest(packageName, packageBaseUrl);
        requests.add(request);
        return request;
    }

    public void removeRequest(String packageName) {
        Iterator<DownloadRequest> iterator = requests.iterator();
        while (iterator.hasNext()) {
            if (iterator.next().packageName.equals(packageName)) {
                iterator.remove();
            }
        }
    }

    public static class DownloadRequest {
        public String packageName;
        public String packageBaseUrl;
        public String unzipPath;
        public String actionablePayload;
        public boolean isFullUrl;
        private State state = State.idle;

        /**
         * idle: known but not started; pending: waiting for a worker; pending_wifi: saved to start
         * later; downloading: a worker is downloading or unpacking it.
         */
        public enum State {
            idle, pending, pending_wifi, downloading
        }

        public DownloadRequest(String packageName, String packageBaseUrl) {
            this.packageName = packageName;
            this.packageBaseUrl = packageBaseUrl;
        }

        public State getState() {
            return state;
        }

        public void setState(State state) {
            this.state = state;
        }

        public void setUnzipPath(String unzipPath) {
            this.unzipPath = unzipPath;
        }

        public void setActionablePayload(String actionablePayload) {
            this.actionablePayload = actionablePayload;
        }

        public void setFullUrl(boolean isFullUrl) {
            this.isFullUrl = isFullUrl;
        }
    }
}
