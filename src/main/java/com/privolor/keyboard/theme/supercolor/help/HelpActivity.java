/*
 * Hosts the help page: onCreate inflates a layout holding a toolbar and a content container, and
 * turns the toolbar into the action bar with an up arrow and the help title. On first creation it
 * places a HelpFragment in the container. Pressing up calls onBackPressed, so it acts like the
 * back button.
 */
package com.privolor.keyboard.theme.supercolor.help;

import android.os.Bundle;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.privolor.keyboard.theme.supercolor.R;

public class HelpActivity extends AppCompatActivity {

    private ActionBar actionBar;

    private void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.activity_simple_toolbar);
        setSupportActionBar(toolbar);
        actionBar = getSupportActionBar();
        if (actionBar == null) return;
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setTitle(getString(R.string.nav_help));
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_simple_toolbar);
        setupToolbar();
        // After a configuration change the fragment manager restores the existing fragment, so
        // adding one again here would stack a second copy.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.activity_simple_content, new HelpFragment(), "HelpFragment")
                    .commit();
        }
    }
}
