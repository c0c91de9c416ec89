/*
 * Keeps a schedule of notifications in preferences and moves a day counter and an iteration
 * counter through it. Each broadcast calls doRequest, which at most once per 24 hours, unless
 * forced, reads notifications.json from assets and passes the parsed set to handleFetchedData. A
 * set with a new id is saved and restarts the schedule at day 0, iteration 1; the same id just
 * advances the day by one. getTodaysNotifications, used by the unlock listener, returns the items
 * for the current day. When no item for the current day or any later day remains, it wraps the
 * schedule by resetting the day, raising the iteration and clearing every shown flag. The saved
 * set, its id, the day, the iteration and the last update time are all shared through
 * WaveNotificationsHelper preferences.
 */
package com.privolor.keyboard.theme.supercolor.wavenotifications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.privolor.keyboard.theme.supercolor.callscreen.MultiprocessPreferences;
import com.privolor.keyboard.theme.supercolor.wavenotifications.model.WaveNotification;
import com.privolor.keyboard.theme.supercolor.wavenotifications.model.WaveNotificationSet;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class WaveNotificationsDailyChecker extends BroadcastReceiver {


    public static WaveNotificationSet loadSavedSet(Context context) {
        Gson gson = new Gson();
        // When nothing is saved yet, the serialized DEFAULT set is parsed instead.
        String savedSetString = WaveNotificationsHelper.getString(context, "notifications_saved", gson.toJson(WaveNotificationSet.DEFAULT));
        return gson.fromJson(savedSetString, WaveNotificationSet.class);
    }

    public static void saveSet(Context context, WaveNotificationSet set) {
        Gson gson = new Gson();
        WaveNotificationsHelper.putString(context, "notifications_saved", gson.toJson(set));
        // The id is also stored on its own so that notificationsChanged can compare ids without
        // parsing the whole set.
        WaveNotificationsHelper.putString(context, "notifications_id", set.id);
    }


    public static ArrayList<WaveNotification> getTodaysNotifications(Context context) {
        Log.d("CustomNotifDailyChecker", "getTodaysNotification");

        WaveNotificationSet notificationsSet = loadSavedSet(context);
        ArrayList<WaveNotification> notificationsToday = new ArrayList<>();

        int theDay = WaveNotificationsHelper.getCurrentDay(context);
        for (WaveNotification item : notificationsSet.notifications) {
            // Days are compared as text, so a day must be written exactly as the counter prints;
            // "01" never matches day 1.
            if (item.day.equals(String.valueOf(theDay))) {
                Log.d("CustomNotifDailyChecker", "found a notification for today" + " : Notification type (for reconizing it):" + item.type);
                notificationsToday.add(item);
            }
        }

        if (notificationsToday != null && notificationsToday.size() > 0) {
            return (notificationsToday);
        }

        // With days 1, 3 and 5, a current day of 2 finds day 3 still ahead and returns empty. A
        // current day of 6 finds nothing ahead and falls through to the wrap below.
        for (WaveNotification item : notificationsSet.notifications) {
            if (Integer.parseInt(item.day) > theDay) {
                Log.d("CustomNotifDailyChecker", "no_notif_for_today");//still number of days to wait to get a new notification previous list still active
                return notificationsToday; //empty list
            }
        }

        //No other notification days available, increase the iteration (= n+1),
        // set the current day to 0

        WaveNotificationsHelper.setCurrentDay(0, context);
        int currentIteration = WaveNotificationsHelper.getIteration(context);
        WaveNotificationsHelper.setIteration(currentIteration + 1, context);

        Log.d("CustomNotifDailyChecker", "increasing iteration, resetting the day");
        //reset the 'shown' flag of the saved notifications
        WaveNotificationSet set = loadSavedSet(context);
        for (WaveNotification item : set.notifications) {
            item.setShown(false);
        }
        saveSet(context, set);

        return notificationsToday;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        boolean forceUpdate = false;
        if (intent != null) {
            forceUpdate = intent.getBooleanExtra("extra_force_update", false);
        }
        doRequest(context, forceUpdate);
    }


    public void doRequest(Context context, boolean forceUpdate) {
        Log.d("CustomNotifDailyChecker", "doRequest");
        long last_update_date = WaveNotificationsHelper.getLastUpdateTime(context);
        // This counts elapsed time, not calendar days. A run at 22:00 followed by one at 21:00 the
        // next day is 23 hours apart and is skipped.
        boolean dateChanged = System.currentTimeMillis() - last_update_date >= TimeUnit.DAYS.toMillis(1);
        if (!forceUpdate && !dateChanged) {
            Log.d("CustomNotifDailyChecker", "doRequest - Already updated earlier today. Skipping.");
            return;
        }

        //load the notifications bundled in the assets
        fetchNotificationsFromAssets(context);
    }

    public void handleFetchedData(Context context, WaveNotificationSet notificationSet) {
        // A null set falls to the else branch and advances the day like an unchanged one.
        if (notificationSet != null && notificationsChanged(notificationSet.id, context)) {
            Log.d("CustomNotifDailyChecker", "handleTheData - notifications changed. Reset to day 0. Set iteration to 1. Total iterations " + notificationSet.iterations);
            WaveNotificationsHelper.setCurrentDay(0, context);
            WaveNotificationsHelper.setIteration(1, context);
            saveSet(context, notificationSet);
        } else {
            // Since doRequest passes at most once per 24 hours unless forced, this counter roughly
            // counts days. For example, day 2 becomes 3.
            int notificationDay = WaveNotificationsHelper.getCurrentDay(context);
            notificationDay++;
            WaveNotificationsHelper.setCurrentDay(notificationDay, context);
            Log.d("CustomNotifDailyChecker", "handleTheData - no changes to notifications. Prev day "+(notificationDay - 1)+", set current day " + notificationDay);
        }
    }

    public boolean notificationsChanged(String id, Context context) {
        String notifications_saved = MultiprocessPreferences.getDefaultSharedPreferences(context).getString("notifications_id", "not_saved");

        boolean changed = true;

        // A missing saved id counts as a change, so the first load always saves the set and resets
        // the counters.
        if (notifications_saved.equals("not_saved"))
            return changed;
        else {
            if (id.equals(notifications_saved))
                changed = false;
            else changed = true;
        }

        return changed;
    }

    /**
     * Retrofit callback that hands a set fetched from a server to handleFetchedData.
     */
    private Callback<WaveNotificationSet> createFetchCallback(final Context context) {
        return new Callback<WaveNotificationSet>() {
            @Override
            public void onResponse(Call<WaveNotificationSet> call, Response<WaveNotificationSet> response) {
                // A failed response leaves the last update time unchanged, so the next broadcast
                // tries again.
                if (!response.isSuccessful()) {
                    Log.d(
                            "CustomNotifDailyChecker",
                            "doRequest - onResponse error code" + response.code());
                    return;
                }

                WaveNotificationsHelper.setLastUpdateTime(context, System.currentTimeMillis());

                // A successful response with an empty body reaches handleFetchedData as null and
                // only advances the day.
                handleFetchedData(context, response.body());
            }

            @Override
            public void onFailure(Call<WaveNotificationSet> call, Throwable t) {
                Log.d("CustomNotifDailyChecker", "onFailure", t);
            }
        };
    }

    private void fetchNotificationsFromAssets(Context context) {
        StringBuilder text = new StringBuilder();
        BufferedReader br = null;
        try {
            InputStream is = context.getAssets().open("notifications.json");
            br = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8));
            String line;
            // Lines are joined without separators, which does not change the parsed JSON.
            while ((line = br.readLine()) != null) {
                text.append(line);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        Gson gson = new GsonBuilder().create();
        try {
            // An empty text from a failed read parses to null, and malformed JSON throws and is
            // caught. In both cases the update time is not stored, so the next broadcast reads the
            // asset again.
            WaveNotificationSet parsedJSON = gson.fromJson(String.valueOf(text), WaveNotificationSet.class);
            if (parsedJSON != null) {
                WaveNotificationsHelper.setLastUpdateTime(context, System.currentTimeMillis());
                handleFetchedData(context, parsedJSON);
            }
        } catch (Exception e) {

            e.printStackTrace();
        }
    }
}
