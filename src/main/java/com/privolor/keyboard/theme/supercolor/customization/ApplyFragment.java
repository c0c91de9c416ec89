/*
 * Shows the keyboard preview video in a child player fragment, with an apply button and one native
 * ad below it. The ad appears only after three things have each happened: the activity-scoped view
 * model's ad stream yields a non-error result, the player reports a first frame or a preview
 * image, and a palette has been built from a fetched preview bitmap. That palette then colors the
 * ad's call-to-action button. The ad subscription starts in onResume and is disposed at ON_PAUSE.
 * It is skipped when an ad is already shown or when the ad-click limit is reached.
 */
package com.privolor.keyboard.theme.supercolor.customization;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.PaintDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;
import androidx.palette.graphics.Palette;

import com.google.android.gms.ads.nativead.NativeAd;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.squareup.picasso.Picasso;
import com.uber.autodispose.AutoDispose;
import com.uber.autodispose.android.lifecycle.AndroidLifecycleScopeProvider;
import com.privolor.keyboard.theme.supercolor.Main;
import com.privolor.keyboard.theme.supercolor.R;
import com.privolor.keyboard.theme.supercolor.ads.AdmobNativePresenter;
import com.privolor.keyboard.theme.supercolor.ads.NativeAdResult;
import com.privolor.keyboard.theme.supercolor.ads.NativeAdResultAdmobUnified;
import com.privolor.keyboard.theme.supercolor.callscreen.ExoPlayerFragment;
import com.privolor.keyboard.theme.supercolor.helper.ThemeUtils;
import com.privolor.keyboard.theme.supercolor.helper.image.PreviewFetcherSingle;
import com.privolor.keyboard.theme.supercolor.helper.image.PreviewPalette;
import com.privolor.keyboard.theme.supercolor.settings.ThemeSettings;
import com.privolor.keyboard.theme.utils.ResolutionUtils;
import com.privolor.keyboard.theme.utils.Utility;

import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.SingleSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;

public class ApplyFragment extends Fragment {

  /**
   * Set in onViewCreated and read by frameReadyStream; onResume runs after onViewCreated, so the
   * stream exists before subscribeAd uses it.
   */
  private Observable<ExoPlayerFragment.State> videoStateStream;
  /**
   * Holds the single ad view; its child count tells subscribeAd whether an ad is already
   * displayed.
   */
  private ViewGroup nativeAdContainer;
  private TextView downloadButton;
  private FirebaseAnalytics analytics;
  private CompositeDisposable disposables;
  private CustomizationViewModel viewModel;
  /**
   * Kept in a field so the same instance can be passed to both observe and removeObserver.
   */
  private final Observer<NativeAdResult> adResultObserver = this::onAdResult;

  // Preview palette for CTA button color
  private Palette previewPalette;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setHasOptionsMenu(true);
    analytics = FirebaseAnalytics.getInstance(getActivity());
    // Scoped to the activity, so the ad stream and LiveData are shared with other fragments of the
    // same activity.
    viewModel = ViewModelProviders.of(getActivity()).get(CustomizationViewModel.class);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    return inflater.inflate(R.layout.fragment_apply, container, false);
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    // Assumes the host is an AppCompatActivity; the cast fails with any other activity type.
    AppCompatActivity activity = (AppCompatActivity) getActivity();
    ActionBar actionBar = activity.getSupportActionBar();
    if (actionBar != null) {
      actionBar.setDisplayHomeAsUpEnabled(true);
      actionBar.setTitle(getString(R.string.set_keyboard));
    }
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    nativeAdContainer = view.findViewById(R.id.fragment_apply_native_small);
    // Hidden and taking no space until showNativeAd makes it visible.
    nativeAdContainer.setVisibility(View.GONE);
    downloadButton = view.findViewById(R.id.fragment_apply_download);
    downloadButton.setOnClickListener(downloadClickListener);

    ExoPlayerFragment playerFragment = ExoPlayerFragment.newInstance(getThemePreviewUrl(), getPreviewImageKey());
    // Kept so frameReadyStream can gate the ad on the player's state events.
    videoStateStream = playerFragment.observeState();
    getChildFragmentManager().beginTransaction()
          .replace(R.id.fragment_apply_video, playerFragment, "ExoPlayerFragment").commit();
    // Tied to the view lifecycle, so the observer is dropped when the view is destroyed;
    // onAdResult removes it after the first value.
    viewModel.getNativeAdLiveData().observe(getViewLifecycleOwner(), adResultObserver);
    // Log Firebase Analytics event
    Bundle bundle = new Bundle();
    bundle.putString("Screen", "Customization");
    analytics.logEvent("Show_Screen", bundle);
  }

  @Override
  public void onResume() {
    super.onResume();
    // When the limit is reached, any shown ad is removed and the container becomes INVISIBLE,
    // which keeps its space, and no ad is requested.
    if (ThemeSettings.isAdClicksOverLimit(this.getContext())) {
      if (nativeAdContainer != null) {
        nativeAdContainer.removeAllViews();
        nativeAdContainer.setVisibility(View.INVISIBLE);
      }
      return;
    }
    // Called on every resume because the previous subscription was disposed at ON_PAUSE.
    subscribeAd();
  }

  @Override
  public void onPause() {
    super.onPause();
    if (disposables != null) {
      disposables.dispose();
    }
  }

  /**
   * Returns false before onViewCreated has set the container.
   */
  private boolean hasNativeAdViews() {
    if (nativeAdContainer == null) {
      return false;
    } else {
      return nativeAdContainer.getChildCount() > 0;
    }
  }

  private void onAdResult(NativeAdResult result) {
    // Stop observing after the first result
    viewModel.getNativeAdLiveData().removeObserver(adResultObserver);
  }

  /**
   * Gives the ad's call-to-action view a rounded solid background. Returns without change when the
   * view is missing, or when the context is missing, as it is after the fragment detaches.
   */
  private void applyCtaBackground(final View ctaButton) {
    if (ctaButton == null) {
      return;
    }

    Context context = getContext();
    if (context == null) {
      return;
    }

    // Determine CTA button color from preview palette
    int ctaButtonColor;
    // Tries the dominant swatch, then vibrant, then muted; with no palette or no swatch, the color
    // resource is used.
    Palette.Swatch swatch = null;
    if (previewPalette != null) {
      swatch = previewPalette.getDominantSwatch();
      if (swatch == null) {
        swatch = previewPalette.getVibrantSwatch();
      }
      if (swatch == null) {
        swatch = previewPalette.getMutedSwatch();
      }
    }

    if (swatch != null) {
      ctaButtonColor = swatch.getRgb();
    } else {
      ctaButtonColor = ContextCompat.getColor(context, R.color.detail_native_cta);
    }

    // A 30dp radius converted to pixels for the current screen.
    float cornerRadius = ResolutionUtils.dpToPx(context, 30f);

    StateListDrawable stateDrawable = new StateListDrawable();

    PaintDrawable normalDrawable = new PaintDrawable(ctaButtonColor);
    normalDrawable.setCornerRadius(cornerRadius);
    // An empty state set matches every state, so the same rounded fill shows whether the button is
    // pressed or not.
    stateDrawable.addState(new int[]{}, normalDrawable);

    ctaButton.setBackground(stateDrawable);
  }

  private static boolean isAdLoaded(NativeAdResult result) {
    // Error results are dropped, so the zip waits for the first real ad.
    return !result.isError();
  }
  private static boolean isFrameReady(ExoPlayerFragment.State videoState) {
    // Either a rendered first video frame or a shown preview image counts as the preview being
    // visible.
    return ExoPlayerFragment.State.RENDERED_FIRST_FRAME.equals(videoState)
          || ExoPlayerFragment.State.PREVIEW_IMAGE.equals(videoState);
  }

  private Observable<NativeAdResult> firstLoadedAd() {
    // Emits at most one item, the first non-error ad, and then completes; if the stream ends with
    // only errors, nothing is emitted.
    return viewModel.getNativeAdStream()
          .filter(ApplyFragment::isAdLoaded)
          .firstElement()
          .toObservable();
  }

  private Observable<ExoPlayerFragment.State> frameReadyStream() {
    // May emit many times, but zip uses only the first matching state.
    return videoStateStream.filter(ApplyFragment::isFrameReady);
  }

  /**
   * Acts as the zip combiner. Storing the palette here sets previewPalette before displayNative
   * and applyCtaBackground read it, because onNext runs after the combiner returns.
   */
  private NativeAdResult combineAdAndPreview(NativeAdResult adResult, ExoPlayerFragment.State videoState, Palette preview) {
    // Store the palette for use when displaying the ad
    previewPalette = preview;
    return adResult;
  }

  private void displayNative(NativeAdResult result) {
    Log.d("ApplyFragment", "displayNative");
    // Error results, and results that are not AdMob unified ads, are not displayed.
    if (result.isError()) {
      Log.d("ApplyFragment", "displayNative - error. Skipping.");
      return;
    }
    if (result.isAdmobUnified()) {
      showNativeAd(((NativeAdResultAdmobUnified) result).nativeAd);
    }
  }

  private static void logDisplayError(Throwable e) {
    Log.e("ApplyFragment", "displayAdAfterFirstVideoFrame", e);
  }

  /**
   * Zip emits once each source has produced an item, pairing the first items. firstLoadedAd and
   * the palette Single each yield at most one item, so at most one ad is displayed per
   * subscription. AutoDispose cuts the chain at ON_PAUSE, so an ad ready only after pausing is not
   * shown; errors go to logDisplayError.
   */
  private void subscribeAd() {
    // Skips when an ad is already displayed, so resuming does not replace it.
    if (hasNativeAdViews()) {
      return;
    }
    // Display the native ad once it is loaded, the first video frame is shown and the preview palette is ready
    Observable.zip(
          firstLoadedAd(),
          frameReadyStream(),
          loadPreviewPalette().toObservable(),
          this::combineAdAndPreview)
          .as(AutoDispose.autoDisposable(
                AndroidLifecycleScopeProvider.from(this, Lifecycle.Event.ON_PAUSE)
                )
          )
          .subscribe(
                this::displayNative,
                ApplyFragment::logDisplayError
          );
  }

  private void showNativeAd(NativeAd nativeAd) {
    AdmobNativePresenter admobNativePresenter = new AdmobNativePresenter(this.getContext());
    View adView = admobNativePresenter.createView(nativeAd, R.layout.admob_native_packed);
    // Clears any earlier view so the container holds exactly one ad view, which hasNativeAdViews
    // relies on.
    nativeAdContainer.removeAllViews();
    nativeAdContainer.addView(adView);
    nativeAdContainer.setVisibility(View.VISIBLE);

    // Tint the call-to-action button with the preview color
    View ctaButton = adView.findViewById(R.id.call_to_action);
    // findViewById gives null when the layout lacks this id, and applyCtaBackground then does
    // nothing.
    applyCtaBackground(ctaButton);
  }

  private static SingleSource<Palette> buildPreviewPalette(Bitmap preview) {
    return PreviewPalette.fromBitmap(preview, Color.parseColor("#42a847"));
  }

  private Single<Palette> loadPreviewPalette() {
    Picasso picasso = Picasso.get();
    // Fetches the preview bitmap through Picasso, with the launcher drawable configured as the
    // fallback image. It then builds the palette from it after switching to the main thread.
    return Single
          .create(
                PreviewFetcherSingle.builder()
                      .picasso(picasso)
                      .fallbackImage(R.drawable.ic_lw_launcher)
                      .build())
          .observeOn(AndroidSchedulers.mainThread())
          .flatMap(ApplyFragment::buildPreviewPalette);
  }

  private final View.OnClickListener downloadClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      Bundle bundle = new Bundle();
      bundle.putString("label", "apply_kb");
      analytics.logEvent("buttonClick", bundle);
      // The analytics event is logged before control passes to Main.applyTheme.
      Main.applyTheme(getActivity());
    }
  };

  private String getPreviewImageKey() {
    return "preview_img";
  }

  private String getThemePreviewUrl() {
    // The keyboard's display name selects the preview video URL.
    String themeName = ThemeUtils.getKeyboardDisplayName();
    return Utility.getPreviewVideoUrl(getContext(), themeName);
  }

}
