/*
 * Runs a foreground service that downloads zip packages, unpacks them into a target folder and
 * broadcasts each package's status within the app. Static starters pack a command into an intent.
 * onStartCommand, on the main thread, turns it into a cancel, a stored queue record, or a
 * DownloadRunnable submitted to a thread pool, and keeps the task's Future per package. The
 * runnable reports through ThreadStatusHandler messages, which are handled on the main thread,
 * update the persisted DownloadQueue and call DownloadStateHandler to broadcast. Clients use
 * DownloadStateHandler to listen and to ask the service, through a request broadcast, to replay
 * the last status it sent.
 */
package com.privolor.livewallpaper.inappcontent;

import android.app.Notification;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.privolor.keyboard.IOnResult;
import com.privolor.keyboard.theme.supercolor.R;
import com.privolor.keyboard.theme.utils.Assert;
import com.privolor.keyboard.theme.utils.FirebaseHelper;
import com.privolor.keyboard.theme.utils.Utils;
import com.privolor.livewallpaper.def.Constants;
import com.privolor.livewallpaper.inappcontent.DownloadQueue.DownloadRequest;
import com.privolor.livewallpaper.service.ServiceHelper;
import com.privolor.livewallpaper.util.AppState;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import static com.privolor.livewallpaper.inappcontent.DownloadQueue.DownloadRequest.State.downloading;
import static com.privolor.livewallpaper.inappcontent.DownloadQueue.DownloadRequest.State.idle;
import static com.privolor.livewallpaper.inappcontent.DownloadQueue.DownloadRequest.State.pending;
import static com.privolor.livewallpaper.inappcontent.DownloadQueue.DownloadRequest.State.pending_wifi;

public class DownloadPackageService extends Service implements IPackageDownloadHelper {

    /**
     * Action of the broadcast a client sends to ask for a package's last status; the receiver
     * registered in onCreate answers it through publishLastIntent.
     */
    public static final String BROADCAST_ACTION_REQUEST = "DOWNLOAD.PACKAGE.SERVICE.REQUEST_STATUS.ACTION";
    /**
     * Action of every status broadcast sent by DownloadStateHandler and listened to by its
     * instances.
     */
    public static final String BROADCAST_ACTION_RESPONSE = "DOWNLOAD.PACKAGE.SERVICE.RESPONSE_STATUS.ACTION";
    private static final String TAG = "DownloadPackageService";
    /**
     * Seconds an idle worker thread lives before ending; with allowCoreThreadTimeOut set, this
     * also applies to the single core thread.
     */
    private static final int WORKER_THREAD_TIMEOUT_SECONDS = 60;
    public static final int MAX_CONCURRENT_DOWNLOADS = 3;
    /**
     * Time of the last check_pending run, in milliseconds; it starts at 0, so the first check
     * after the service is created always passes the time test.
     */
    private long lastCheckPending;
    /**
     * Future of each submitted task, keyed by package name; read and written from onStartCommand
     * and onCreate, which both run on the main thread.
     */
    private HashMap<String, Future> futureHashMap = new HashMap<>();
    private ThreadPoolExecutor mExecutor;
    private BroadcastReceiver requestBroadcastReceiver;
    /**
     * Created in onCreate on the main thread, so its messages are handled there; the same instance
     * is also the lock that guards every read-modify-write of the stored DownloadQueue.
     */
    public ThreadStatusHandler handler;


    /**
     * Starts the service with no extras; onStartCommand then only brings it to the foreground and
     * returns, because the package name is missing.
     */
    public static void doStartEmpty(Context context) {
        Log.d(TAG, "doStartEmpty ");
        Intent intent = new Intent(context, DownloadPackageService.class);
        // From Android O a background start must go through startForegroundService, which obliges
        // the service to call startForeground soon after; onStartCommand does that for every
        // non-null intent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        }
        else {
            context.startService(intent);
        }
    }

    /**
     * Builds the ongoing notification shown while the service is in the foreground; the channel
     * helper runs first because the builder refers to the channel id services.
     */
    private Notification createForegroundNotification() {

        ServiceHelper.createNotificationChannel(getApplicationContext());
        NotificationCompat.Builder builder;
        builder = new NotificationCompat.Builder(this, "services")
                .setSmallIcon(R.drawable.ic_stat_default)
                .setContentTitle(getString(R.string.services_notification_title))
                .setContentText(getString(R.string.services_notification_text));

        return builder.build();

    }

    /**
     * Asks the service to start every request stored as pending_wifi; a repeat within 10 seconds
     * of the last check is dropped in onStartCommand.
     */
    public static void doStartPending(Context context) {
        Log.d(TAG, "doStartPending ");
        Intent intent = new Intent(context, DownloadPackageService.class);
        intent.putExtra("command", "check_pending");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        }
        else {
            context.startService(intent);
        }
    }

    /**
     * Starts a download whose packageBaseUrl is already the whole archive URL; DownloadRunnable
     * then uses it as given instead of appending the package name and .zip.
     */
    public static void doStartDownloadWithFullUrl(Context context, String packageName, String packageBaseUrl, String unzipPath, String payload) {
        doStartDownload(context, "downloadedArchives/", packageName, packageBaseUrl, unzipPath, payload, true);
    }

    /**
     * Starts a download whose URL is built as packageBaseUrl + packageName + .zip, with an unzip
     * path and an optional payload that runs after unpacking.
     */
    public static void doStartDownload(Context context, String packageName, String packageBaseUrl, String unzipPath, String payload) {
        doStartDownload(context, "downloadedArchives/", packageName, packageBaseUrl, unzipPath, payload, false);
    }

    /**
     * Packs all arguments into a start command; the task stores them in the queue record when it
     * begins, so a restarted service can resume the same download.
     */
    public static void doStartDownload(Context context, String directory, String packageName, String packageBaseUrl,  String unzipPath, String payload, boolean fullUrl) {
        Log.d(TAG, "doStartDownload " + packageName);
        Intent intent = new Intent(context, DownloadPackageService.class);
        intent.putExtra("package_name", packageName);
        intent.putExtra("package_base_url", packageBaseUrl);
        intent.putExtra("unzip_path", unzipPath);
        intent.putExtra("directory", directory);
        intent.putExtra("command", "start");
        intent.putExtra("actionable_payload", payload);
        intent.putExtra("is_full_url", fullUrl);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        }
        else {
            context.startService(intent);
        }
    }

    /**
     * Records a download to be started later by doStartPending, storing its unzip path and payload
     * with state pending_wifi; nothing is fetched now.
     */
    public static void doSavePendingWifiDownload(Context context, String packageName, String unzipPath, String payload) {
        Log.d(TAG, "doSavePendingWifiDownload " + packageName);
        Intent intent = new Intent(context, DownloadPackageService.class);
        intent.putExtra("package_name", packageName);
        intent.putExtra("unzip_path", unzipPath);
        intent.putExtra("directory", "downloadedArchives/");
        intent.putExtra("command", "pending_wifi");
        intent.putExtra("actionable_payload", payload);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        }
        else {
            context.startService(intent);
        }
    }

    /**
     * Asks the service to interrupt the package's task, if any, and drop its queue record.
     */
    public static void doCancelDownload(Context context, String packageName) {
        Log.d(TAG, "doCancelDownload " + packageName);
        Intent intent = new Intent(context, DownloadPackageService.class);
        intent.putExtra("package_name", packageName);
        intent.putExtra("command", "cancel");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        }
        else {
            context.startService(intent);
        }
    }

    /**
     * cancel(true) interrupts the worker thread; DownloadRunnable sees that through isRunning and
     * reports MESSAGE_CANCELED. The queue record is removed below in any case, even when no task
     * was found.
     */
    private void executePackageCancel(String packageName) {
        if (futureHashMap.get(packageName) != null) {
            futureHashMap.get(packageName).cancel(true);
            Log.d(TAG, "task " + packageName + " canceled ");
        }
        handler.endRequest(packageName, false);
    }

    /**
     * Moves an idle request to pending, then submits a task only if none is active. Called from
     * onStartCommand and from the two check methods, which already hold the handler lock;
     * addRequest locks the same object, and Java monitors are reentrant, so the nested lock does
     * not block.
     */
    private void executePackageStart(String packageName, String packageBaseUrl, String unzipPath, String actionablePayload, boolean isFullUrl) {
        DownloadRequest.State state = handler.addRequest(packageName, packageBaseUrl);
        // Submits a new task unless getActiveFuture finds a task of the package that is still
        // queued or running, whatever the stored state.
        if (getActiveFuture(packageName) != null) {
            Log.d(TAG, "already downloading this " + packageName + " state " + state);
            return;
        }
        Future future = mExecutor.submit(new DownloadRunnable(packageName, packageBaseUrl, unzipPath, actionablePayload, isFullUrl));
        // Keeps the Future under the package name so a later cancel command can interrupt it. A
        // new start replaces only an entry whose task has finished or was cancelled.
        futureHashMap.put(packageName, future);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "onCreate ");
        // A ThreadPoolExecutor adds threads beyond its core size only when its queue refuses a
        // task, and an unbounded LinkedBlockingQueue never refuses, so submitted downloads run one
        // after another on a single worker.
        mExecutor = new ThreadPoolExecutor(1, MAX_CONCURRENT_DOWNLOADS, WORKER_THREAD_TIMEOUT_SECONDS, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
        // Lets even the single core thread end after 60 idle seconds, so no worker stays alive
        // between downloads.
        mExecutor.allowCoreThreadTimeOut(true);
        handler = new ThreadStatusHandler();

        // Answers status requests from DownloadStateHandler clients by rebroadcasting the last
        // stored status intent, marked as a duplicate; nothing is sent if the last status was a
        // final one.
        requestBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A receiver registered without a handler runs on the main thread, the same thread
                // whose message handling fills lastSentIntentMap.
                if (intent != null && intent.getAction().equals(BROADCAST_ACTION_REQUEST)) {
                    String packageName = intent.getStringExtra("package_name");
                    String packageBaseUrl = intent.getStringExtra("package_base_url");
                    Assert.isTrue(packageName != null, "package name missing");
                    Log.d(TAG, "requested status for " + packageName + " " + this);
                    DownloadQueue queue = DownloadQueue.read(DownloadPackageService.this);
                    DownloadRequest request = queue.getRequest(packageName, packageBaseUrl);
                    DownloadStateHandler.publishLastIntent(context, packageName);

                }
            }
        };

        IntentFilter filter = new IntentFilter(BROADCAST_ACTION_REQUEST);
        // RECEIVER_NOT_EXPORTED keeps broadcasts from other apps out; the senders in this class
        // also set the package to this app.
        registerReceiver(requestBroadcastReceiver, filter, Context.RECEIVER_NOT_EXPORTED);

        // Resumes every request still stored as downloading, such as one cut off when the process
        // ended, since onCreate runs again when the system restarts the service.
        handler.checkDownloadingRequest();

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registerReceiver call in onCreate.
        unregisterReceiver(requestBroadcastReceiver);

        // Passing true also removes the notification.
        stopForeground(true);
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A sticky service restarted by the system after its process died can get a null intent;
        // resuming was already done by checkDownloadingRequest in onCreate.
        if (intent == null) {
            return START_STICKY;
        }

        Log.d(TAG, "onStartCommand "  + Utils.intentToString(intent));
        // Every non-null start enters the foreground with notification id 5, which a
        // startForegroundService call requires; from Q the data-sync type is passed as well.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            startForeground(5, createForegroundNotification());
        }
        else {
            startForeground(5, createForegroundNotification(), ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
        }
        String command = intent.getStringExtra("command");
        // The check runs at most once per 10 seconds. Example: with lastCheckPending at 100000 ms,
        // a check_pending at 105000 ms fails the time test, falls through, finds no package name
        // and returns without work.
        if (command != null && command.equals("check_pending")
                && System.currentTimeMillis() - lastCheckPending >= 10000) {
            handler.checkPendingRequest();
            lastCheckPending = System.currentTimeMillis();
            return START_STICKY;
        }
        String packageName = intent.getStringExtra("package_name");
        String packageBaseUrl = intent.getStringExtra("package_base_url");
        // Each start command's flag goes with its own task, which builds its URL from it.
        boolean isFullUrl = intent.getBooleanExtra("is_full_url", false);

        // Commands other than check_pending need a package name; an intent without one, such as
        // from doStartEmpty, ends here.
        if (packageName == null) {
            return START_STICKY;
        }

        Log.d(TAG, "onStartCommand " + packageName);
        Assert.isTrue(command != null, "command missing");
        // A command that matches no case is ignored.
        switch (command) {

            case "cancel":
                Log.d(TAG, "cancel ");
                executePackageCancel(packageName);
                break;

            case "start":
                Log.d(TAG, "start ");
                String unzipPath = intent.getStringExtra("unzip_path");
                Assert.isTrue(unzipPath != null, "unzip path missing");
                executePackageStart(packageName, packageBaseUrl, unzipPath, intent.getStringExtra("actionable_payload"), isFullUrl);
                break;

            // Only stores the request for a later check_pending; no task is submitted.
            case "pending_wifi":
                Log.d(TAG, "pending_wifi ");
                String pendingUnzipPath = intent.getStringExtra("unzip_path");
                Assert.isTrue(pendingUnzipPath != null, "unzip path missing");
                handler.savePendingRequest(packageName, packageBaseUrl, pendingUnzipPath, intent.getStringExtra("actionable_payload"));
                break;
        }

        return START_STICKY;
    }

    //region threadRunnable
    public class DownloadRunnable implements Runnable {

        /**
         * Share of the 0 to 100 progress scale given to the download; the unpack fills the
         * remaining 10.
         */
        public static final int PROGRESS_DOWNLOAD_LIMIT = 90;
        final String packageName;
        final String packageBaseUrl;
        final String unzipPath;
        private final String payload;
        private final boolean isFullUrl;

        /**
         * Last progress value computed by either callback, kept in 0..90 during the download and
         * 90..100 during the unpack.
         */
        private int myProgress;

        public DownloadRunnable(String packageName, String packageBaseUrl, String unzipPath, String actionablePayload, boolean isFullUrl) {
            this.packageName = packageName;
            this.packageBaseUrl = packageBaseUrl;
            this.unzipPath = unzipPath;
            this.payload = actionablePayload;
            this.isFullUrl = isFullUrl;
        }

        /**
         * Reads the interrupt flag of the calling thread, so it means something only on the worker
         * running this task; Future.cancel(true) sets that flag, and isInterrupted leaves it set,
         * so later checks keep seeing the cancel.
         */
        public boolean isRunning() {
            return !Thread.currentThread().isInterrupted();
        }

        @Override
        public void run() {
            long startTimestamp = System.currentTimeMillis();
            Log.d(TAG, "run() " + packageBaseUrl + packageName);
            // If the thread is already interrupted, the task fetches nothing and reports
            // MESSAGE_CANCELED, whose handling removes the queue record.
            if (!isRunning()) {
                handler.sendMessageFor(ThreadStatusHandler.MESSAGE_CANCELED, packageName);
                return;
            }
            // Persists the request as downloading together with its unzip path, payload and URL
            // flag. After a restart, checkDownloadingRequest can then resume it from the stored
            // queue.
            handler.startRequest(packageName, packageBaseUrl, unzipPath, payload, isFullUrl);

            // Archives go to downloadedArchives/ in the app's files folder as the package name
            // plus .zip; mkdirs creates the folder on first use.
            File folder = new File(getFilesDir(), "downloadedArchives/");
            if (!folder.exists()) {
                folder.mkdirs();
            }

            File file = new File(folder, packageName + ".zip");

            Log.d(TAG, "unzip Path " + unzipPath);
            File outputFile = new File(unzipPath);
            try {
                // A leftover archive of the same package, such as one from a cancelled run, is
                // deleted so no stale file remains under that name.
                if (file.exists()) {
                    file.delete();
                }
            }
            catch (Exception e) {
                FirebaseHelper.logException(e);
            }

            // Example: base packs/ and package sky give packs/sky.zip; with isFullUrl the base is
            // used unchanged.
            String uri = packageBaseUrl + packageName + ".zip";
            if (isFullUrl)
                uri = packageBaseUrl;

            // The first callback posts MESSAGE_STARTED, which broadcasts download_started; the
            // second scales a 0 to 100 download percent into 0..90, e.g. 50 gives (int)(0.5 * 90)
            // = 45, and the clamp holds input out of range within 0..90.
            boolean success = new PackageDownloadHelper().downloadOkHttp(this, uri, file, () -> handler.sendMessageFor(ThreadStatusHandler.MESSAGE_STARTED, packageName), progress -> {
                myProgress = (int) ((progress / 100.0F) * PROGRESS_DOWNLOAD_LIMIT);
                myProgress = Math.min(Math.max(0, myProgress), PROGRESS_DOWNLOAD_LIMIT);
                handler.sendProgressFor(packageName, myProgress);
            });

            Log.d(TAG, "finished downloading isRunning() " + isRunning());
            // The interrupt flag is checked again after the fetch, so a cancel during the download
            // skips unpacking and reports MESSAGE_CANCELED instead of a result.
            if (isRunning()) {
                // MESSAGE_DL_SUCCESS broadcasts download_success but leaves the record as
                // downloading until the unpack result, so a restart in between resumes the
                // package; MESSAGE_DL_ERROR removes the record.
                handler.sendMessageFor(success ? ThreadStatusHandler.MESSAGE_DL_SUCCESS : ThreadStatusHandler.MESSAGE_DL_ERROR, packageName, PROGRESS_DOWNLOAD_LIMIT);
                Log.d(TAG, "sent message");
                Log.d(TAG, "unpack 2");

                if (!success) {
                    Log.d(TAG, "download failed, returning ");
                    // stopForeground removes the service notification; the service itself keeps
                    // running.
                    stopForeground(true);
                    return;
                }

                // Unpack progress maps into 90..100: a callback value p gives 90 + (int)(p / 100 *
                // 10), e.g. 40 gives 94. unpackZip passes the count of file entries written so
                // far, so the value reaches 100 at 100 entries and the clamp holds it there for
                // larger archives.
                boolean result = unpackZip(file, outputFile, progress -> {
                    myProgress = PROGRESS_DOWNLOAD_LIMIT + (int) ((progress / 100.0F) * (100 - PROGRESS_DOWNLOAD_LIMIT));
                    myProgress = Math.min(Math.max(PROGRESS_DOWNLOAD_LIMIT, myProgress), 100);
                    handler.sendProgressFor(packageName, myProgress);
                });

                Log.d(TAG, "unpack result = " + result);
                // Both ZIP messages end the request in the queue; only MESSAGE_ZIP_SUCCESS ends it
                // with success.
                handler.sendMessageFor(result ? ThreadStatusHandler.MESSAGE_ZIP_SUCCESS : ThreadStatusHandler.MESSAGE_ZIP_ERROR, packageName);

                Log.d(TAG, "payload " + payload);
                // The payload runs after unpacking whatever the unpack result, but only when its
                // text contains action; it runs on this worker thread with the service as context.
                if (payload != null && payload.contains("action")) {
                    ActionableStringPayload parsedPayload = ActionableStringPayload.get(payload);
                    parsedPayload.execute(DownloadPackageService.this);
                }
                //noinspection ResultOfMethodCallIgnored
                try {
                    // The archive is removed once unpacking is over, leaving only the extracted
                    // files.
                    file.delete();
                }
                catch (Exception e) {
                    FirebaseHelper.logException(e);
                }
                Log.d(TAG, "finished in " + (System.currentTimeMillis() - startTimestamp) / 1000L + " seconds ");
                stopForeground(true);


            }
            else {
                // When the cancel is seen after the fetch, the archive stays on disk; the next run
                // of the package deletes it before downloading.
                handler.sendMessageFor(ThreadStatusHandler.MESSAGE_CANCELED, packageName);
                Log.d(TAG, "not running MESSAGE_CANCELED ");
                stopForeground(true);

            }

        }

        /**
         * Extracts every entry of file into outputDir and returns true only if all entries were
         * written; an IOException or an entry that resolves outside the folder is logged and gives
         * false. Files written before a failure stay on disk.
         */
        private boolean unpackZip(File file, File outputDir, IOnResult<Integer> progressPercentResult) {

            InputStream is = null;
            ZipInputStream zis = null;
            if (!outputDir.exists()) {
                outputDir.mkdirs();
            }
            else if (!outputDir.isDirectory()) {
                Log.d(TAG, "Output Path is not directory " + outputDir);
            }
            try {
                is = new FileInputStream(file);
                zis = new ZipInputStream(new BufferedInputStream(is));
                ZipEntry ze;

                int size;
                byte[] buffer = new byte[1024];
                int progress = 0;
                while ((ze = zis.getNextEntry()) != null) {

                    String fileName = ze.getName();
                    File entryFile = new File(outputDir, fileName);
                    // Canonical paths resolve .. parts and links, so an entry named like ../x that
                    // lands outside outputDir raises SecurityException, which is caught below and
                    // makes the whole unpack return false.
                    if (!entryFile.getCanonicalPath().startsWith(outputDir.getCanonicalPath())) {
                        throw new SecurityException("Archive security error");
                    }


                    // Reports the number of file entries finished so far: (progress / 100f) * 100
                    // equals progress, e.g. 3 after three files.
                    if (progressPercentResult != null)
                        progressPercentResult.finish((int) ((progress / (float) 100) * 100));

                    // Directory entries only create their folder and are not counted in progress.
                    if (ze.isDirectory()) {
                        File entryDir = new File(outputDir, fileName);
                        //noinspection ResultOfMethodCallIgnored
                        entryDir.mkdirs();
                        continue;
                    }

                    File f = entryFile.getParentFile();

                    // Creates every missing parent folder of the entry, which covers archives
                    // that list files without separate directory entries.
                    while (!f.exists()) {
                        //noinspection ResultOfMethodCallIgnored
                        f.mkdirs();
                        f = f.getParentFile();
                    }

                    // try-with-resources closes each output file even when a read fails; the loop
                    // reads until ZipInputStream returns -1 at the end of the current entry.
                    try (FileOutputStream fout = new FileOutputStream(entryFile)) {
                        Log.d(TAG, "unzipped " + fileName);
                        while ((size = zis.read(buffer)) != -1) {
                            fout.write(buffer, 0, size);
                        }
                    }
                    // Moves past any unread data of the entry before getNextEntry is called.
                    zis.closeEntry();
                    progress++;
                }
                return true;

            }
            catch (IOException | SecurityException e) {
                Log.e(TAG, "unpackZip", e);
            }
            finally {
                // Close failures are only logged and never change the value already chosen for
                // return.
                if (zis != null) {
                    try {
                        zis.close();
                    }
                    catch (IOException e) {
                        Log.e(TAG, "unpackZip", e);
                    }
                }
                if (is != null) {
                    try {
                        is.close();
                    }
                    catch (IOException e) {
                        Log.e(TAG, "unpackZip", e);
                    }
                }
            }

            return false;
        }
    }

    private static boolean isValidZipEntry(String canonicalPath, File parentDir) throws IOException {
        File absoluteEntryPath = new File(parentDir, canonicalPath);
        return absoluteEntryPath.getCanonicalPath().startsWith(parentDir.getCanonicalPath());
    }

    /**
     * Receives status messages from worker threads and handles them on the main thread, where it
     * updates the stored queue and broadcasts status. Its queue methods lock on the handler field,
     * which holds this same instance.
     */
    public class ThreadStatusHandler extends Handler {
        public static final int MESSAGE_PROGRESS = 1;
        public static final int MESSAGE_DL_ERROR = 2;
        public static final int MESSAGE_DL_SUCCESS = 3;
        public static final int MESSAGE_ZIP_ERROR = 4;
        public static final int MESSAGE_ZIP_SUCCESS = 5;
        public static final int MESSAGE_CANCELED = 6;
        public static final int MESSAGE_STARTED = 0;

        @Override
        public void handleMessage(Message msg) {
            // Every message carries the package name in its data bundle; progress messages also
            // carry package_progress.
            String packageName = msg.getData().getString("package_name");
            switch (msg.what) {
                case MESSAGE_STARTED:
                    Log.d(TAG, "handle MESSAGE_STARTED");
                    DownloadStateHandler.publish(DownloadPackageService.this, packageName, "download_started");
                    break;
                case MESSAGE_PROGRESS:
                    int progress = msg.getData().getInt("package_progress");
                    Log.d(TAG, "handle MESSAGE_PROGRESS:  " + progress + "%");
                    // Each progress broadcast also replaces the package's stored last intent, so a
                    // status request gets the latest percent.
                    DownloadStateHandler.publishProgress(DownloadPackageService.this, packageName, progress);
                    break;
                case MESSAGE_DL_SUCCESS:
                    Log.d(TAG, "handle MESSAGE_DL_SUCCESS");
                    DownloadStateHandler.publish(DownloadPackageService.this, packageName, "download_success");
                    Constants.DownloadedPackage.logFirebase("DownloadedWallpaper", "DownloadFinished", packageName);

                    // Counts a download as finished in the background when the app's activity is
                    // not resumed at the time the message is handled.
                    if (AppState.get().activityState != AppState.ActivityState.Resumed) {
                        Constants.DownloadedPackage.logFirebase("DownloadedWallpaper", "DownloadFinishedInBackground", packageName);
                    }
                    break;

                case MESSAGE_DL_ERROR:
                    Log.d(TAG, "handle MESSAGE_DL_ERROR");
                    endRequest(packageName, false);
                    DownloadStateHandler.publish(DownloadPackageService.this, packageName, "download_error");
                    Constants.DownloadedPackage.logFirebase("DownloadedWallpaper", "DownloadError", packageName);
                    break;

                case MESSAGE_CANCELED:
                    Log.d(TAG, "handle MESSAGE_CANCELED");
                    endRequest(packageName, false);
                    // The no_download status also clears the stored last intent, so a later status
                    // request gets no replay.
                    DownloadStateHandler.publish(DownloadPackageService.this, packageName, "no_download");
                    // do not log cancelation
                    break;

                case MESSAGE_ZIP_SUCCESS:
                    Log.d(TAG, "handle MESSAGE_ZIP_SUCCESS");
                    // The success flag does not change what endRequest stores; the record is
                    // removed either way.
                    endRequest(packageName, true);
                    Constants.DownloadedPackage.logFirebase("DownloadedWallpaper", "ZipFinished", packageName);

                    if (AppState.get().activityState != AppState.ActivityState.Resumed) {
                        Constants.DownloadedPackage.logFirebase("DownloadedWallpaper", "DownloadFinishedInBackground", packageName);
                    }

                    DownloadStateHandler.publish(DownloadPackageService.this, packageName, "zip_success");
                    break;

                case MESSAGE_ZIP_ERROR:
                    Log.d(TAG, "handle MESSAGE_ZIP_ERROR");
                    endRequest(packageName, false);
                    DownloadStateHandler.publish(DownloadPackageService.this, packageName, "download_error");
                    Constants.DownloadedPackage.logFirebase("DownloadedWallpaper", "ZipError", packageName);
                    break;

            }

        }

        /**
         * obtainMessage takes a pooled Message bound to this handler, and sendMessage queues it
         * behind earlier ones, so a task's messages are handled in the order it sent them.
         */
        public void sendMessageFor(int messageInt, String packageName) {
            Message msg = this.obtainMessage();
            msg.what = messageInt;
            Bundle b = new Bundle();
            b.putString("package_name", packageName);
            msg.setData(b);
            this.sendMessage(msg);
        }

        /**
         * Sent once per progress callback; each becomes a broadcast on the main thread.
         */
        public void sendProgressFor(String packageName, int progress) {
            Message msg = this.obtainMessage();
            msg.what = MESSAGE_PROGRESS;
            Bundle b = new Bundle();
            b.putString("package_name", packageName);
            b.putInt("package_progress", progress);
            msg.setData(b);
            this.sendMessage(msg);
        }

        /**
         * Like the two-argument form plus a progress value; handleMessage reads package_progress
         * only for MESSAGE_PROGRESS, so for other codes the value is carried but not read.
         */
        public void sendMessageFor(int messageInt, String packageName, int progress) {
            Message msg = this.obtainMessage();
            msg.what = messageInt;
            Bundle b = new Bundle();
            b.putString("package_name", packageName);
            b.putInt("package_progress", progress);
            msg.setData(b);
            this.sendMessage(msg);
        }

        /**
         * Re-submits every request stored as downloading. addRequest leaves such a record
         * unchanged, since it changes only idle ones, and startRequest then logs the non-pending
         * state before setting downloading again.
         */
        public void checkDownloadingRequest() {
            synchronized (handler) {
                DownloadQueue queue = DownloadQueue.read(DownloadPackageService.this);
                List<DownloadRequest> requests = queue.getAll();
                if (requests != null) {
                    for (DownloadRequest request : requests) {
                        Log.d(TAG, "request path " + request.unzipPath);
                        if (request.getState().equals(downloading)) {
                            executePackageStart(request.packageName, request.packageBaseUrl, request.unzipPath, request.actionablePayload, request.isFullUrl);
                        }
                    }

                }
            }
        }

        /**
         * Starts each request stored as pending_wifi; the unzip path, payload and URL flag kept in
         * the record feed the new task.
         */
        public void checkPendingRequest() {
            synchronized (handler) {
                DownloadQueue queue = DownloadQueue.read(DownloadPackageService.this);
                List<DownloadRequest> requests = queue.getAll();
                if (requests != null) {
                    for (DownloadRequest request : requests) {
                        Log.d(TAG, "request path " + request.unzipPath);
                        if (request.getState().equals(pending_wifi)) {
                            executePackageStart(request.packageName, request.packageBaseUrl, request.unzipPath, request.actionablePayload, request.isFullUrl);
                        }
                    }

                }
            }
        }

        /**
         * Moves an idle request to pending and saves the queue; any other state is returned
         * unchanged and not saved. Example: a request already downloading returns downloading, and
         * the queue is not rewritten.
         */
        public DownloadRequest.State addRequest(String packageName, String packageBaseUrl) {
            synchronized (handler) {
                DownloadQueue queue = DownloadQueue.read(DownloadPackageService.this);
                DownloadRequest request = queue.getRequest(packageName, packageBaseUrl);
                if (request.getState() == idle) {
                    request.setState(pending);
                    queue.write(DownloadPackageService.this);
                    return pending;
                }
                else {
                    return request.getState();
                }
            }
        }


        /**
         * Stores the unzip path and payload and sets pending_wifi even when the request was not
         * idle; the mismatch is only logged.
         */
        public void savePendingRequest(String packageName,String packageBaseUrl, String unzipPath, String actionablePayload) {
            synchronized (handler) {
                DownloadQueue queue = DownloadQueue.read(DownloadPackageService.this);
                DownloadRequest request = queue.getRequest(packageName, packageBaseUrl);
                if (request.getState() != idle) {
                    Log.e(TAG, "was expecting idle state but was " + request.getState());
                }
                request.setUnzipPath(unzipPath);
                request.setActionablePayload(actionablePayload);
                Log.d(TAG, "request setUnzipPath " + request.unzipPath);
                request.setState(pending_wifi);
                queue.write(DownloadPackageService.this);
            }
        }

        /**
         * Runs on the worker thread at task start; the lock keeps this read-modify-write from
         * interleaving with queue updates on the main thread. A state other than pending is logged
         * and then overwritten.
         */
        public void startRequest(String packageName, String packageBaseUrl, String unzipPath, String actionablePayload, boolean isFullUrl) {
            synchronized (handler) {
                DownloadQueue queue = DownloadQueue.read(DownloadPackageService.this);
                DownloadRequest request = queue.getRequest(packageName, packageBaseUrl);
                if (request.getState() != pending) {
                    Log.e(TAG, "expected request " + packageName + " to be pending but it is " + request.getState());
                }
                request.setState(downloading);
                request.setUnzipPath(unzipPath);
                request.setActionablePayload(actionablePayload);
                request.setFullUrl(isFullUrl);
                queue.write(DownloadPackageService.this);
            }
        }

        /**
         * Removes the record by package name alone, without the base URL, and saves the queue.
         */
        public void endRequest(String packageName, boolean success) {
            synchronized (handler) {
                DownloadQueue queue = DownloadQueue.read(DownloadPackageService.this);
                queue.removeRequest(packageName);
                queue.write(DownloadPackageService.this);
            }
        }
    }

    /**
     * Client-side listener plus the static senders of status broadcasts. An instance registers for
     * BROADCAST_ACTION_RESPONSE, forwards the extras of matching intents to its callback, and on
     * init asks the service to replay the package's last status.
     */
    public static class DownloadStateHandler {
        private static final String TAG = DownloadStateHandler.class.getSimpleName();
        BroadcastReceiver receiver;
        String packageName;
        /**
         * Last in-progress status intent per package, shared across the process; set for
         * download_pending, download_started and progress, and set to null for every other status,
         * so a replay happens only while a download is under way.
         */
        static HashMap<String, Intent> lastSentIntentMap = new HashMap<>();
        /**
         * False until register and again after unregister; the receiver ignores any broadcast that
         * arrives while it is false.
         */
        private boolean handlesEvents = false;

        /**
         * Sends the request that the service's receiver answers with publishLastIntent; setPackage
         * limits delivery to this app.
         */
        public static void publishRequest(Context context, String packageName) {
            Intent intent = new Intent(BROADCAST_ACTION_REQUEST);
            intent.setPackage(context.getPackageName());
            intent.putExtra("package_name", packageName);
            context.sendBroadcast(intent);
        }

        /**
         * duplicate tells listeners whether the broadcast is a replay; the three-argument publish
         * sends false, and publishLastIntent re-sends a stored intent with true.
         */
        public static void publish(Context context, String packageName, String status, boolean duplicate) {
            Intent intent = new Intent(BROADCAST_ACTION_RESPONSE);
            intent.setPackage(context.getPackageName());
            intent.putExtra("package_name", packageName);
            intent.putExtra("package_status", status);
            intent.putExtra("package_duplicate", duplicate);
            context.sendBroadcast(intent);

            if (status.equals("download_pending") || status.equals("download_started")) {
                lastSentIntentMap.put(packageName, intent);
            }
            else {
                lastSentIntentMap.put(packageName, null);
            }
        }

        public static void publish(Context context, String packageName, String status) {
            publish(context, packageName, status, false);
        }

        /**
         * Re-sends the stored intent for the package with package_duplicate set to true and
         * returns true; returns false when the last status was final or none was sent. The flag is
         * set on the stored object itself, so it stays true for later replays.
         */
        public static boolean publishLastIntent(Context context, String packageName) {
            if (lastSentIntentMap.get(packageName) != null) {
                Intent intent = lastSentIntentMap.get(packageName);
                intent.putExtra("package_duplicate", true);
                context.sendBroadcast(intent);
                return true;
            }
            else {
                Log.e(TAG, "no intent for this package name ");
            }
            return false;
        }

        public static void publishProgress(Context context, String packageName, int progress, boolean duplicate) {
            Intent intent = new Intent(BROADCAST_ACTION_RESPONSE);
            intent.setPackage(context.getPackageName());
            intent.putExtra("package_name", packageName);
            intent.putExtra("package_status", "download_progress");
            intent.putExtra("package_duplicate", duplicate);
            intent.putExtra("package_progress", progress);
            context.sendBroadcast(intent);
            lastSentIntentMap.put(packageName, intent);

        }

        public static void publishProgress(Context context, String packageName, int progress) {
            publishProgress(context, packageName, progress, false);
        }

        /**
         * Leaves the instance unregistered; init must be called before it receives anything.
         */
        public DownloadStateHandler() {

        }

        public DownloadStateHandler(Context context, String packageName, IOnResult<Bundle> onStatusResult) {
            init(context, packageName, onStatusResult);
        }

        /**
         * Registers the receiver, then, for a non-null package name, asks the service for the last
         * status, so a listener joining mid-download gets the current state at once. A null
         * package name receives the broadcasts of every package and sends no request.
         */
        public void init(Context context, String packageName, IOnResult<Bundle> onStatusResult) {
            this.packageName = packageName;
            receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (!handlesEvents) return;

                    // If reading the extra throws, the name stays empty and the failure goes to
                    // Crashlytics with the listener's package and the intent.
                    String thisPackageName = "";
                    try {
                        thisPackageName = intent.getStringExtra("package_name");
                    }
                    catch (Exception exception) {
                        Log.e(TAG, "onReceive", exception);
                        FirebaseCrashlytics crashInstance = FirebaseCrashlytics.getInstance();
                        crashInstance.setCustomKey("packageName", packageName);
                        crashInstance.setCustomKey("intent", Utils.intentToString(intent));
                        FirebaseHelper.logException(exception);
                    }

                    if (packageName == null || packageName.equals(thisPackageName)) {
                        Log.d(TAG, "onReceive " + Utils.intentToString(intent));
                        // The callback gets the whole extras bundle: package_name, package_status,
                        // package_duplicate and, for progress, package_progress.
                        onStatusResult.finish(intent.getExtras());
                    }
                }
            };
            register(context);
            if (packageName != null) {
                Log.d(TAG, "publishRequest " + this + " packageName " + packageName);
                publishRequest(context, packageName);
            }
        }

        private void register(Context context) {
            handlesEvents = true;
            IntentFilter filter = new IntentFilter(BROADCAST_ACTION_RESPONSE);
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        }

        /**
         * Exceptions from unregisterReceiver, such as for a receiver not registered with this
         * context, are swallowed and receiver is kept; handlesEvents is cleared in every case so
         * late broadcasts are ignored.
         */
        public void unregister(Context context) {
            Log.d(TAG, "unregister " + receiver);
            if (receiver != null) {
                try {
                    context.unregisterReceiver(receiver);
                    receiver = null;
                }
                catch (Exception e) {

                }
            }
            handlesEvents = false;
        }
    }

    /**
     * Finds the task of the package that is still queued or running. The executor queue holds
     * only the Future wrappers of the tasks, so the lookup goes by the Futures kept under the
     * package names; a finished or cancelled task is not returned.
     */
    protected Future getActiveFuture(String packageName) {
        Future future = futureHashMap.get(packageName);
        if (future != null && !future.isDone()) {
            return future;
        }
        return null;
    }
    //endregion threadRunnable

}
