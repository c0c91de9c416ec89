/*
 * Hosts the keyboard-setup screen. It configures the action bar and, on first creation only, adds
 * one content fragment chosen by a split flag. When the launching intent asks for it, it also
 * shows an interstitial ad. A recreated instance keeps the fragment that the fragment manager
 * restores.
 */
package com.privolor.keyboard.theme.supercolor.customization;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.privolor.keyboard.theme.supercolor.R;
import com.privolor.keyboard.theme.supercolor.ads.AdmobInterstitialLoader;
import com.privolor.keyboard.theme.supercolor.ads.MainAdsLoader;
import com.privolor.keyboard.theme.supercolor.ads.SplitNativeFullscreenStartAndFill;

public class CustomizationActivity extends AppCompatActivity {

  @Override
  protected void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_simple);

    setupActionBar();

    // Replacing again after recreation would discard the fragment that the fragment manager
    // already restored.
    if (savedInstanceState == null) {
      getSupportFragmentManager().beginTransaction()
            .replace(R.id.activity_simple_content, createContentFragment())
            .commit();
    }

    // Runs on first creation only; a recreated activity keeps the intent but its ad was shown.
    if (savedInstanceState == null && shouldShowInterstitial()) {
      MainAdsLoader adsLoader = MainAdsLoader.getInstance(this.getApplicationContext());
      AdmobInterstitialLoader admobAdsLoader = adsLoader.getInterstitialLoader();
      // Shows the AdMob interstitial when it has finished loading; otherwise the fallback
      // interstitial is shown instead.
      if (admobAdsLoader.isLoaded()) {
        admobAdsLoader.show(this);
      } else {
        MainAdsLoader.getInstance(this.getApplicationContext())
              .getFallbackInterstitial()
              .show();
      }
    }

  }

  private Fragment createContentFragment() {
    SplitNativeFullscreenStartAndFill split = SplitNativeFullscreenStartAndFill.get();
    // Both branches hide the action bar; the flag only chooses between FragmentCustomization and
    // KeyboardsCarouselFragment.
    if (split.enabled) {
      ActionBar ab = getSupportActionBar();
      if (ab != null) {
        ab.hide();
      }
      return new FragmentCustomization();
    } else {
      ActionBar ab = getSupportActionBar();
      if (ab != null) {
        ab.hide();
      }
      return new KeyboardsCarouselFragment();
    }
  }

  // returns true if the intent has extra with key "extra_show_interstitial" and the value is true;
  // otherwise returns false
  private boolean shouldShowInterstitial(){
    Intent intent = getIntent();
    if(intent == null){
      return false;
    }
    return intent.getBooleanExtra("extra_show_interstitial", false);
  }

  @Override
  public boolean onSupportNavigateUp() {
    // Up navigation behaves like back; returning true marks the event as handled.
    super.onBackPressed();
    return true;
  }

  private void setupActionBar() {
    ActionBar ab = getSupportActionBar();
    if (ab == null) {
      return;
    }
    ab.setDisplayHomeAsUpEnabled(true);
    ab.setDisplayShowHomeEnabled(true);
    ab.setTitle(getString(R.string.set_keyboard));
  }
}
