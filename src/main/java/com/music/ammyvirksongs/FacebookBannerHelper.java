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
    private View parentView;

    public FacebookBannerHelper(String adId) {
        adView = null;
        activity = null;
        parentView = null;
        this.adId = adId;
        new StringBuilder("FacebookBannerHelper - adID ").append(this.adId);
    }

    @Override
    protected final void onActivityDestroyed(Activity activity) {
        if (activity != null) {
            AdView avTier1 = null;

            LinearLayout headerView = activity != null ? (LinearLayout) activity.findViewById(R.id.adHeader) : null;
            if (headerView != null) {
                int childCount = headerView.getChildCount();
                for (int i = 0; i < childCount; i++) {
                    View v = headerView.getChildAt(i);
                    if (v instanceof AdView) {
                        new StringBuilder("getBannerFromActivity: v is an instance of AdView ").append(v).append(i);
                        avTier1 = (AdView) v;
                    }
                }
            }

            if (avTier1 != null) {
                avTier1.removeAllViews();
                avTier1.destroy();
            }

            Activity currentActivity = activity;
            if (currentActivity == this.activity) {
                new StringBuilder("onActivityDestroyed: activity = mActivity - ").append(currentActivity);
                this.activity = null;
            } else {
                new StringBuilder("onActivityDestroyed: mActivity is ").append(this.activity);
                new StringBuilder("onActivityDestroyed: activity is ").append(currentActivity);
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
        String pn = activity.getPackageManager().getInstallerPackageName(activity.getPackageName());
        if (pn != null && pn.equals("com.android.vending")) {
            try {
                this.activity = activity;
                this.parentView = parentView;
                if (this.parentView != null) {
                    LinearLayout llAds = parentView != null ? (LinearLayout) parentView.findViewById(R.id.adHeader) : null;
                    AdView adCompat = null;
                    if (llAds != null) {
                        String adId = this.adId;
                        AdSize adSize = AdSize.BANNER_HEIGHT_50;
                        if (activity != null) {
                            LinearLayout llAdHeader = AdUtils.getAdHeader(activity);
                            if (llAdHeader != null) {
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
                        adCompat = adView;
                        if (adCompat != null) {
                            adCompat.setId(R.id.adView);
                            llAds.addView(adCompat);
                            adCompat.loadAd(adCompat.buildLoadAdConfig().withAdListener(this).build());
                            ret = true;
                        }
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
        if (ad == adView && listener != null) {
            listener.onBannerLoaded();
        }
    }

    @Override
    public final void onError(Ad ad, AdError adError) {
        if (ad == adView) {
            new StringBuilder("Facebook onError - Ad failed to load. Code: ").append(adError.getErrorCode()).append(" - ").append(adError.getErrorMessage());
            if (adView != null) {
                adView.destroy();
                adView = null;
            }
            if (parentView != null) {
                View view = this.parentView;
                Activity activity = this.activity;
                if (listener != null) {
                    listener.onBannerFailed(activity, view);
                }
            }
        }
    }

    @Override
    public final void onLoggingImpression(Ad ad) {

    }
}
