/*
 * Loads and shows a Facebook Audience Network interstitial, treating an ad as usable for 45
 * minutes from the start of loading via an expiry timestamp in its own shared-preferences file.
 * initializeInterstitial destroys any previous ad, clears the timestamp, starts a new load and
 * writes the new expiry. isReadyToShowInterstitial and showInterstitial check the loaded state and
 * expiry before an ad is shown. While the ad is on screen, the activity is recorded in static
 * fields of InterstitialHelperBase and AudioService is asked to pause; on dismissal the service is
 * asked to resume a recorded item, and the base class is notified. Remote config can switch the
 * network off under the "facebook" key.
 */
package com.music.ammyvirksongs;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;

public final class FacebookInterstitialHelper extends InterstitialHelperBase {

    private final String prefsName;
    private final String expirationKey;
    private final long expirationMillis;
    /**
     * Null between destroyAd and the next initializeInterstitial; the listener compares its
     * callbacks against this field.
     */
    InterstitialAd interstitialAd;
    private String adId = null;
    /**
     * Set only by onAdLoaded for the current ad and reset by destroyAd, so a true value never
     * carries over from a previous ad.
     */
    boolean loaded;

    public FacebookInterstitialHelper(String adId) {
        prefsName = "com.music.ammyvirksongs.fan_interstitial";
        expirationKey = "fanInterstitialAdExpiration";
        expirationMillis = 2700000L;
        this.adId = adId;
    }

    /**
     * An expiry of -1 means no timestamp, which isExpired treats as not expired.
     */
    private static void clearExpiration(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("com.music.ammyvirksongs.fan_interstitial", 0);
        android.content.SharedPreferences.Editor editor = preferences.edit();
        editor.putLong("fanInterstitialAdExpiration", -1L);
        editor.apply();
    }

    private static boolean isExpired(Context context) {
        long expiration = context.getSharedPreferences("com.music.ammyvirksongs.fan_interstitial", 0).getLong("fanInterstitialAdExpiration", -1L);
        long currentTimeMillis = System.currentTimeMillis();
        // Example: a load started at time T stores T + 2,700,000 ms, so the ad counts as expired
        // once the clock passes T plus 45 minutes.
        return (expiration > -1L) && (currentTimeMillis > expiration);
    }

    @Override
    protected final boolean isInterstitialEnabled() {
        // A network missing from the remote config map counts as enabled.
        Boolean shouldLoadAd = RemoteConfig.getInstance().adNetworkStates.get("facebook");
        if (shouldLoadAd == null) {
            shouldLoadAd = true;
        }
        return shouldLoadAd;
    }

    @Override
    protected final boolean initializeInterstitial(Activity activity) {
        boolean ret = false;
        if (activity != null && isInterstitialEnabled()) {
            // Destroying first keeps at most one interstitial and leaves loaded false until the
            // new ad reports back.
            destroyAd();
            clearExpiration(activity.getApplicationContext());
            interstitialAd = new InterstitialAd(activity, adId);
            if (interstitialAd != null) {
                InterstitialAdListener adListener = new InterstitialAdListener() {
                    @Override
                    public final void onAdClicked(Ad ad) {
                    }

                    @Override
                    public final void onAdLoaded(Ad ad) {
                        // The identity check stops a late load callback for an ad that has already
                        // been replaced from marking the current one as loaded.
                        if (interstitialAd != null && ad == interstitialAd) {
                            loaded = true;
                        }
                    }

                    @Override
                    public final void onError(Ad ad, AdError adError) {
                        // Any error discards the ad and reports the failure to the base class.
                        destroyAd();
                        notifyInterstitialFailed();
                    }

                    @Override
                    public final void onInterstitialDismissed(Ad ad) {
                        destroyAd();
                        Context context = InterstitialHelperBase.interstitialContext;
                        // The pause receiver registered in showInterstitial is removed. If a
                        // paused item was recorded, it is sent back to AudioService with the
                        // PLAY_IF_PAUSED action; otherwise the pending pause request is dropped.
                        if (context != null && InterstitialHelperBase.audioServiceExists) {
                            InterstitialHelperBase.unregisterPauseReceiver();
                            if (InterstitialHelperBase.pausedAudioItem != null) {
                                Intent incomingIntent = new Intent("com.music.ammyvirksongs.audio.action.PLAY_IF_PAUSED", null, context, AudioService.class);
                                incomingIntent.putExtra("com.music.ammyvirksongs.extra.AUDIO_ITEM", InterstitialHelperBase.pausedAudioItem);
                                context.startService(incomingIntent);
                                InterstitialHelperBase.pausedAudioItem = null;
                            } else {
                                InterstitialHelperBase.pauseRequested = false;
                            }
                        }
                        // Cleared on every dismissal, whether or not an audio service was found.
                        InterstitialHelperBase.interstitialContext = null;
                        notifyInterstitialClosed();
                    }

                    @Override
                    public final void onInterstitialDisplayed(Ad ad) {
                    }

                    @Override
                    public final void onLoggingImpression(Ad ad) {
                    }
                };
                interstitialAd.loadAd(interstitialAd.buildLoadAdConfig().withAdListener(adListener).build());
                SharedPreferences preferences = activity.getApplicationContext().getSharedPreferences("com.music.ammyvirksongs.fan_interstitial", 0);
                android.content.SharedPreferences.Editor editor = preferences.edit();
                // The expiry is written right after the load call, so it is measured from the
                // start of loading rather than from onAdLoaded.
                editor.putLong("fanInterstitialAdExpiration", System.currentTimeMillis() + 2700000L);
                editor.apply();
            }
            // ret reflects only that an ad object exists; loading continues asynchronously.
            if (interstitialAd != null) {
                ret = true;
            }
        }
        return ret;
    }

    @Override
    protected final boolean isReadyToShowInterstitial(Context context) {
        // Only Play Store installs can be ready; any other installer returns false and leaves the
        // ad untouched.
        String packageName = context.getPackageManager().getInstallerPackageName(context.getPackageName());
        boolean ret = false;
        if (packageName != null && packageName.equals("com.android.vending")) {
            if (interstitialAd != null) {
                // An ad that is not loaded or has expired is destroyed and its timestamp cleared,
                // so initializeInterstitial must run again before another show.
                if (loaded && interstitialAd.isAdLoaded() && !isExpired(context)) {
                    ret = true;
                } else {
                    destroyAd();
                    clearExpiration(context);
                }
            }
        }
        return ret;
    }

    @Override
    protected final int getInterstitialLayoutId() {
        return AdLayoutIds.interstitial;
    }

    @Override
    protected final boolean showInterstitial(Activity activity) {
        if (isInterstitialEnabled()) {
            // This path checks neither the installer nor the loaded flag, only the SDK's
            // isAdLoaded and the expiry.
            if (!isExpired(activity.getApplicationContext())) {
                boolean ret = false;
                if ((interstitialAd != null) && interstitialAd.isAdLoaded()) {
                    ret = interstitialAd.show();
                    if (ret) {
                        // After a successful show, the static state in InterstitialHelperBase is
                        // set up so the dismissal callback can resume audio in this activity's
                        // context.
                        InterstitialHelperBase.broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(activity);
                        InterstitialHelperBase.interstitialContext = activity;
                        InterstitialHelperBase.registerPauseReceiver();
                        InterstitialHelperBase.pauseRequested = true;
                        Intent pauseIntent = new Intent("com.music.ammyvirksongs.audio.action.PAUSE_IF_PLAYING", null, activity, AudioService.class);
                        ComponentName componentName = activity.startService(pauseIntent);
                        // startService returns null when the service cannot be found, which is
                        // taken to mean there is no audio service.
                        InterstitialHelperBase.audioServiceExists = componentName != null;
                        // Without a service the pause state and receiver are rolled back at once;
                        // ret stays true because the ad is already showing.
                        if (!InterstitialHelperBase.audioServiceExists) {
                            Log.e("InterstitialHelperBase", "No audio service, so no point listening for PAUSED broadcast!");
                            InterstitialHelperBase.interstitialContext = null;
                            InterstitialHelperBase.pauseRequested = false;
                            InterstitialHelperBase.unregisterPauseReceiver();
                            return ret;
                        }
                    }
                }
                return ret;
            } else {
                // An expired ad is discarded and false is returned.
                destroyAd();
                clearExpiration(activity.getApplicationContext());
            }
        }
        return false;
    }

    @Override
    protected final void destroyAd() {
        if (interstitialAd != null) {
            interstitialAd.destroy();
            interstitialAd = null;
        }
        // loaded is reset even when there is no ad to destroy.
        loaded = false;
    }

    @Override
    protected final void onActivityDestroyed(Activity activity) {
        destroyAd();
    }

    @Override
    public final String getNetworkName() {
        return "facebook";
    }
}
