/*
 * Developer screen for notifications: one button opens the daily-notification screen, and the
 * other four post a local notification at once through LocalNotificationsHelper, passing this
 * activity as the context.
 */
package com.privolor.keyboard.theme.supercolor.test;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.play.core.splitcompat.SplitCompat;
import com.privolor.keyboard.theme.supercolor.R;
import com.privolor.keyboard.theme.supercolor.wavenotifications.local.LocalNotificationsHelper;

public class ControlPanelNotifications extends AppCompatActivity {

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Runs after super.attachBaseContext so that this activity can reach code and resources
        // from installed Play feature modules.
        SplitCompat.installActivity(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_cp_notifications);

        findViewById(R.id.cp_notifications_daily).setOnClickListener(this::onDailyClick);
        findViewById(R.id.cp_notifications_update_keyboard).setOnClickListener(this::onUpdateKeyboardClick);
        findViewById(R.id.cp_notifications_reward).setOnClickListener(this::onRewardClick);
        findViewById(R.id.cp_notifications_forgot_apply_kb).setOnClickListener(this::onApplyKeyboardClick);
        findViewById(R.id.cp_notifications_forgot_apply_lw).setOnClickListener(this::onApplyWallpaperClick);
    }

    private void onDailyClick(View view) {
        Intent intent = new Intent(ControlPanelNotifications.this, ControlPanelNotificationsDaily.class);
        startActivity(intent);
    }

    private void onUpdateKeyboardClick(View view) {
        // The second argument is an empty string here, while the two forgot-to-apply buttons pass
        // action names.
        LocalNotificationsHelper.showUpdateKeyboardNotification(this, "");
    }

    private void onRewardClick(View view) {
        LocalNotificationsHelper.showRewardNotification(this);
    }

    private void onApplyKeyboardClick(View view) {
        // The action string goes straight to the helper; the keyboard and wallpaper buttons differ
        // only in the helper method and the action they pass.
        LocalNotificationsHelper.showForgotApplyKeyboardNotification(this, "action_open_set_keyboard_screen");
    }

    private void onApplyWallpaperClick(View view) {
        LocalNotificationsHelper.showForgotApplyWallpaperNotification(this, "action_open_set_wallpaper_screen");
    }
}
