// Stand-in for Facebook Audience Network (not served by any registry here): an interstitial that serves no real ad.
// Loading reports an error for an empty placement id; showing it shows a blank full-screen placeholder that the
// user closes with Back. It calls back on the main thread.
package com.facebook.ads;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;

public class InterstitialAd implements Ad {

    private final Context context;
    private final String placementId;
    private InterstitialAdListener listener;
    private boolean loaded;
    private Dialog dialog;

    public InterstitialAd(Context context, String placementId) {
        this.context = context;
        this.placementId = placementId;
    }

    public LoadConfigBuilder buildLoadAdConfig() {
        return new LoadConfigBuilder();
    }

    /**
     * In this stub any non-empty placement id loads at once with no request made, whereas the
     * Audience Network SDK fetches an ad from its servers and can report an error such as no fill.
     */
    public void loadAd(final LoadConfig config) {
        listener = config.listener;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (placementId == null || placementId.isEmpty()) {
                    config.listener.onError(InterstitialAd.this, new AdError(1002, "Empty placement id"));
                } else {
                    loaded = true;
                    config.listener.onAdLoaded(InterstitialAd.this);
                }
            }
        });
    }

    public boolean isAdLoaded() {
        return loaded;
    }

    public boolean show() {
        if (!loaded) {
            return false;
        }
        dialog = new Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                if (listener != null) {
                    listener.onInterstitialDismissed(InterstitialAd.this);
                }
            }
        });
        dialog.show();
        listener.onInterstitialDisplayed(this);
        return true;
    }

    @Override
    public void destroy() {
        loaded = false;
        listener = null;
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }

    public static class LoadConfigBuilder {

        private final LoadConfig config = new LoadConfig();

        public LoadConfigBuilder withAdListener(InterstitialAdListener listener) {
            config.listener = listener;
            return this;
        }

        public LoadConfig build() {
            return config;
        }
    }

    public static class LoadConfig {
        InterstitialAdListener listener;
    }
}
