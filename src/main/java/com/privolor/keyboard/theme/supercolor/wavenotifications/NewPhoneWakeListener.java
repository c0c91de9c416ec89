/*
 * Runs on each unlock broadcast and shows at most one saved notification whose day is today and
 * whose time of day has already passed. It first checks that the saved set is enabled and that the
 * current iteration has not run past the set's iteration count. It then asks
 * WaveNotificationsDailyChecker for today's items and keeps those that are due. The last due item
 * is shown at max priority unless it was already shown. Every due item is then marked shown in the
 * saved set so later unlocks skip it.
 */
package com.privolor.keyboard.theme.supercolor.wavenotifications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.privolor.keyboard.theme.supercolor.wavenotifications.model.WaveNotification;
import com.privolor.keyboard.theme.supercolor.wavenotifications.model.WaveNotificationSet;

import java.util.ArrayList;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * BroadcastReceiver that listens to the user-present (unlock) event and shows the notifications that are due.
 */
public class NewPhoneWakeListener extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals(Intent.ACTION_USER_PRESENT)) {
            WaveNotificationSet set = WaveNotificationsDailyChecker.loadSavedSet(context);
            // Zero iterations means the schedule is off, so nothing is read or shown.
            if (set.iterations == 0) return;
            // For example, with set.iterations 3 the notifications stop once the iteration counter
            // reaches 4.
            if ((WaveNotificationsHelper.getIteration(context)) > set.iterations) {
                Log.d("WaveNotificationsHelper", "recurrence exceeded");

                return;
            }

            // Taken once, so every item is compared against the same instant.
            long now = System.currentTimeMillis();
            //Daily date checker, here is the list of notifications for today
            ArrayList<WaveNotification> notificationsForToday = WaveNotificationsDailyChecker.getTodaysNotifications(context);

            ArrayList<WaveNotification> notificationsToShow = new ArrayList<>();
            if (notificationsForToday.size() > 0) {

                //Notification time checker (hour and minute), conditions the showing
                for (WaveNotification item : notificationsForToday) {
                    long notifTime;

                    DateTimeFormatter readerFormatterDate = DateTimeFormat.forPattern("dd/MM/yyyy HH:mm");
                    DateTime date = new DateTime(DateTimeZone.getDefault());
                    // Joins today's day, month and year with the item's "HH:mm" time, giving the
                    // moment the item becomes due today.
                    String fullDate = date.getDayOfMonth() + "/" + date.getMonthOfYear() + "/" + date.getYear() + " " + item.time;
                    notifTime = readerFormatterDate.parseDateTime(fullDate).getMillis();

                    // An item due at 09:00 counts on an unlock at 10:15 but not on one at 08:50.
                    if (now > notifTime) {
                        notificationsToShow.add(item);
                    }
                }

                Log.d("WaveNotificationsHelper", "notificationsToShow: " + notificationsToShow.size());

                if (notificationsToShow.size() == 0) return;
                if (notificationsToShow.size() == 1) {
                    WaveNotification notification = notificationsToShow.get(0);
                    if (!notification.shown) {
                        Log.d("WaveNotificationsHelper", "one notification, showing:");
                        WaveNotificationsHelper.showNotification(context, notification, NotificationCompat.PRIORITY_MAX);
                    }
                }
                if (notificationsToShow.size() > 1) {
                    // Only the last due item in saved order is displayed. With items at 09:00 and
                    // 12:00 and an unlock at 13:00, only the 12:00 one appears, though both are
                    // marked shown below.
                    WaveNotification notification = notificationsToShow.get(notificationsToShow.size() - 1);
                    if (!notification.shown) {
                        WaveNotificationsHelper.showNotification(context, notification, NotificationCompat.PRIORITY_MAX);
                        Log.d("WaveNotificationsHelper", "more then one notification, showing the last one");
                    }
                }

                //mark the due notifications as shown to prevent repetitions
                WaveNotificationSet notifSet = WaveNotificationsDailyChecker.loadSavedSet(context);
                for (int i = 0; i < notificationsToShow.size(); i++) {
                    String id = notificationsToShow.get(i).id;

                    // Matching is by id, so every saved entry sharing a due id is flagged.
                    for (WaveNotification saved : notifSet.notifications) {
                        if (saved.id.equals(id)) {
                            saved.shown = true;
                        }
                    }
                }
                WaveNotificationsDailyChecker.saveSet(context, notifSet);

            }
        }

    }
}
