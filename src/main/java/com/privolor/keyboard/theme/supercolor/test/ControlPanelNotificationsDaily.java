/*
 * Developer screen for the daily notification flow that also shows a live log of it. A LogReader
 * thread started in onCreate runs logcat, reads one line at a time and posts each to logHandler,
 * which appends it on the main thread; onDestroy stops the thread. Buttons force a download by
 * broadcast, reset the stored day and iteration, or launch the next unexpired notification at
 * once.
 */
package com.privolor.keyboard.theme.supercolor.test;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.privolor.keyboard.theme.supercolor.R;
import com.privolor.keyboard.theme.supercolor.wavenotifications.InvisibleActivity;
import com.privolor.keyboard.theme.supercolor.wavenotifications.SplitOfferDialog;
import com.privolor.keyboard.theme.supercolor.wavenotifications.WaveNotificationsDailyChecker;
import com.privolor.keyboard.theme.supercolor.wavenotifications.WaveNotificationsHelper;
import com.privolor.keyboard.theme.supercolor.wavenotifications.model.WaveNotification;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ControlPanelNotificationsDaily extends Activity {

    private ScrollView scrollView;
    private TextView logTextView;
    /**
     * Keeps every line received since the screen was created; the whole text is set on the view
     * again for each new line.
     */
    private String logText = "";

    private LogReader logReader;

    /**
     * Made without a Looper during activity construction, so it binds to the main thread and
     * handleMessage may touch views.
     */
    private final Handler logHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            if (msg.obj == null) {
                return;
            }

            if (msg.obj instanceof String) {
                logText += msg.obj + "\n";
                logTextView.setText(logText);
                // Scrolls to the end after every line so the newest output stays visible.
                scrollView.fullScroll(View.FOCUS_DOWN);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_cp_notifications_daily);

        scrollView = findViewById(R.id.cp_scroll_root);
        logTextView = findViewById(R.id.cp_scroll_text);

        ((TextView) findViewById(R.id.cp_split_variant)).setText("Split variant: " + SplitOfferDialog.fetchVariant().variantName);

        View btnDownloadNotifications = findViewById(R.id.btnDownloadNotifications);
        View btnResetNotifications = findViewById(R.id.btnResetNotifications);
        View btnShowNextNotification = findViewById(R.id.btnShowNextNotification);

        btnDownloadNotifications.setOnClickListener(this::onDownloadClick);
        btnResetNotifications.setOnClickListener(this::onResetClick);
        btnShowNextNotification.setOnClickListener(this::onShowNextClick);

        startLogReader();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        stopLogReader();
    }

    private void startLogReader() {
        if (logReader == null || !logReader.isAlive()) {
            logReader = new LogReader(logHandler);
        }
        logReader.start();
    }

    /**
     * Both steps are needed: clearing running ends the loop only after a full line arrives,
     * because readLine keeps polling until it has one, while interrupt makes that polling or the
     * 200 ms sleep throw InterruptedException so run ends at once.
     */
    private void stopLogReader() {
        if (logReader == null) {
            return;
        }
        if (!logReader.isAlive()) {
            return;
        }

        logReader.stopReading();
        logReader.interrupt();
    }

    private void onDownloadClick(View view) {
        Toast.makeText(this, "Download notifications", Toast.LENGTH_SHORT).show();
        // Explicit broadcast to the WaveNotificationsDailyChecker receiver, carrying
        // extra_force_update as true.
        Intent intent = new Intent(this, WaveNotificationsDailyChecker.class);
        intent.putExtra("extra_force_update", true);
        sendBroadcast(intent);
    }

    private void onResetClick(View view) {
        Log.d("ControlPanelNotif", "btnResetNotifications - Reset to day 0. Set iteration to 1.");
        WaveNotificationsHelper.setCurrentDay(0, this);
        WaveNotificationsHelper.setIteration(1, this);
        WaveNotificationsHelper.refresh(this);
        Toast.makeText(this, "Reset to day 0. Set iteration to 1.", Toast.LENGTH_SHORT).show();
    }

    private void onShowNextClick(View view) {
        Toast.makeText(this, "Force show next notification", Toast.LENGTH_SHORT).show();
        showNextNotification();
    }

    private void showNextNotification() {
        WaveNotification notification = WaveNotificationsHelper.getNextNotification(this);
        // Nothing happens when there is no next notification or it has expired; otherwise it
        // travels to InvisibleActivity as an extra, which needs WaveNotification to be Parcelable
        // or Serializable.
        if (notification != null && !notification.isExpired()) {
            Intent remindIntent = new Intent(this, InvisibleActivity.class);
            remindIntent.putExtra("extra_notification_data", notification);
            remindIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(remindIntent);
        }
    }

    private static class LogReader extends Thread {

        private Handler handler;
        private boolean running;

        LogReader(Handler handler) {
            this.handler = handler;
        }

        // Reads characters until a full line is buffered; throws when the thread is interrupted
        private String readLine(BufferedReader reader) throws IOException, InterruptedException {
            // A match needs the buffer to end in a line terminator, and group 1 is the text before
            // it: "abc\n" returns "abc". As characters arrive one at a time, "abc\r\n" matches at
            // "abc\r", and the leftover "\n" comes back on the next call as an empty line.
            Pattern pattern = Pattern.compile("^(.*)(\\r\\n|\\r|\\n)");
            StringBuilder stringBuilder = new StringBuilder();
            int nextChar = -1;
            do {
                // read is called only when ready reports input, so the loop never blocks and
                // always reaches the interrupt check; with no input it spins on the same buffer.
                if (reader.ready()) {
                    nextChar = reader.read();
                } else {
                    nextChar = -1;
                }
                if (nextChar > -1) {
                    stringBuilder.append((char) nextChar);
                }
                Matcher matcher = pattern.matcher(stringBuilder.toString());
                // Thread.interrupted clears the flag, and the break drops any partial line and
                // reaches the InterruptedException below, which run catches.
                if (Thread.interrupted()) {
                    break;
                }

                if (matcher.matches()) {
                    return matcher.group(1);
                }
            } while (true);
            throw new InterruptedException();
        }

        void stopReading() {
            running = false;
        }

        @Override
        public void run() {
            super.run();
            running = true;

            Process exec = null;
            try {
                // The filter specs keep debug and higher messages from the four listed tags and
                // silence every other tag; -v tag prints each line as priority/tag: message.
                exec = Runtime.getRuntime().exec("logcat -v tag CustomNotifDailyChecker:D WaveNotificationsHelper:D InvisibleActivity:D ControlPanelNotif:D *:S");

                BufferedReader stdInput = new BufferedReader(new InputStreamReader(exec.getInputStream()));

                Pattern wavePattern = Pattern.compile("com\\.privolor", 0);

                while (running) {
                    String line = readLine(stdInput);

                    Message message = handler.obtainMessage();
                    message.obj = line;

                    handler.sendMessage(message);

                    // Limits the pane to at most five lines per second; faster output waits in the
                    // logcat pipe.
                    Thread.sleep(200);
                }

            } catch (InterruptedException e) {
                Log.d("ControlPanelNotif", "run - interrupted");
            } catch (Exception e) {
                Log.e("ControlPanelNotif", "run", e);
            } finally {
                // Destroying logcat also closes the stream that stdInput reads.
                if (exec != null) {
                    exec.destroy();
                }
                Log.d("ControlPanelNotif", "LogReader - exit");
            }
        }
    }
}
