package com.privolor.keyboard.theme.supercolor.wallpaper.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.privolor.keyboard.theme.supercolor.Main;
import com.privolor.keyboard.theme.supercolor.R;

/**
 * Shown for a premium wallpaper of the carousel: premium wallpapers come with the live wallpapers
 * app, which the button opens (or its store page when it is not installed).
 */
public class PremiumWallpaperDialog extends DialogFragment {

    public PremiumWallpaperDialog() {
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_premium_wallpaper, container, false);
        view.findViewById(R.id.premium_wallpaper_get).setOnClickListener(v -> onGetClicked());
        view.findViewById(R.id.premium_wallpaper_close).setOnClickListener(v -> dismiss());
        return view;
    }

    private void onGetClicked() {
        Bundle params = new Bundle();
        params.putString("label", "premium_wallpaper_get");
        FirebaseAnalytics.getInstance(requireContext()).logEvent("buttonClick", params);
        Main.openBestLiveWallpaper(requireContext());
        dismiss();
    }
}
