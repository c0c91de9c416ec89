/*
 * Fetches a country value from getcountry.php on the API base URL as a CountryResponse, with the
 * same cache-first flow as ConfigManager: a cached non-empty result is delivered at once and the
 * request only refreshes the cache. One instance is created on the first call to get.
 */
package com.privolor.keyboard.data;

import android.content.Context;
import android.util.Log;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.privolor.keyboard.IOnResult;
import com.privolor.keyboard.http.VolleyManager;
import com.privolor.keyboard.theme.supercolor.settings.AppSettings;

public class CountryManager {

    private static final String TAG = "CountryManager";
    private static CountryManager _instance;

    private CountryManager() {
    }

    private void doCountryRequest(final Context context, final IOnResult<CountryResponse> onResponse) {
        VolleyManager.doStringRequest(getUrl(context), context, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, "onResponse " + response);
                CountryResponse countryResponse = CountryResponse.fromJsonString(response);
                // Only a response with a country is cached; the callback still receives the parsed
                // result when it is empty, and on a request error it receives a new, empty
                // CountryResponse.
                if (!countryResponse.isEmpty()) {
                    countryResponse.save(context);
                }

                if (onResponse != null) {
                    onResponse.finish(countryResponse);
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                if (onResponse != null) {
                    onResponse.finish(new CountryResponse());
                }
            }
        }, "getcountry.php");
    }


    public static CountryManager get() {

        if (_instance == null) {
            _instance = new CountryManager();
        }

        return _instance;
    }


    public String getUrl(Context context) {

        String url = AppSettings.getApiBaseUrl() + "getcountry.php";

        Log.d(TAG, "getUrl " + url);

        return url;
    }

    /**
     * Setting onResult to null after a cached delivery stops the network reply from calling the
     * callback a second time.
     */
    public void onAvailableRequest(final Context context, IOnResult<CountryResponse> onResult) {

        CountryResponse country = CountryResponse.load(context);
        if (!country.isEmpty()) { // cached data is delivered now; the request only refreshes the cache
            if (onResult != null) {
                onResult.finish(country);
            }
            onResult = null;
        }

        doCountryRequest(context, onResult);
    }
}
