package com.privolor.livewallpaper.reward;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.privolor.keyboard.theme.supercolor.Main;
import com.privolor.keyboard.theme.supercolor.R;

/**
 * Popup, shown as an activity, that tells the user a reward is ready. Yes opens the app with
 * extra_reward_action, which Main turns into the rewards screen; close just finishes.
 */
public class RewardPopupConfirmationDialog extends Activity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.dialog_reward_ask_open_now);

        findViewById(R.id.btnClose).setOnClickListener(this::onCloseClick);
        findViewById(R.id.btnYes).setOnClickListener(this::onYesClick);
    }

    private void onCloseClick(View view)
    {
        finish();
    }

    private void onYesClick(View view)
    {
        Intent intent = new Intent(this, Main.class);
        intent.putExtra("extra_reward_action", true);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }
}
