package com.music.ammyvirksongs;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Base of the banner ad helpers: an ad network's helper loads its banner into the layout this base gives it.
 */
abstract class BannerHelperBase {

    interface Listener {
        void onBannerLoaded();

        void onBannerFailed(Activity activity, View view);
    }

    Listener listener;

    protected abstract void onActivityDestroyed(Activity activity);

    protected abstract boolean isBannerEnabled();

    protected abstract boolean loadBanner(Activity activity, View parentView);

    protected abstract int getBannerLayoutId();

    /**
     * Puts the banner's layout into the given layout and loads the banner into it;
     * the banner shows once it has loaded, and is hidden if it fails.
     */
    void load(Activity activity, LinearLayout layout) {
        final View view = LayoutInflater.from(activity).inflate(getBannerLayoutId(), layout, false);
        layout.addView(view);
        listener = new Listener() {
            @Override
            public void onBannerLoaded() {
                view.setVisibility(View.VISIBLE);
            }

            @Override
            public void onBannerFailed(Activity activity, View parentView) {
                parentView.setVisibility(View.GONE);
            }
        };
        if (isBannerEnabled()) {
            loadBanner(activity, view);
        }
    }
}
