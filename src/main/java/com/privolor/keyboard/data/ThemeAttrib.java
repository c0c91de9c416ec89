/*
 * Describes one theme parsed by Gson from a JSON array, plus display fields such as category,
 * position, rating and popularity; fields without SerializedName map to JSON keys of the same
 * name.
 */
package com.privolor.keyboard.data;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class ThemeAttrib {

    public boolean isAd = false;

    public String categ;

    @SerializedName("cover_image")
    public String coverImage;
    /**
     * The annotation applies to previewImage below, despite the blank line between them.
     */
    @SerializedName("preview_image")

    public String previewImage;

    @SerializedName("preview_video")
    public String previewVideo;
    public String video_url;

    public String rtspUrl;

    public String shortname = "";
    public String title;
    

    public String cover = "";
    public String preview = "";
    public List<String> screens = new ArrayList<>();

    public boolean badgeVisible;

    public boolean isPaired;

    public String categoryTop;
    public int position;
    public String selectedForCategory;
    public float rating;
    public float popularity;

    /**
     * Returns null when parsing throws, and Gson also gives null for an empty string, so callers
     * must handle a null list.
     */
    public static List<ThemeAttrib> getWithGson(String string) {
        Gson gson = new GsonBuilder().create();
        List<ThemeAttrib> attribList = new ArrayList<>();
        try {
            Type listType = new TypeToken<ArrayList<ThemeAttrib>>() {
            }.getType();
            attribList = gson.fromJson(string, listType);
        } catch (Exception e) {
            attribList = null;
            return attribList;
        }
        return attribList;
    }


    /**
     * A short debug form showing shortname, category, categoryTop and selectedForCategory; for
     * example, { neon null catTop null selectedCat null } when only shortname is set.
     */
    @Override
    public String toString() {
        String string = "{ " + shortname;
        string += " " + categ;
        string += " catTop " + categoryTop;
        string += " selectedCat " + selectedForCategory;
        string += " }";
        return string;
    }
}
