/*
 * Shows a dialog that promotes a separate live wallpaper app. A child ExoPlayerFragment plays the
 * preview movie passed in the arguments, and two views share one click listener. A click logs an
 * analytics event labelled with a location read from default shared preferences. It then opens the
 * store listing unless the package is already installed. The analytics instance is made in
 * onCreate, before any view exists, so it is ready for the first click.
 */
package com.privolor.keyboard.theme.supercolor.wallpaper;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import androidx.fragment.app.DialogFragment;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.privolor.keyboard.theme.supercolor.R;
import com.privolor.keyboard.theme.supercolor.callscreen.ExoPlayerFragment;
import com.privolor.keyboard.theme.supercolor.settings.AppSettings;
import com.privolor.keyboard.theme.utils.Constants;
import com.privolor.keyboard.theme.supercolor.Main;
import com.privolor.keyboard.theme.utils.Utility;

public class DownloadLiveWallpaperDialog extends DialogFragment {

    private FirebaseAnalytics analytics;

    /**
     * Both values go into the arguments so they survive fragment re-creation; onViewCreated reads
     * the movie URI back.
     */
    public static DownloadLiveWallpaperDialog newInstance(boolean hasVideoPreview, String movieUri) {
        Bundle args = new Bundle();
        args.putBoolean(DownloadLiveWallpaperDialog.ARG_HAS_VIDEO_PREVIEW, hasVideoPreview);
        args.putString(DownloadLiveWallpaperDialog.ARG_MOVIE_URI, movieUri);
        DownloadLiveWallpaperDialog fragment = new DownloadLiveWallpaperDialog();
        fragment.setArguments(args);
        return fragment;
    }

    private void openInstallLink() {
        Context context = getContext();
        SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(context);
        Bundle eventParams = new Bundle();
        eventParams.putString("action", "click_get_it");
        // The label falls back to "none" when no location was saved under "install_lw_location".
        String location = SP.getString("install_lw_location", "none");
        eventParams.putString("label", location);
        analytics.logEvent("install_wave_lw_dialog", eventParams);
        // With the package already installed, the click only logs the event and opens nothing.
        if (!Main.isPackageInstalled(context, Constants.LIVE_WALLPAPER_PACKAGE))
            Main.openUrl(context, Utility.buildStoreLink(Constants.LIVE_WALLPAPER_PACKAGE, null));
    }

    private final View.OnClickListener clickListener = this::onDownloadClicked;

    private void onDownloadClicked(View view) {
        openInstallLink();
    }

    /**
     * Android re-creates fragments through this public no-argument constructor, so values must
     * travel in the arguments Bundle.
     */
    public DownloadLiveWallpaperDialog() {}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Context context = getContext();
        analytics = FirebaseAnalytics.getInstance(context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A dialog window exists only when shown as a dialog. Removing its title and setting a
        // transparent background leaves only the layout's own shape visible.
        if (getShowsDialog()) {
            getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        View root = inflater.inflate(R.layout.dialog_download_lw, container, false);

        root.findViewById(R.id.dialog_download_lw_google_play_badge)
                .setOnClickListener(clickListener);
        root.findViewById(R.id.dialog_download_lw_cta)
                .setOnClickListener(clickListener);

        return root;
    }

    public static final String ARG_HAS_VIDEO_PREVIEW = "arg_has_video_preview";
    public static final String ARG_MOVIE_URI = "arg_movie_uri";

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Arguments must have been set, as newInstance does. The second parameter is the base URL
        // with "images/defaultlivewallpaper.jpg" appended.
        ExoPlayerFragment playerFragment = ExoPlayerFragment.newInstance(
                getArguments().getString(ARG_MOVIE_URI),
                AppSettings.getBaseUrl(getContext()) + "images/defaultlivewallpaper.jpg");
        getChildFragmentManager().beginTransaction()
                .replace(R.id.dialog_download_lw_video_frame, playerFragment, "ExoPlayerFragment")
                .commit();
    }

}
