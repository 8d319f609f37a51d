package com.elnovik.viewadapters.v2.ads;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.MediaView;
import com.facebook.ads.NativeAdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.mediation.MediationAdRequest;
import com.google.android.gms.ads.mediation.customevent.CustomEventBanner;
import com.google.android.gms.ads.mediation.customevent.CustomEventBannerListener;
import com.elnovik.utilities.Constants;
import com.elnovik.utilities.LogUtils;

/**
 * Facebook Audience Network native ad in a NativeAdCarrier (view types 102 and 103). It takes a
 * prefetched ad from the FacebookAdFactory of the placement; in sandwich mode (network
 * "FacebookSandwich") it loads one ad of its own for the server placement instead.
 */
public class NativeFBAudienceAdsAdapter implements CustomEventBanner {

    private final FacebookAdFactory factory;
    private final boolean sandwich;
    private com.facebook.ads.NativeAd nativeAd;

    public NativeFBAudienceAdsAdapter(FacebookAdFactory factory, boolean sandwich) {
        this.factory = factory;
        this.sandwich = sandwich;
    }

    /**
     * Without a factory (or, in sandwich mode, without a placement) it fails at once with code 1.
     * An empty factory also fails with 1; taking from it starts a refill for later requests.
     */
    @Override
    public void requestBannerAd(final Context context, final CustomEventBannerListener listener, String serverParameter, AdSize adSize, MediationAdRequest mediationAdRequest, final Bundle bundle) {
        if (sandwich) {
            if (TextUtils.isEmpty(serverParameter)) {
                listener.onAdFailedToLoad(1);
                return;
            }
            nativeAd = new com.facebook.ads.NativeAd(context, serverParameter);
            nativeAd.setAdListener(new NativeAdListener() {
                @Override
                public void onError(Ad ad, AdError adError) {
                    LogUtils.LOG_MONETIZATION("Facebook", "Sandwich ad failed to load");
                    listener.onAdFailedToLoad(0);
                }

                @Override
                public void onAdLoaded(Ad ad) {
                    listener.onAdLoaded(getNativeAdCarrier(context, bundle));
                }

                @Override public void onAdClicked(Ad ad) {}
                @Override public void onLoggingImpression(Ad ad) {}
                @Override public void onMediaDownloaded(Ad ad) {}
            });
            nativeAd.loadAd();
        } else {
            nativeAd = factory != null ? factory.getAd() : null;
            if (nativeAd != null) {
                listener.onAdLoaded(getNativeAdCarrier(context, bundle));
            } else {
                listener.onAdFailedToLoad(1);
            }
        }
    }

    private NativeAdCarrier getNativeAdCarrier(final Context context, final Bundle bundle) {
        NativeAdCarrier carrier = new NativeAdCarrier(context);
        carrier.setRealAdProvider(new NativeAdCarrier.RealAdViewProvider() {
            @Override
            public int getItemViewType() {
                return isCollapsed(context, bundle) ? Constants.ViewTypes.FACEBOOK_COLLAPSED : Constants.ViewTypes.FACEBOOK;
            }

            /**
             * The layouts' ad_cover is a MediaView; the whole row takes the clicks.
             */
            @Override
            public void onBindViewHolder(int position, NativeAdViewHolder vh) {
                applyItemViewChanges(bundle, vh);
                vh.title.setText(nativeAd.getAdHeadline());
                if (vh.description != null) {
                    vh.description.setText(nativeAd.getAdBodyText());
                }
                if (vh.action != null) {
                    vh.action.setText(nativeAd.getAdCallToAction());
                    vh.action.setVisibility(TextUtils.isEmpty(nativeAd.getAdCallToAction()) ? View.GONE : View.VISIBLE);
                }
                // A recycled holder may still be registered for an earlier bind.
                nativeAd.unregisterView();
                nativeAd.registerViewForInteraction(vh.root, (MediaView) vh.cover);
            }

            /**
             * A sandwich ad belongs to no factory, so there is nothing to give back on destroy.
             */
            @Override
            public Object getRealNativeAd() {
                return sandwich ? null : nativeAd;
            }

            @Override
            String getProviderName() {
                return sandwich ? "FacebookSandwich" : "Facebook";
            }
        });
        return carrier;
    }

    @Override
    public void onDestroy() {
        if (nativeAd != null) {
            nativeAd.unregisterView();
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
