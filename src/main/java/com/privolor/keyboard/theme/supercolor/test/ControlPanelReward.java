/*
 * Developer screen with two buttons: one opens the reward confirmation dialog activity by explicit
 * intent, the other posts the reward notification through LocalNotificationsHelper, the same call
 * the notifications control panel makes.
 */
package com.privolor.keyboard.theme.supercolor.test;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.privolor.keyboard.theme.supercolor.R;
import com.privolor.keyboard.theme.supercolor.wavenotifications.local.LocalNotificationsHelper;
import com.privolor.livewallpaper.reward.RewardPopupConfirmationDialog;

public class ControlPanelReward extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_cp_reward);

        // A plain Activity with no SplitCompat setup, unlike the notifications and split control
        // panels.
        findViewById(R.id.cp_reward_confirm).setOnClickListener(this::onConfirmClick);
        findViewById(R.id.cp_reward_notification).setOnClickListener(this::onNotificationClick);
    }

    private void onConfirmClick(View view) {
        Intent intent = new Intent(ControlPanelReward.this, RewardPopupConfirmationDialog.class);
        startActivity(intent);
    }

    private void onNotificationClick(View view) {
        LocalNotificationsHelper.showRewardNotification(this);
    }
}
