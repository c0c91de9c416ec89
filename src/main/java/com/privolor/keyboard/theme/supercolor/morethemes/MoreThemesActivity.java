/*
 * Hosts FragmentMoreThemes, passing on the caller's carousel-content flag as a fragment argument,
 * and can show an interstitial on entry. Back presses are not acted on directly: onBackPressed
 * forwards them to BackInterstitialViewModel, and any later value of its back action makes the
 * activity run the default back behaviour.
 */
package com.privolor.keyboard.theme.supercolor.morethemes;

import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;

import com.privolor.keyboard.theme.supercolor.MainViewModel;
import com.privolor.keyboard.theme.supercolor.R;
import com.privolor.keyboard.theme.supercolor.ads.AdmobInterstitialLoader;
import com.privolor.keyboard.theme.supercolor.ads.BackInterstitialViewModel;
import com.privolor.keyboard.theme.supercolor.ads.MainAdsLoader;

public class MoreThemesActivity extends AppCompatActivity {

    private BackInterstitialViewModel backViewModel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_simple);
        // After recreation the fragment manager restores the fragment together with its arguments,
        // so it is added only on first creation.
        if (savedInstanceState == null) {
            androidx.fragment.app.FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();

            Fragment fragmentContent = createContentFragment();
            ft.replace(R.id.activity_simple_content, fragmentContent)
                    .commit();
        }

        backViewModel = ViewModelProviders.of(this).get(BackInterstitialViewModel.class);
        // Every change of the back action, whatever its value and even null, calls
        // super.onBackPressed directly; calling the override below instead would hand the press
        // back to the view model.
        backViewModel.getBackAction().observe(this, new Observer<MainViewModel.UserAction>() {
            @Override
            public void onChanged(@Nullable MainViewModel.UserAction userAction) {
                MoreThemesActivity.super.onBackPressed();
            }
        });
        // When the caller asked for an interstitial, it is shown at once if already loaded;
        // otherwise the fallback loader is told it was unavailable. A recreation does neither again.
        if(savedInstanceState == null && hasInterstitialExtra()) {
            AdmobInterstitialLoader interstitialAd = MainAdsLoader.getInstance(getApplicationContext()).getInterstitialLoader();
            if(interstitialAd.isLoaded()) {
                interstitialAd.show(this);
            } else {
                MainAdsLoader.getInstance(getApplicationContext()).getFallbackInterstitial().show();
            }
        }
    }

    /**
     * A missing intent counts as no interstitial request.
     */
    private boolean hasInterstitialExtra() {
        Intent i = getIntent();
        if (i == null) {
            return false;
        }
        return i.getBooleanExtra("extra_show_interstitial", false);
    }

    /**
     * Only the view model's back action, observed in onCreate, actually leaves the screen.
     */
    @Override
    public void onBackPressed() {
        backViewModel.onBackPressed();
    }

    /**
     * Arguments are set only for a true extra; otherwise the fragment has none and loads the
     * more-themes list.
     */
    private Fragment createContentFragment() {
        Fragment fragment = new FragmentMoreThemes();
        Intent intent = getIntent();
        if (intent != null && intent.getBooleanExtra("extra_use_kb_Carousel_content", false)) {
            Bundle args = new Bundle();
            args.putBoolean("extra_use_kb_Carousel_content", true);
            fragment.setArguments(args);
        }
        return fragment;
    }
}
