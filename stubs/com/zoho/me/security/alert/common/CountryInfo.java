// Stand-in for the maker's security-alert subscription client (the maker's service is not reachable here): the countries a contact may name, from the JDK's
// list of ISO countries ("countries": names; "states": none known, by country).
package com.zoho.me.security.alert.common;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class CountryInfo {

    public static JSONObject getAllData() {
        JSONArray countries = new JSONArray();
        for (String code : Locale.getISOCountries()) {
            countries.put(new Locale("", code).getDisplayCountry(Locale.ENGLISH));
        }
        return new JSONObject().put("countries", countries).put("states", new JSONObject());
    }
}
