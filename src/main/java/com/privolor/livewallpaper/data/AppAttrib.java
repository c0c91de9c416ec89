package com.privolor.livewallpaper.data;

import com.privolor.livewallpaper.WebReadPack.ReadTopNewJson;

import java.util.List;

/**
 * Live wallpaper entry of the catalog and the config; fields match JSON keys of the same name and
 * stay at their defaults when a key is absent.
 */
public class AppAttrib {

    /**
     * Stands for "no wallpaper"; it has no shortname, so isEmpty() is true.
     */
    public static final AppAttrib EMPTY = new AppAttrib();

    public String id;
    public String uuid;
    public String shortname;
    public String packageName;
    public String title;
    public String categ;
    public String icon;
    public String cover;
    public String preview;
    public String preview_img;
    public String preview_por;
    public String preview_video;
    public String video_url;
    public String resource;
    public List<String> screens;
    public float rating;
    public float popularity;
    public int price;
    public int isPremium;
    public boolean shared_ct;

    public String paired_livewallpaper;
    public String paired_keyboard;
    public String paired_keyboard_preview;
    public String paired_keyboard_preview_video;
    public String paired_keyboard_video;

    /**
     * The list the entry was read into; null for entries that came from Gson.
     */
    public ReadTopNewJson.Source source;

    public boolean isEmpty() {
        return shortname == null || shortname.isEmpty();
    }
}
