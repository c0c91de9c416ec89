/*
 * Stores each catalog list as one JSON string under its own key in the private "app_content"
 * preferences file. The public getters and setters only choose the key and element type, and all
 * of them go through read and write, which convert with the one shared Gson. Writes use apply, so
 * a read sees the new value at once while the disk write finishes in the background.
 */
package com.privolor.keyboard.theme.supercolor.helper;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.privolor.keyboard.data.ThemeAttrib;
import com.privolor.livewallpaper.data.AppAttrib;

import java.lang.reflect.Type;
import java.util.List;

/**
 * Keeps the content lists fetched from the catalog (keyboards, more themes, wallpapers, best live
 * wallpapers) as JSON in their own preferences file. A list that was never stored reads as null;
 * each read returns a new list, so callers may change it.
 */
public class AppContentHelper {

    /**
     * The anonymous TypeToken subclass keeps the generic element type, so Gson builds ThemeAttrib
     * objects rather than plain maps; keyboards and more themes share this type.
     */
    private static final Type THEMES_TYPE = new TypeToken<List<ThemeAttrib>>() {
    }.getType();

    private static final Type APPS_TYPE = new TypeToken<List<AppAttrib>>() {
    }.getType();

    private static AppContentHelper instance;

    private final Gson gson = new Gson();

    private AppContentHelper() {
    }

    /**
     * Synchronized so that two threads asking at the same moment cannot each create an instance.
     */
    public static synchronized AppContentHelper get() {
        if (instance == null) {
            instance = new AppContentHelper();
        }
        return instance;
    }

    public List<ThemeAttrib> getKeyboards(Context context) {
        return read(context, "keyboards", THEMES_TYPE);
    }

    public void setKeyboards(Context context, List<ThemeAttrib> keyboards) {
        write(context, "keyboards", keyboards);
    }

    public List<ThemeAttrib> getMoreThemes(Context context) {
        return read(context, "more_themes", THEMES_TYPE);
    }

    public void setMoreThemes(Context context, List<ThemeAttrib> moreThemes) {
        write(context, "more_themes", moreThemes);
    }

    public List<AppAttrib> getWallpapers(Context context) {
        return read(context, "wallpapers", APPS_TYPE);
    }

    public void setWallpapers(Context context, List<AppAttrib> wallpapers) {
        write(context, "wallpapers", wallpapers);
    }

    public List<AppAttrib> getBestLiveWallpapers(Context context) {
        return read(context, "best_live_wallpapers", APPS_TYPE);
    }

    public void setBestLiveWallpapers(Context context, List<AppAttrib> bestLiveWallpapers) {
        write(context, "best_live_wallpapers", bestLiveWallpapers);
    }

    /**
     * A missing key gives null here; stored text is parsed with the given type, and a list written
     * as null was stored as "null", which also reads back as null.
     */
    private <T> List<T> read(Context context, String key, Type type) {
        String json = getPreferences(context).getString(key, null);
        if (json == null) {
            return null;
        }
        return gson.fromJson(json, type);
    }

    private void write(Context context, String key, List<?> list) {
        getPreferences(context).edit().putString(key, gson.toJson(list)).apply();
    }

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences("app_content", Context.MODE_PRIVATE);
    }
}
