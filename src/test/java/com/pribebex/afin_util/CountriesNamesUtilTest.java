/*
 * Checks that CountriesNamesUtil.getCountries maps two-letter region codes to names in the default
 * locale. The default locale is pinned to US English for the call and restored in finally, so
 * other tests in the same JVM keep theirs.
 */
package com.pribebex.afin_util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Locale;
import java.util.Map;

import org.junit.Test;

public class CountriesNamesUtilTest {

    @Test
    public void namesCountriesByTwoLetterCodeInDefaultLocale() {
        Locale before = Locale.getDefault();
        Locale.setDefault(Locale.US);
        try {
            Map<String, String> countries = CountriesNamesUtil.getCountries();
            assertEquals("Norway", countries.get("NO"));
            assertEquals("United Arab Emirates", countries.get("AE"));
            // More than 200 entries shows that the full region list is returned and not just a few
            // names.
            assertTrue(countries.size() > 200);
        } finally {
            Locale.setDefault(before);
        }
    }
}
