/*
 * Wraps a MoPub static native ad as a mediation custom banner. requestBannerAd builds the request,
 * registers a static renderer and starts it; a successful load stores the ad in a field and hands
 * the mediation listener a NativeAdCarrier. On each bind the carrier's provider clears the row,
 * renders the ad into it and prepares it for tracking. onDestroy releases both the request and the
 * loaded ad.
 */
package com.elnovik.viewadapters.v2.ads;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.mediation.MediationAdRequest;
import com.google.android.gms.ads.mediation.customevent.CustomEventBanner;
import com.google.android.gms.ads.mediation.customevent.CustomEventBannerListener;
import com.mopub.nativeads.MoPubNative;
import com.mopub.nativeads.MoPubStaticNativeAdRenderer;
import com.mopub.nativeads.NativeErrorCode;
import com.mopub.nativeads.ViewBinder;
import com.elnovik.R;
import com.elnovik.utilities.Constants;
import com.elnovik.utilities.LogUtils;

/**
 * MoPub static native ad in a NativeAdCarrier (view types 109 and 110, layouts native_ad_mopub and
 * native_ad_mopub_collapsed). MoPub renders the ad into the row through the ids of its ViewBinder.
 */
public class NativeMoPubAdapter implements CustomEventBanner {

    /**
     * The request object; it is created on each call to requestBannerAd and destroyed in
     * onDestroy.
     */
    private MoPubNative moPubNative;
    /**
     * The ad from the last successful load. The provider reads this field, not the callback's
     * parameter, so it always binds whatever ad this adapter loaded last.
     */
    private com.mopub.nativeads.NativeAd nativeAd;

    /**
     * An empty serverId fails at once with code 1. Otherwise the outcome arrives later, as
     * onAdLoaded or onAdFailedToLoad(0).
     */
    @Override
    public void requestBannerAd(final Context context, final CustomEventBannerListener listener, String serverId, AdSize adSize, MediationAdRequest mediationAdRequest, final Bundle bundle) {
        if (TextUtils.isEmpty(serverId)) {
            listener.onAdFailedToLoad(1);
            return;
        }

        moPubNative = new MoPubNative(context, serverId, new MoPubNative.MoPubNativeNetworkListener() {
            @Override
            public void onNativeLoad(com.mopub.nativeads.NativeAd ad) {
                nativeAd = ad;
                NativeAdCarrier carrier = new NativeAdCarrier(context);
                carrier.setRealAdProvider(new NativeAdCarrier.RealAdViewProvider() {
                    @Override
                    public int getItemViewType() {
                        return isCollapsed(context, bundle) ? Constants.ViewTypes.MOPUB_COLLAPSED : Constants.ViewTypes.MOPUB;
                    }

                    @Override
                    public void onBindViewHolder(int position, NativeAdViewHolder vh) {
                        applyItemViewChanges(bundle, vh);
                        // A recycled row may still be tracked for an earlier ad.
                        nativeAd.clear(vh.root);
                        // Fills the views in the row through the ids given in the ViewBinder
                        // below; prepare must come after this, so tracking starts on the rendered
                        // row.
                        nativeAd.renderAdView(vh.root);
                        nativeAd.prepare(vh.root);
                    }

                    @Override
                    public Object getRealNativeAd() {
                        // Returns the field, so callers get the ad loaded last.
                        return nativeAd;
                    }

                    @Override
                    String getProviderName() {
                        return "MoPub";
                    }
                });
                listener.onAdLoaded(carrier);
            }

            @Override
            public void onNativeFail(NativeErrorCode errorCode) {
                LogUtils.LOG_MONETIZATION("MoPub", "Native ad failed to load: " + errorCode);
                // The MoPub error code is only logged; mediation always receives 0.
                listener.onAdFailedToLoad(0);
            }
        });
        // The renderer is registered before makeRequest. The binder maps title, text, call to
        // action, main image and icon to the row ids ad_title, ad_description, ad_action, ad_cover
        // and brand_logo.
        moPubNative.registerAdRenderer(new MoPubStaticNativeAdRenderer(
                new ViewBinder.Builder(R.layout.native_ad_mopub)
                        .titleId(R.id.ad_title)
                        .textId(R.id.ad_description)
                        .callToActionId(R.id.ad_action)
                        .mainImageId(R.id.ad_cover)
                        .iconImageId(R.id.brand_logo)
                        .build()));
        // The result arrives later, through onNativeLoad or onNativeFail.
        moPubNative.makeRequest();
    }

    @Override
    public void onDestroy() {
        if (moPubNative != null) {
            // Both objects are released and cleared one at a time, so calling onDestroy again is a
            // no-op.
            moPubNative.destroy();
            moPubNative = null;
        }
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
