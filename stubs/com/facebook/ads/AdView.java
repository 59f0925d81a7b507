// Stand-in for Facebook Audience Network (not served by any registry here): a banner that serves no real ad.
// Loading it shows a grey placeholder of the banner's height, or reports an error for an empty placement id,
// calling back on the main thread.
package com.facebook.ads;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;

public class AdView extends LinearLayout implements Ad {

    private final String placementId;
    private final AdSize adSize;

    public AdView(Context context, String placementId, AdSize adSize) {
        super(context);
        this.placementId = placementId;
        this.adSize = adSize;
    }

    public LoadConfigBuilder buildLoadAdConfig() {
        return new LoadConfigBuilder();
    }

    public void loadAd(final LoadConfig config) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (placementId == null || placementId.isEmpty()) {
                    config.listener.onError(AdView.this, new AdError(1002, "Empty placement id"));
                } else {
                    int height = Math.round(adSize.height * getResources().getDisplayMetrics().density);
                    View placeholder = new View(getContext());
                    placeholder.setBackgroundColor(Color.GRAY);
                    addView(placeholder, new LayoutParams(LayoutParams.MATCH_PARENT, height));
                    config.listener.onAdLoaded(AdView.this);
                }
            }
        });
    }

    @Override
    public void destroy() {
        removeAllViews();
    }

    public static class LoadConfigBuilder {

        private final LoadConfig config = new LoadConfig();

        public LoadConfigBuilder withAdListener(AdListener listener) {
            config.listener = listener;
            return this;
        }

        public LoadConfig build() {
            return config;
        }
    }

    public static class LoadConfig {
        AdListener listener;
    }
}
