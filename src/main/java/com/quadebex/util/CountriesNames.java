package com.quadebex.util;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;

public class CountriesNames {
    /**
     * Builds a fresh map of ISO alpha-2 code to the country name in the default locale on every
     * call.
     */
    public static Map<String, String> getCountries() {
        Map<String, String> countries = new HashMap<String, String>();
        for (String countryCodeStr : Locale.getISOCountries()) {
            Locale locale = new Locale("", countryCodeStr);
            String iso3Code;
            try {
                iso3Code = locale.getISO3Country();
            } catch (MissingResourceException e) {
                continue;
            }
            String iso2Code = locale.getCountry();
            String name = locale.getDisplayCountry();
            // Skips codes that have no ISO3 form or display name. getISO3Country throws
            // MissingResourceException, caught above, instead of returning an empty string when it
            // has no mapping.
            if (!"".equals(iso3Code)
                    && !"".equals(iso2Code)
                    && !"".equals(name)) {
                countries.put(iso2Code, name);
            }
        }
        return countries;
    }
}
