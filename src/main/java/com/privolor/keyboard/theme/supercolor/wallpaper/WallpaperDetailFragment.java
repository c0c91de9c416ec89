package com.privolor.keyboard.theme.supercolor.wallpaper;

import android.os.Bundle;

import com.privolor.livewallpaper.data.AppAttrib;

/**
 * The detail of a wallpaper picked from a list: WallpaperDetailFragmentV2 given the wallpaper's
 * short name, video file and portrait preview instead of the paired wallpaper of the config.
 */
public class WallpaperDetailFragment extends WallpaperDetailFragmentV2 {

    public static WallpaperDetailFragment newInstance(AppAttrib wallpaper) {
        Bundle args = new Bundle();
        args.putString("arg_wallpaper_shortname", wallpaper.shortname);
        args.putString("arg_wallpaper_video_url", wallpaper.video_url);
        args.putString("arg_wallpaper_preview_por", wallpaper.preview_por);
        WallpaperDetailFragment fragment = new WallpaperDetailFragment();
        fragment.setArguments(args);
        return fragment;
    }
}
