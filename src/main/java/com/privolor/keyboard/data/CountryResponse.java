/*
 * Holds a country value parsed with Gson from the server reply and cached as JSON in the default
 * SharedPreferences under PREF_KEY_RESPONSE.
 */
package com.privolor.keyboard.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

public class CountryResponse {

    public static final String PREF_KEY_RESPONSE = "country_response";

    public String country;

    /**
     * Never returns null: a parse exception leaves the initial empty instance in place. Gson gives
     * null for the empty string that load reads when nothing is cached, and that null is replaced
     * with a new instance.
     */
    public static CountryResponse fromJsonString(String jsonString) {
        Gson gson = new GsonBuilder().create();
        CountryResponse config = new CountryResponse();
        try {
            config = gson.fromJson(jsonString, CountryResponse.class);
            if (config == null) {
                config = new CountryResponse();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return config;
    }

    public static CountryResponse load(Context context) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String jsonData = prefs.getString(PREF_KEY_RESPONSE, "");
        return fromJsonString(jsonData);
    }

    public boolean hasCountry() {
        return country != null;
    }

    public boolean isEmpty() {
        return !hasCountry();
    }

    /**
     * An empty response, one whose country is null, is not stored, so it cannot overwrite a
     * country saved earlier.
     */
    public void save(Context context) {

        if (isEmpty()) {
            return;
        }
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefs.edit().putString(PREF_KEY_RESPONSE, toJsonString()).apply();
    }

    public String toJsonString() {
        String string = "";
        Gson gson = new GsonBuilder().create();
        try {
            string = gson.toJson(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return string;
    }

    @Override
    public String toString() {
        return toJsonString();
    }
}
