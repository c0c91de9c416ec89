/*
 * Developer screen with two buttons that each open a call-screen activity by explicit intent: one
 * the animation promo dialog, the other the call-end dialog.
 */
package com.privolor.keyboard.theme.supercolor.test;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.privolor.keyboard.theme.supercolor.R;
import com.privolor.keyboard.theme.supercolor.callscreen.CallAnimationPromoDialog;
import com.privolor.keyboard.theme.supercolor.callscreen.CallEndDialog;

public class ControlPanelCallScreen extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_cp_callscreen);

        // Both ids must exist in activity_cp_callscreen; otherwise findViewById returns null and
        // setting the listener throws.
        findViewById(R.id.cp_callscreen_activate_dialog).setOnClickListener(this::onActivateDialogClick);
        findViewById(R.id.cp_callscreen_call_end_dialog).setOnClickListener(this::onCallEndDialogClick);
    }

    private void onActivateDialogClick(View view) {
        // Each click starts a new activity instance and passes no extras.
        Intent intent = new Intent(ControlPanelCallScreen.this, CallAnimationPromoDialog.class);
        startActivity(intent);
    }

    private void onCallEndDialogClick(View view) {
        Intent intent = new Intent(ControlPanelCallScreen.this, CallEndDialog.class);
        startActivity(intent);
    }
}
