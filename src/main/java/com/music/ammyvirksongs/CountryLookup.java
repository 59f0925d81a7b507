/*
 * Resolves a country code and delivers it to the callback by posting to the main looper. The
 * lookup and the callback therefore always run on the main thread, after start has returned, even
 * when start is called from the main thread.
 */
package com.music.ammyvirksongs;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;

import java.util.Locale;

/**
 * Finds the user's country from the phone's SIM or network, else from the locale,
 * and hands it to a callback on the main thread.
 */
final class CountryLookup {

    interface Callback {
        void onCountryCode(String countryCode);
    }

    private final Context context;
    private final Callback callback;

    CountryLookup(Context context, Callback callback) {
        this.context = context;
        this.callback = callback;
    }

    void start() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onCountryCode(getCountryCode());
            }
        });
    }

    private String getCountryCode() {
        String countryCode = null;
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            countryCode = tm.getSimCountryIso();
            // A SIM code that is missing or not two letters long falls through to the network
            // code. The same test then falls through to the default locale's country, which may be
            // empty.
            if (countryCode == null || countryCode.length() != 2) {
                countryCode = tm.getNetworkCountryIso();
            }
        }
        if (countryCode == null || countryCode.length() != 2) {
            countryCode = Locale.getDefault().getCountry();
        }
        return countryCode;
    }
}
