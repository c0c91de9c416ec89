/*
 * Serves as a menu of test panels. onCreate inflates the layout and gives each of six buttons a
 * click handler. Five of the handlers start another panel activity with an explicit intent. The
 * sixth opens the Google Mobile Ads ad inspector over this activity.
 */
package com.privolor.keyboard.theme.supercolor.test;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.google.android.gms.ads.AdInspectorError;
import com.google.android.gms.ads.MobileAds;
import com.privolor.keyboard.theme.supercolor.R;

public class MainControlPanel extends Activity {

    private void openSplitPanel(View v) {
        startActivity(new Intent(this, ControlPanelSplit.class));
    }

    private void openNotificationsPanel(View v) {
        startActivity(new Intent(this, ControlPanelNotifications.class));
    }

    private void openWallpaperPanel(View v) {
        startActivity(new Intent(this, ControlPanelWallpaper.class));
    }

    private void openRewardPanel(View v) {
        startActivity(new Intent(this, ControlPanelReward.class));
    }

    private void openCallScreenPanel(View v) {
        startActivity(new Intent(this, ControlPanelCallScreen.class));
    }

    private void openAdInspector(View v) {
        // The completion callback ignores its error argument, so a failure to open the inspector
        // shows nothing on this screen.
        MobileAds.openAdInspector(this, (AdInspectorError error) -> {});
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cp_main);

        // setContentView must run first, or findViewById finds none of these views. Each id must
        // also exist in the layout, since a missing one returns null here.
        findViewById(R.id.cp_main_split).setOnClickListener(this::openSplitPanel);
        findViewById(R.id.cp_main_notifications).setOnClickListener(this::openNotificationsPanel);
        findViewById(R.id.cp_main_livewallpaper).setOnClickListener(this::openWallpaperPanel);
        findViewById(R.id.cp_main_reward).setOnClickListener(this::openRewardPanel);
        findViewById(R.id.cp_main_callscreen).setOnClickListener(this::openCallScreenPanel);
        findViewById(R.id.cp_main_ad_inspector).setOnClickListener(this::openAdInspector);
    }
}
