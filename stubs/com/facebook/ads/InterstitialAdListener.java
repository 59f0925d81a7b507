// Stand-in for Facebook Audience Network (not served by any registry here): what an interstitial tells its app.
package com.facebook.ads;

public interface InterstitialAdListener extends AdListener {
    void onInterstitialDisplayed(Ad ad);

    void onInterstitialDismissed(Ad ad);
}
