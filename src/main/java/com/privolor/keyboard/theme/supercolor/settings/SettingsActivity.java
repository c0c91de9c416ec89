/*
 * Hosts the settings screens in one activity: a toolbar with an up arrow above a content container
 * that starts out holding SettingsFragment. Other screens are pushed over it through
 * replaceFragment, which records each change on the back stack. Back and up both go through
 * onBackPressed, which unwinds pushed screens before the activity finishes. A listener registered
 * in onCreate calls updateTitleForFragment each time the back stack changes, so the toolbar title
 * follows the fragment now in the container.
 */
package com.privolor.keyboard.theme.supercolor.settings;

import android.content.Context;
import android.os.Bundle;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.google.android.play.core.splitcompat.SplitCompat;
import com.privolor.keyboard.theme.supercolor.R;
import com.privolor.keyboard.theme.supercolor.my_data.MyDataFragment;

public class SettingsActivity extends AppCompatActivity {
    /**
     * Assigned in setupToolbar and read again by updateTitleForFragment each time the back stack
     * changes.
     */
    private ActionBar actionBar;

    private Fragment createSettingsFragment() {
        return new SettingsFragment();
    }

    private void updateTitleForFragment() {
        // Any fragment type other than the two checked below leaves the current title unchanged.
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.activity_simple_content);
        if (fragment instanceof SettingsFragment) {
            actionBar.setTitle(getString(R.string.nav_settings));
        } else if (fragment instanceof MyDataFragment) {
            actionBar.setTitle(getString(R.string.my_data));
        }
    }

    private void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.activity_simple_toolbar);
        setSupportActionBar(toolbar);
        actionBar = getSupportActionBar();
        // Without an action bar the rest of the toolbar setup is skipped.
        if (actionBar == null) return;
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setTitle(getString(R.string.nav_settings));
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(newBase);
        SplitCompat.installActivity(this);
    }

    @Override
    public boolean onSupportNavigateUp() {
        // The up arrow takes the same path as the back key, so from a pushed screen it returns to
        // settings instead of closing the activity.
        onBackPressed();
        return true;
    }

    @Override
    public void onBackPressed() {
        // With no back stack entries only the first SettingsFragment is showing, so the activity
        // finishes.
        if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
            finish();
        } else getSupportFragmentManager().popBackStack();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_simple_toolbar);
        setupToolbar();

        // This runs only on a fresh start, because after recreation the fragment manager restores
        // the fragment that was already in the container.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.activity_simple_content, createSettingsFragment(), "SettingsFragment")
                    .commit();
        }
        // Keep the toolbar title in sync with the visible fragment
        getSupportFragmentManager().addOnBackStackChangedListener(this::updateTitleForFragment);
    }

    /**
     * Each call adds one back stack entry, so one back press returns to whatever the container
     * held before.
     */
    public void replaceFragment(Fragment fragment, String tag) {
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.activity_simple_content, fragment, tag)
                .addToBackStack(null)
                .commit();
    }
}
