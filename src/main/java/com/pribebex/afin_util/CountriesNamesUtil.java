/*
 * Builds a fresh map from each two-letter ISO country code to its country name in the default
 * locale, keeping only countries whose Locale gives non-empty codes and a name.
 */
package com.pribebex.afin_util;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class CountriesNamesUtil {
    public static Map<String, String> getCountries() {
        Map<String, String> map = new HashMap<>();
        String[] isoCountries = Locale.getISOCountries();
        for (String iCountry : isoCountries) {
            Locale locale = new Locale("", iCountry);
            String iso3Code = locale.getISO3Country();
            String code = locale.getCountry();
            String displayName = locale.getDisplayCountry();
            // A country that lacks a three-letter code, a two-letter code or a display name is
            // left out of the map.
            if (!"".equals(iso3Code) && !"".equals(code) && !"".equals(displayName)) {
                map.put(code, displayName);
            }
        }
        return map;
    }
}
