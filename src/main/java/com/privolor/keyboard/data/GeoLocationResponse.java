package com.privolor.keyboard.data;

import com.google.gson.annotations.SerializedName;

/**
 * Gson model of the geolocation lookup; both codes stay null when their keys are absent.
 */
public class GeoLocationResponse {

    @SerializedName("continentCode")
    private String continentCode;

    @SerializedName("countryCode")
    private String countryCode;

    public String getContinentCode() {
        return continentCode;
    }

    public String getCountryCode() {
        return countryCode;
    }
}
