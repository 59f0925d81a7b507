/*
 * Loads ads into an activity once the EULA check has let them through: nothing happens while
 * AdUtils reports the load as delayed, which AndromoActivity.onDelayedAdLoad clears. Each load
 * puts a Facebook banner into the given layout and prepares one interstitial shared by all
 * activities. onActivityRestart shows that interstitial when it is ready, and onActivityDestroyed
 * passes the event to both helpers.
 */
package com.music.ammyvirksongs;

import android.app.Activity;
import android.widget.LinearLayout;

import java.lang.ref.WeakReference;

/**
 * Puts the ads into the activities: a banner into their ad layout, and an interstitial
 * that shows when the user comes back to an activity.
 */
final class AdHelper {

    private static BannerHelperBase bannerHelper;
    private static InterstitialHelperBase interstitialHelper;
    /**
     * Weak so that this static field does not keep a finished activity from being collected; it
     * points at the activity of the latest loadContentAd call.
     */
    private static WeakReference<Activity> activityRef;

    static void loadContentAd(AndromoActivity activity, LinearLayout layout) {
        if (AdUtils.isAdLoadDelayed()) {
            return;
        }
        activityRef = new WeakReference<Activity>(activity);

        // Each call replaces the static banner helper, so onActivityDestroyed reaches only the
        // banner of the latest activity.
        bannerHelper = new FacebookBannerHelper(activity.getString(R.string.facebook_banner_id));
        bannerHelper.load(activity, layout);

        // The interstitial helper is made once and then reused. Its listener reads activityRef
        // when an ad closes, so the next interstitial loads for whichever activity called last.
        if (interstitialHelper == null) {
            interstitialHelper = new FacebookInterstitialHelper(activity.getString(R.string.facebook_interstitial_id));
            interstitialHelper.listener = new InterstitialHelperBase.Listener() {
                @Override
                public void onInterstitialFailed() {
                }

                @Override
                public void onInterstitialClosed() {
                    // Load the next interstitial
                    Activity current = activityRef.get();
                    if (current != null) {
                        interstitialHelper.initializeInterstitial(current);
                    }
                }
            };
        }
        interstitialHelper.initializeInterstitial(activity);
    }

    static void onActivityRestart() {
        Activity activity = (activityRef != null) ? activityRef.get() : null;
        // When the helper does not report an interstitial as ready, a restart does nothing.
        if (activity != null && interstitialHelper != null && interstitialHelper.isReadyToShowInterstitial(activity)) {
            interstitialHelper.showInterstitial(activity);
        }
    }

    static void onActivityDestroyed(Activity activity) {
        if (bannerHelper != null) {
            bannerHelper.onActivityDestroyed(activity);
        }
        if (interstitialHelper != null) {
            interstitialHelper.onActivityDestroyed(activity);
        }
    }
}
