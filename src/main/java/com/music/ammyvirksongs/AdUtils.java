package com.music.ammyvirksongs;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Ad settings and the ad header of an activity.
 */
final class AdUtils {

    /**
     * Ads wait until the EULA check is done.
     */
    private static boolean adLoadDelayed = true;
    private static boolean euCountry;
    private static boolean personalizedAds = true;

    static boolean isAdLoadDelayed() {
        return adLoadDelayed;
    }

    static void setAdLoadDelayed(boolean delayed) {
        adLoadDelayed = delayed;
    }

    static void setEuCountry(boolean euCountry) {
        AdUtils.euCountry = euCountry;
    }

    static void setPersonalizedAds(boolean personalizedAds) {
        AdUtils.personalizedAds = personalizedAds;
    }

    static LinearLayout getAdHeader(Activity activity) {
        return (LinearLayout) activity.findViewById(R.id.adHeader);
    }

    /**
     * @return the height set for the ad header in dp, or a negative size such as wrap_content
     */
    static int getAdHeaderHeight(LinearLayout adHeader) {
        int height = adHeader.getLayoutParams().height;
        return (height > 0) ? Math.round(height / adHeader.getResources().getDisplayMetrics().density) : height;
    }
}
