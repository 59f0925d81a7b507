/*
 * Receives a country lookup result and decides whether the user falls under the listed European
 * codes. It stores that flag in default shared preferences and in the application and ad settings,
 * then continues the EULA flow: the dialog is shown if the EULA is not yet accepted, otherwise the
 * post-EULA checks run directly.
 */
package com.music.ammyvirksongs;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.Locale;

/**
 * Callback of country lookup used for EULA
 */
final class EulaCountryCallback implements CountryLookup.Callback {

    final AndromoActivity activity;

    EulaCountryCallback(AndromoActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCountryCode(String countryCode) {
        boolean euCountry = false;
        // A null code, or one that is not exactly two characters, is treated as non-EU, which also
        // turns personalized ads on below.
        if (countryCode != null && countryCode.length() == 2) {
            final String countryCodeUppercase = countryCode.toUpperCase(Locale.US);
            // Uppercasing with Locale.US keeps the comparison independent of the device locale, so
            // "gb", "uk" and "eu" all match.
            if ("BE".equals(countryCodeUppercase) || "BG".equals(countryCodeUppercase) || "CZ".equals(countryCodeUppercase)
                    || "DK".equals(countryCodeUppercase) || "DE".equals(countryCodeUppercase) || "EE".equals(countryCodeUppercase)
                    || "IE".equals(countryCodeUppercase) || "GR".equals(countryCodeUppercase) || "ES".equals(countryCodeUppercase)
                    || "FR".equals(countryCodeUppercase) || "HR".equals(countryCodeUppercase) || "IT".equals(countryCodeUppercase)
                    || "CY".equals(countryCodeUppercase) || "LV".equals(countryCodeUppercase) || "LT".equals(countryCodeUppercase)
                    || "LU".equals(countryCodeUppercase) || "HU".equals(countryCodeUppercase) || "MT".equals(countryCodeUppercase)
                    || "NL".equals(countryCodeUppercase) || "AT".equals(countryCodeUppercase) || "PL".equals(countryCodeUppercase)
                    || "PT".equals(countryCodeUppercase) || "RO".equals(countryCodeUppercase) || "SI".equals(countryCodeUppercase)
                    || "SK".equals(countryCodeUppercase) || "FI".equals(countryCodeUppercase) || "SE".equals(countryCodeUppercase)
                    || "UK".equals(countryCodeUppercase) || "GB".equals(countryCodeUppercase) || "EU".equals(countryCodeUppercase)) {
                euCountry = true;
            }
        }
        // Stored under "eu_country", the key that EulaHelper reads back.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        prefs.edit()
                .putBoolean("eu_country", euCountry)
                .apply();
        AndromoApplication.setEuCountry(euCountry);
        AdUtils.setEuCountry(euCountry);
        // Personalized ads are enabled exactly when the user is not flagged as EU.
        AdUtils.setPersonalizedAds(!euCountry);

        // Both branches run after the flags are stored, so a delayed ad load started from
        // checkAfterEula sees the new EU and personalization settings.
        if (!EulaHelper.isEulaAccepted(activity)) {
            EulaHelper.showEula(activity);
        } else {
            // EULA has already been accepted
            EulaHelper.checkAfterEula(activity);
        }
    }
}
