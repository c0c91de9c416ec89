/*
 * Shows the app's version under an action bar whose Up arrow acts like Back. The action bar is set
 * up after setContentView, and the version is read from the package manager.
 */
package com.privolor.keyboard.theme.supercolor.about;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.privolor.keyboard.theme.supercolor.R;

/**
 * Shows the app's name and version under an action bar whose Up action behaves like Back.
 */
public class AboutActivity extends AppCompatActivity {

    private void setupActionBar() {
        ActionBar actionBar = getSupportActionBar();
        // With no support action bar, for example under a theme without one, the Up arrow and
        // title are skipped.
        if (actionBar == null) return;
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setTitle(getString(R.string.nav_about));
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up returns to whichever screen opened this one, as Back would; returning true marks the
        // event handled.
        onBackPressed();
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        setupActionBar();

        TextView version = findViewById(R.id.about_version);
        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            // versionName fills the format argument of about_version.
            version.setText(getString(R.string.about_version, packageInfo.versionName));
        } catch (PackageManager.NameNotFoundException e) {
            // If the lookup fails, the version view keeps the text from the layout.
            Log.e("AboutActivity", "getPackageInfo", e);
        }
    }
}
