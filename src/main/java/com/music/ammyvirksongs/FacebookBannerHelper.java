/*
 * Shows a Facebook Audience Network banner inside the adHeader layout and reports the outcome
 * through the inherited listener. Loading proceeds only when the installer package is
 * com.android.vending. loadBanner stores the activity and parent view, picks a 50 or 90 banner
 * height from the header's height, adds a new AdView and registers this object as its listener.
 * onAdLoaded and onError then report success or failure for that same view, and
 * onActivityDestroyed finds the banner in the header and destroys it.
 */
package com.music.ammyvirksongs;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;

public final class FacebookBannerHelper extends BannerHelperBase implements AdListener {

    private String adId = null;
    private AdView adView;
    private Activity activity;
    /**
     * Kept together with activity so onError can hand both to the failure listener.
     */
    private View parentView;

    public FacebookBannerHelper(String adId) {
        this.adId = adId;
    }

    @Override
    protected final void onActivityDestroyed(Activity activity) {
        if (activity != null) {
            AdView bannerView = null;

            LinearLayout headerView = (LinearLayout) activity.findViewById(R.id.adHeader);
            if (headerView != null) {
                int childCount = headerView.getChildCount();
                // Every child is scanned, so if several AdViews are present the last one found is
                // the one destroyed.
                for (int i = 0; i < childCount; i++) {
                    View v = headerView.getChildAt(i);
                    if (v instanceof AdView) {
                        bannerView = (AdView) v;
                    }
                }
            }

            if (bannerView != null) {
                bannerView.removeAllViews();
                bannerView.destroy();
            }

            // The stored reference is cleared only when it is the activity being destroyed, so a
            // reference to a newer activity survives.
            if (activity == this.activity) {
                this.activity = null;
            }
        }
    }

    @Override
    protected final boolean isBannerEnabled() {
        return true;
    }

    @Override
    protected final boolean loadBanner(Activity activity, View parentView) {
        boolean ret = false;
        // A null installer or any installer other than the Play Store package skips loading
        // entirely and returns false.
        String packageName = activity.getPackageManager().getInstallerPackageName(activity.getPackageName());
        if (packageName != null && packageName.equals("com.android.vending")) {
            try {
                this.activity = activity;
                this.parentView = parentView;
                if (this.parentView != null) {
                    LinearLayout llAds = (LinearLayout) parentView.findViewById(R.id.adHeader);
                    if (llAds != null) {
                        AdSize adSize = AdSize.BANNER_HEIGHT_50;
                        if (activity != null) {
                            LinearLayout llAdHeader = AdUtils.getAdHeader(activity);
                            if (llAdHeader != null) {
                                // Example: a header height of 50 or less keeps BANNER_HEIGHT_50,
                                // 60 selects BANNER_HEIGHT_90, and zero or a negative value keeps
                                // the default of 50.
                                int height = AdUtils.getAdHeaderHeight(llAdHeader);
                                if (height > 0) {
                                    if (height <= 50) {
                                        adSize = AdSize.BANNER_HEIGHT_50;
                                    } else {
                                        adSize = AdSize.BANNER_HEIGHT_90;
                                    }
                                }
                            }
                        }
                        adView = new AdView(activity, adId, adSize);
                        adView.setId(R.id.adView);
                        llAds.addView(adView);
                        // ret becomes true once loading starts, not once the ad has loaded; the
                        // real outcome arrives later through onAdLoaded or onError.
                        adView.loadAd(adView.buildLoadAdConfig().withAdListener(this).build());
                        ret = true;
                    }
                }
            } catch (Throwable th) {

            }
        }
        return ret;
    }

    @Override
    protected final int getBannerLayoutId() {
        return R.layout.facebook_audience_network_layout;
    }

    @Override
    public final void onAdClicked(Ad ad) {

    }

    @Override
    public final void onAdLoaded(Ad ad) {
        // Callbacks for an AdView other than the current one are ignored, for example one already
        // cleared by onError.
        if (ad == adView && listener != null) {
            listener.onBannerLoaded();
        }
    }

    @Override
    public final void onError(Ad ad, AdError adError) {
        // The failed view is destroyed and the field cleared before the listener is told; the
        // listener receives the stored activity and parent view.
        if (ad == adView) {
            if (adView != null) {
                adView.destroy();
                adView = null;
            }
            if (parentView != null) {
                if (listener != null) {
                    listener.onBannerFailed(activity, parentView);
                }
            }
        }
    }

    @Override
    public final void onLoggingImpression(Ad ad) {

    }
}
