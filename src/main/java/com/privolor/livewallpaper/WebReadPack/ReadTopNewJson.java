/*
 * Turns JSON arrays of theme entries into AppAttrib lists, keeps them in one shared instance and
 * answers lookups and swipe navigation over them. Raw text arrives through callbackFxn or a parsed
 * array through generateList; both run generate to build the entries, add each entry to appMap by
 * shortname, store the list in the field for its Source and post a ThemeDataRefreshEvent. Lookups
 * read appMap first and then the top or new list. Navigation uses each entry's source to pick the
 * list to step through.
 */
package com.privolor.livewallpaper.WebReadPack;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.privolor.keyboard.theme.GlobalEventBus;
import com.privolor.keyboard.theme.utils.FirebaseHelper;
import com.privolor.livewallpaper.data.AppAttrib;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public final class ReadTopNewJson implements Callback {
    private static final String TAG = "ReadTopNewJson";
    private static final String EVENT_INTERNAL_CALLBACK_STRING = "EVENT_INTERNAL_CALLBACK_STRING";
    /**
     * Created on the first GetInstance call and shared by every caller afterwards.
     */
    private static ReadTopNewJson _instance = null;

    public enum Source {
        NEW, TOP, DEEPLINK, INVALID
    }

    public static ReadTopNewJson GetInstance() {
        if (null == _instance) {
            _instance = new ReadTopNewJson();
        }
        return _instance;
    }

    public List<AppAttrib> newTheme;
    public List<AppAttrib> topTheme;
    public List<AppAttrib> deepLinkTheme;
    public HashMap<String, AppAttrib> appMap;

    /**
     * Only the new and top lists count, so this can return true while deepLinkTheme is still null.
     */
    public boolean allSourcesLoaded() {
        return newTheme != null && topTheme != null;
    }

    private boolean containedInList(List<AppAttrib> list, String shortname) {
        if (list == null) return false;
        for (AppAttrib app : list) {
            if (app.shortname.equals(shortname)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Searches newTheme before topTheme, so a shortname present in both lists resolves to
     * newTheme. If neither list holds it, newTheme is still returned, and that may be null.
     */
    public List<AppAttrib> getContainingListForShortName(String shortname) {
        if (containedInList(newTheme, shortname)) {
            return newTheme;
        } else if (containedInList(topTheme, shortname)) {
            return topTheme;
        }
        Log.d(TAG, "getContainingListForShortName default :( ");
        return newTheme;
    }


    /**
     * Each array element must be a JSON object whose read fields hold strings, because every value
     * is cast to String. Any other type throws ClassCastException, which escapes this method
     * unless it happens inside one of the rating or popularity try blocks.
     */
    public static List<AppAttrib> generate(JSONArray json, Source source) {
        List<AppAttrib> ret = new ArrayList<>();
        for (Object entry : json) {
            AppAttrib p = new AppAttrib();
            JSONObject appElement = (JSONObject) entry;
            p.shortname = (String) appElement.get("shortname");
            p.cover = (String) appElement.get("cover");
            p.preview = (String) appElement.get("preview");
            p.title = (String) appElement.get("title");
            JSONArray screens = (JSONArray) appElement.get("screens");
            if (screens != null) {
                Iterator iterator = screens.iterator();
                p.screens = new ArrayList<>(screens.size());
                while (iterator.hasNext()) {
                    p.screens.add((String) iterator.next());
                }
            }
            p.categ = (String) appElement.get("categ");
            // A missing rating makes Float.valueOf throw NullPointerException, and a bad one
            // throws NumberFormatException. Both are logged, and the value falls back to 4.5.
            try {
                p.rating = Float.valueOf((String) appElement.get("rating"));
            } catch (Exception e) {
                FirebaseHelper.logException(e);
                p.rating = 4.5f;
                e.printStackTrace();
            }

            try {
                // Falls back to 1 on the same failures as rating.
                p.popularity = Float.valueOf((String) appElement.get("popularity"));
            } catch (Exception e) {
                FirebaseHelper.logException(e);
                p.popularity = 1f;
                e.printStackTrace();
            }

            p.source = source;

            p.paired_livewallpaper = (String) appElement.get("paired_livewallpaper");
            p.paired_keyboard = (String) appElement.get("paired_keyboard");
            p.paired_keyboard_preview = (String) appElement.get("paired_keyboard_preview");
            p.paired_keyboard_preview_video = (String) appElement.get("paired_keyboard_preview_video");

            p.icon = (String) appElement.get("icon");
            p.paired_keyboard_video = (String) appElement.get("paired_keyboard_video");
            if (appElement.containsKey("video_url")) {
                p.video_url = (String) appElement.get("video_url");
            }

            if (appElement.containsKey("preview_por")) {
                p.preview_por = (String) appElement.get("preview_por");
            }

            if (appElement.containsKey("preview_video")) {
                p.preview_video = (String) appElement.get("preview_video");
            }

            // An unparsable price is ignored, so the field keeps the default set when AppAttrib is
            // built.
            if (appElement.containsKey("price")) {
                    try {
                        p.price = Integer.parseInt((String) appElement.get("price"));
                    }catch (NumberFormatException e){
                        //ignore
                    }
            }

            if (appElement.containsKey("id")) {
                p.id = (String) appElement.get("id");
            }

            // Boolean.parseBoolean gives true only for "true" in any letter case; a missing key
            // gives false.
            p.shared_ct = Boolean.parseBoolean((String) appElement.get("shared_ct"));


            ret.add(p);
        }
        return ret;
    }


    @Override
    public void callbackFxn(String strCommand, Object... parameters) {
        // Only two command strings are accepted, and at least one parameter is required. A first
        // parameter that is not a non-empty String is ignored.
        if ((strCommand.equals("CacheMemDiskNet.EVENT_DELAYED_READ")
                || strCommand.equals(EVENT_INTERNAL_CALLBACK_STRING)) && parameters.length > 0) {
            if (parameters[0] instanceof String) {
                String rawText = (String) parameters[0];
                if (rawText == null || rawText.length() <= 0) {
                    return;
                }
                try {
                    JSONParser parser = new JSONParser();
                    JSONArray totalJSONList = (JSONArray) parser.parse(rawText);
                    // Source.INVALID takes generateList's else branch, so the parsed list is
                    // stored in deepLinkTheme. Parse and cast errors are dropped without logging.
                    generateList(totalJSONList, Source.INVALID);
                } catch (Exception e) {
                    // usually json exception
                }
            }
        }
    }

    /**
     * When shortnames repeat, the later entry replaces the earlier one, so the map keeps the last
     * entry seen for each name.
     */
    private void generateMap(HashMap<String, AppAttrib> map, List<AppAttrib> list) {
        for (AppAttrib app : list) {
            if (app != null && app.shortname != null) {
                map.put(app.shortname, app);
            }
        }
        return;
    }

    /**
     * Returns null when Gson fails to parse. Nothing is stored in the instance and no event is
     * posted.
     */
    public static List<AppAttrib> getWithGson(String json) {
        Gson gson = new GsonBuilder().create();
        ArrayList<AppAttrib> attribs = new ArrayList<>();

        try {
            attribs = gson.fromJson(json, new TypeToken<ArrayList<AppAttrib>>() {
            }.getType());
        } catch (Exception e) {
            attribs = null;
        }

        return attribs;

    }

    /**
     * appMap only grows across calls: each new list adds or replaces entries, and entries from
     * earlier lists are never removed. If generate throws, the exception is logged, null is
     * returned and neither the lists nor the listeners are changed.
     */
    public List<AppAttrib> generateList(JSONArray json, Source source) {

        List<AppAttrib> resultList = null;
        try {
            resultList = generate(json, source);
            if (appMap == null) appMap = new HashMap<>();
            generateMap(appMap, resultList);

            // DEEPLINK and INVALID both fall to the else branch and replace deepLinkTheme.
            if (source.equals(Source.TOP)) {
                topTheme = resultList;
            } else if (source.equals(Source.NEW)) {
                newTheme = resultList;
            } else {
                deepLinkTheme = resultList;
            }
            GlobalEventBus.getInstance().post(new ThemeDataRefreshEvent());
        } catch (Exception e) {
            FirebaseHelper.logException(e);
        }
        return resultList;
    }

    /**
     * An inner class, so each event must be created from a ReadTopNewJson instance, as
     * generateList does.
     */
    public class ThemeDataRefreshEvent {
        public ThemeDataRefreshEvent() {
        }
    }

    /**
     * Checks appMap first, across all sources. A miss is logged and then only the list for the tab
     * is scanned: 1 is top and 0 is new. Any other tab value skips the scan and returns null after
     * a second log.
     */
    public static AppAttrib getThemeAllSources(int tabSelected, String wholeThemeReset) {
        if (ReadTopNewJson.GetInstance().appMap == null) {
            return null;
        }
        AppAttrib attrib = ReadTopNewJson.GetInstance().appMap.get(wholeThemeReset);

        if (attrib != null) {

            return attrib;

        }else{

            FirebaseHelper.logException(new RuntimeException("did not find wholeThemeReset " + wholeThemeReset + " in appMap for tab " + tabSelected));

        }

        if (tabSelected == 1) {//top
            if (ReadTopNewJson.GetInstance().topTheme == null) {
                FirebaseHelper.logException(new RuntimeException("topTheme " +wholeThemeReset + " is null for tab " + tabSelected));

                Log.d(TAG, "topTheme is null");
            } else {
                for (AppAttrib app : ReadTopNewJson.GetInstance().topTheme) {
                    if (app.shortname.equals(wholeThemeReset)) {
                        return app;
                    }
                }
            }

        } else {
            if (tabSelected == 0) {
                if (ReadTopNewJson.GetInstance().newTheme == null) {
                    FirebaseHelper.logException(new RuntimeException("newTheme " + wholeThemeReset+  " is null for tab " + tabSelected));

                    Log.d(TAG, "newTheme is null");
                } else {
                    for (AppAttrib app : ReadTopNewJson.GetInstance().newTheme) {
                        if (app.shortname.equals(wholeThemeReset)) {
                            return app;
                        }
                    }
                }
            }
        }

        FirebaseHelper.logException(new RuntimeException("wholeThemeReset " + wholeThemeReset + " not found for tab " + tabSelected));

        return null;
    }


    /**
     * Returns the entry after o in the list for o's source, or null at the end of the list or for
     * any other source. For example, with [a, b, c], b gives c and c gives null. The list for o's
     * source must be loaded, because size() is called on it without a null check.
     */
    public AppAttrib getNextApp(AppAttrib o) {

        switch (o.source) {

            case TOP: {
                for (int i = 0; i < topTheme.size(); i++) {
                    if (o.shortname.equals(topTheme.get(i).shortname)) {
                        if (i < topTheme.size() - 1) {
                            return topTheme.get(i + 1);
                        } else {
                            // Leaves only the for loop. The break after the block then leaves the
                            // switch, so the method returns null.
                            break;//cannot swipe further
                        }
                    }
                }
            }
            break;


            case NEW: {
                for (int i = 0; i < newTheme.size(); i++) {
                    if (o.shortname.equals(newTheme.get(i).shortname)) {
                        if (i < newTheme.size() - 1) {
                            return newTheme.get(i + 1);
                        } else {
                            break;//cannot swipe further
                        }
                    }
                }
            }
            break;

        }

        return null;

    }

    /**
     * Keeps scanning after a match at index 0 instead of stopping. For example, with [a, b, c], b
     * gives a and a gives null. As in getNextApp, the list for o's source must be non-null.
     */
    public AppAttrib getPreviousApp(AppAttrib o) {
        switch (o.source) {
            case TOP: {
                for (int i = 0; i < topTheme.size(); i++) {
                    if (o.shortname.equals(topTheme.get(i).shortname)) {
                        if (i > 0) {
                            return topTheme.get(i - 1);
                        }
                    }
                }
            }
            break;

            case NEW: {
                for (int i = 0; i < newTheme.size(); i++) {
                    if (o.shortname.equals(newTheme.get(i).shortname)) {
                        if (i > 0) {
                            return newTheme.get(i - 1);
                        }
                    }
                }
            }
            break;

        }
        return null;
    }
}
