/*
 * Hosts the language picker: on first creation it places a LanguageFragment into
 * activity_simple_content under the tag "content_fragment", and the screen closes only when that
 * fragment finishes the activity.
 */
package com.privolor.keyboard.theme.supercolor.language;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.privolor.keyboard.theme.supercolor.R;

public class LanguageActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_simple);
        if (savedInstanceState == null) {
            androidx.fragment.app.FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();

            Fragment fragmentContent = createContentFragment();

            ft.replace(R.id.activity_simple_content, fragmentContent, "content_fragment")
                    .commit();
        }
    }

    private Fragment createContentFragment() {
        return new LanguageFragment();
    }

    /**
     * Super is not called, so back never leaves this screen and the user has to pick a language
     * and press done.
     */
    @Override
    public void onBackPressed() {
        //do nothing
    }
}
