package com.privolor.keyboard.theme.supercolor.wavenotifications;

import android.content.Context;
import android.util.Log;

import com.privolor.keyboard.theme.supercolor.wavenotifications.model.WaveNotificationSet;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Retrofit callback that hands a fetched set to the checker.
 */
class WaveNotificationsDailyChecker$1 implements Callback<WaveNotificationSet> {
  WaveNotificationsDailyChecker checker;

  Context context;

  WaveNotificationsDailyChecker$1(WaveNotificationsDailyChecker checker, Context context) {
    this.checker = checker;
    this.context = context;
  }

  @Override
  public void onResponse(Call<WaveNotificationSet> call, Response<WaveNotificationSet> response) {
    // Non-2xx responses keep the old update time, so the next broadcast retries.
    if (!response.isSuccessful()) {
      Log.d(
          "CustomNotifDailyChecker",
          "doRequest - onResponse error code" + response.code());
      return;
    }

    WaveNotificationsHelper.setLastUpdateTime(context, System.currentTimeMillis());

    // A successful response with an empty body passes null, which handleFetchedData treats as
    // unchanged and advances the day.
    checker.handleFetchedData(context, (WaveNotificationSet) response.body());
  }

  @Override
  public void onFailure(Call<WaveNotificationSet> call, Throwable t) {
    Log.d("CustomNotifDailyChecker", "onFailure", t);
  }
}
