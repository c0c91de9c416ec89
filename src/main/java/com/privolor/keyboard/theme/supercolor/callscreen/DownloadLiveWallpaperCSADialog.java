/*
 * Shows a dialog that plays a preview video and sends the user to the store for the live wallpaper
 * app. newInstance stores the movie and image URLs as arguments, and onViewCreated hands them to
 * an ExoPlayerFragment placed in the video frame. Both the badge and the call-to-action button
 * lead to openStorePage, which logs an analytics event and opens the store link only when that app
 * is missing. The analytics instance is set in onCreate, before any click can reach it.
 */
package com.privolor.keyboard.theme.supercolor.callscreen;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import androidx.fragment.app.DialogFragment;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.privolor.keyboard.theme.supercolor.R;
import com.privolor.keyboard.theme.supercolor.helper.ThemeUtils;
import com.privolor.keyboard.theme.utils.Constants;
import com.privolor.keyboard.theme.supercolor.Main;

public class DownloadLiveWallpaperCSADialog extends DialogFragment {

    private final View.OnClickListener clickListener = v -> handleClick(v);
    private FirebaseAnalytics analytics;


    private void handleClick(View v) {
        openStorePage();
    }

    public DownloadLiveWallpaperCSADialog() {
    }

    /**
     * Create through this factory: onViewCreated reads both URLs back from the arguments, which
     * also survive the fragment being recreated by the system.
     */
    public static DownloadLiveWallpaperCSADialog newInstance(String movieUrl, String imageUrl) {
        Bundle args = new Bundle();
        args.putString("arg_movie_url", movieUrl);
        args.putString("arg_image_url", imageUrl);

        DownloadLiveWallpaperCSADialog fragment = new DownloadLiveWallpaperCSADialog();
        fragment.setArguments(args);
        return fragment;
    }


    private void openStorePage() {
        Context context = getContext();
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        Bundle params = new Bundle();
        params.putString("action", "click_get_it");
        // The label is whatever string is stored under install_lw_location, or "none" if nothing
        // was stored.
        params.putString("label", sharedPref.getString("install_lw_location", "none"));
        analytics.logEvent("install_wave_lw_dialog", params);

        // Only navigate to the store when the live wallpapers app is not installed yet
        if (!Main.isPackageInstalled(context, Constants.LIVE_WALLPAPER_PACKAGE)) {
            String source = ThemeUtils.getKeyboardPackageName();
            // The referrer value is itself URL-encoded (%3D for =, %26 for &), so its utm_source
            // and utm_medium pairs stay inside the single referrer parameter of the store URL.
            Uri uri = Uri.parse(ThemeUtils.getPremiumAppUrl(context) +
                    "&referrer=utm_source%3D" + source + "%26utm_medium%3Dkbt_callscreen");
            Main.openUrl(context, uri.toString());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        analytics = FirebaseAnalytics.getInstance(getContext());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {

        // Only a shown dialog has a window to style; when the fragment is embedded in a layout
        // getDialog() is null, so this is skipped.
        if (getShowsDialog()) {
            // disable title
            getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
            // set background transparent
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        View v = inflater.inflate(R.layout.dialog_download_csa, parent, false);

        v.findViewById(R.id.dialog_download_lw_google_play_badge).setOnClickListener(clickListener);
        v.findViewById(R.id.dialog_download_lw_cta).setOnClickListener(clickListener);

        return v;
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Bundle args = getArguments();
        ExoPlayerFragment exoPlayerFragment = ExoPlayerFragment.newInstance(args.getString("arg_movie_url"), args.getString("arg_image_url"));

        // The player is a child fragment, so it lives and dies with this dialog; replace keeps a
        // single player in the frame if the view is created again.
        getChildFragmentManager().beginTransaction().replace(R.id.dialog_download_csa_video_frame,
                exoPlayerFragment,
                "ExoPlayerFragment").commit();
    }

}
