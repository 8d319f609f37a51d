package com.elnovik.viewadapters.v2.ads;

import android.content.Context;
import android.os.Bundle;

import com.flurry.android.ads.FlurryAdNative;
import com.flurry.android.ads.FlurryAdNativeAsset;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.mediation.MediationAdRequest;
import com.google.android.gms.ads.mediation.customevent.CustomEventBanner;
import com.google.android.gms.ads.mediation.customevent.CustomEventBannerListener;
import com.elnovik.utilities.Constants;

/**
 * Flurry native ad in a NativeAdCarrier (view types 106 large cover and 107 collapsed). Ads come
 * prefetched from the placement's FlurryAdFactory; nothing is loaded per request.
 */
public class NativeFlurryAdsAdapter implements CustomEventBanner {

    private final FlurryAdFactory factory;
    private FlurryAdNative nativeAd;

    public NativeFlurryAdsAdapter(FlurryAdFactory factory) {
        this.factory = factory;
    }

    /**
     * Fails at once with code 1 without a factory or without an unexpired ad in it; taking from
     * an empty factory starts a refill for later requests.
     */
    @Override
    public void requestBannerAd(final Context context, CustomEventBannerListener listener, String serverParameter, AdSize adSize, MediationAdRequest mediationAdRequest, final Bundle bundle) {
        nativeAd = factory != null ? factory.getAd() : null;
        if (nativeAd == null) {
            listener.onAdFailedToLoad(1);
            return;
        }

        NativeAdCarrier carrier = new NativeAdCarrier(context);
        carrier.setRealAdProvider(new NativeAdCarrier.RealAdViewProvider() {
            @Override
            public int getItemViewType() {
                return isCollapsed(context, bundle) ? Constants.ViewTypes.FLURRY_COLLAPSED : Constants.ViewTypes.FLURRY;
            }

            /**
             * Each asset the ad has goes into its view: headline, summary, call to action, the
             * image (high resolution on the large cover) and the branding logo. The row is the
             * tracking view for impressions and clicks.
             */
            @Override
            public void onBindViewHolder(int position, NativeAdViewHolder vh) {
                applyItemViewChanges(bundle, vh);
                FlurryAdNativeAsset headline = nativeAd.getAsset("headline");
                if (headline != null && vh.title != null) headline.loadAssetIntoView(vh.title);
                FlurryAdNativeAsset summary = nativeAd.getAsset("summary");
                if (summary != null && vh.description != null) summary.loadAssetIntoView(vh.description);
                FlurryAdNativeAsset callToAction = nativeAd.getAsset("callToAction");
                if (callToAction != null && vh.action != null) callToAction.loadAssetIntoView(vh.action);
                FlurryAdNativeAsset image = nativeAd.getAsset(isCollapsed(context, bundle) ? "secImage" : "secHqImage");
                if (image != null && vh.cover != null) image.loadAssetIntoView(vh.cover);
                FlurryAdNativeAsset logo = nativeAd.getAsset("secHqBrandingLogo");
                if (logo != null && vh.brandLogo != null) logo.loadAssetIntoView(vh.brandLogo);
                nativeAd.setTrackingView(vh.root);
            }

            @Override
            public Object getRealNativeAd() {
                return nativeAd;
            }

            @Override
            String getProviderName() {
                return "Flurry";
            }
        });
        listener.onAdLoaded(carrier);
    }

    @Override
    public void onDestroy() {
        if (nativeAd != null) {
            nativeAd.destroy();
            nativeAd = null;
        }
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onResume() {
    }
}
