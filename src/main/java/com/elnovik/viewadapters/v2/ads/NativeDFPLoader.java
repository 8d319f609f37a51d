package com.elnovik.viewadapters.v2.ads;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.mediation.customevent.CustomEventBannerListener;
import com.elnovik.nfa.ConfigFetcher;
import com.elnovik.utilities.LogUtils;

/**
 * Loads one native ad straight from the app's DFP ad unit of the set ad type, without the NFA
 * waterfall (used when the config failed or DFP is forced). The ad view is the NativeAdCarrier of
 * NativeDFPAdapter (view types 113 to 116).
 */
public class NativeDFPLoader implements NativeAdLoader {
    private final Context mContext;
    private int adType;
    private View adView;
    private NativeDFPAdapter adsAdapter;

    public NativeDFPLoader(Context ctx) {
        mContext = ctx;
    }

    @Override
    public void setAdType(int type) {
        adType = type;
    }

    @Override
    public void loadAd(final AdListener listener) {
        final String adUnit = ConfigFetcher.getAdUnit(adType);
        LogUtils.LOGI(LogUtils.TAG_MONETIZATION, String.format("Loading DFP ad: %s %s", ConfigFetcher.adTypeToString(adType), adUnit));

        Bundle args = new Bundle();
        args.putInt("bundle_ad_type", adType);
        adsAdapter = new NativeDFPAdapter(null);
        // An empty ad unit makes the adapter fail at once.
        adsAdapter.requestBannerAd(mContext, new CustomEventBannerListener() {
            @Override
            public void onAdLoaded(View view) {
                adView = view;
                listener.onAdLoaded();
            }

            @Override
            public void onAdFailedToLoad(int i) {
                LogUtils.LOGI(LogUtils.TAG_MONETIZATION, String.format("Failed to load DFP ad: %s", ConfigFetcher.adTypeToString(adType)));
                listener.onAdFailedToLoad(i);
            }

            @Override public void onAdOpened() {}
            @Override public void onAdClicked() {}
            @Override public void onAdLeftApplication() {}
            @Override public void onAdClosed() {}
        }, adUnit, null, null, args);
    }

    /**
     * DFP counts the impression itself once the ad is bound to its NativeAppInstallAdView or
     * NativeContentAdView, and the DFP fallback has no NFA caps to record against.
     */
    @Override
    public void recordManualImpression() {
        LogUtils.LOGI(LogUtils.TAG_MONETIZATION, "DFP impression is recorded by the SDK");
    }

    /**
     * Network caps come from the NFA config; the DFP fallback runs without one.
     */
    @Override
    public boolean hasReachedNetworkCapLimit() {
        return false;
    }

    @Override
    public void destroy() {
        if (adsAdapter != null) {
            adsAdapter.onDestroy();
        }
    }

    @Override
    public View getAdView() {
        return adView;
    }

    @Override
    public void setAdView(View adView) {
        this.adView = adView;
    }
}
