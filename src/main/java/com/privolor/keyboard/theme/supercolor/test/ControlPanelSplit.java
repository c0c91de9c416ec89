/*
 * Developer screen for the split override: it shows the stored split name and variant from
 * DevSettings, saves the two text fields back, clears only the variant, and can restart the app
 * through Utils.restartApp. Save and clear each reload the fields 400 ms later, so the text shown
 * is what DevSettings then returns.
 */
package com.privolor.keyboard.theme.supercolor.test;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.play.core.splitcompat.SplitCompat;
import com.privolor.keyboard.theme.supercolor.R;
import com.privolor.keyboard.theme.supercolor.settings.DevSettings;
import com.privolor.keyboard.theme.utils.Utils;

public class ControlPanelSplit extends AppCompatActivity {

    private EditText nameEdit, variantEdit;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        SplitCompat.installActivity(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_cp_split);

        nameEdit = findViewById(R.id.cp_split_name);
        variantEdit = findViewById(R.id.cp_split_variant);

        findViewById(R.id.cp_split_save).setOnClickListener(this::onSaveClick);
        findViewById(R.id.cp_split_clear).setOnClickListener(this::onClearClick);
        findViewById(R.id.cp_split_restart_app).setOnClickListener(this::onRestartClick);

        loadSettings();
    }

    private void onSaveClick(View view) {
        saveSettings();
    }

    private void onClearClick(View view) {
        clearSettings();
    }

    private void onRestartClick(View view) {
        Utils.restartApp(this);
    }

    /**
     * Stores the text exactly as typed, with no trimming: a variant of " v1" would not match "v1"
     * in Split36Onboarding.resolveVariant and would give variant0.
     */
    private void saveSettings() {
        String name = nameEdit.getText().toString();
        String variant = variantEdit.getText().toString();

        DevSettings.setSplitName(this, name);
        DevSettings.setSplitVariant(this, variant);

        // postDelayed on the view runs onSaveDone on the UI thread 400 ms later.
        nameEdit.postDelayed(this::onSaveDone, 400);
    }

    private void clearSettings() {
        // Only the variant is cleared; the name stays. An empty variant turns the override off,
        // because the Split classes require a non-empty variant.
        DevSettings.setSplitVariant(this, "");

        nameEdit.postDelayed(this::onClearDone, 400);
    }

    /**
     * Called from onCreate and after each save or clear; whatever DevSettings returns, including
     * an empty string, replaces the field text.
     */
    private void loadSettings() {
        String name = DevSettings.getSplitName(this);
        String variant = DevSettings.getSplitVariant(this);

        nameEdit.setText(name);
        variantEdit.setText(variant);
    }

    private void onSaveDone() {
        loadSettings();
        Toast.makeText(this, "Saved", Toast.LENGTH_SHORT).show();
    }

    private void onClearDone() {
        loadSettings();
        Toast.makeText(this, "Cleared!", Toast.LENGTH_SHORT).show();
    }
}
