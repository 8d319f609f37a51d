/*
 * Wraps a HyperADX native ad as a mediation custom banner: requestBannerAd asks the SDK for a
 * title, icon, main image and description, and on success hands the mediation listener a
 * NativeAdCarrier whose provider binds the loaded ad into whatever row the list gives it. The
 * loaded ad lives in the listener's closure, while the loader is kept in a field so that onDestroy
 * can detach its listener. A failure or an empty server id reaches the mediation listener as an
 * error code instead.
 */
package com.elnovik.viewadapters.v2.ads;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.mediation.MediationAdRequest;
import com.google.android.gms.ads.mediation.customevent.CustomEventBanner;
import com.google.android.gms.ads.mediation.customevent.CustomEventBannerListener;
import com.hyperadx.lib.sdk.nativeads.Ad;
import com.hyperadx.lib.sdk.nativeads.AdListener;
import com.hyperadx.lib.sdk.nativeads.HADNativeAd;
import com.elnovik.utilities.Constants;
import com.elnovik.utilities.ImageLoader;
import com.elnovik.utilities.LogUtils;

/**
 * HyperADX native ad in a NativeAdCarrier (view types 117 large cover and 118 collapsed). Texts and
 * images are bound on every bind; the row is registered for the ad's clicks and impressions.
 */
public class NativeHyperAdsAdapter implements CustomEventBanner {

    /**
     * The loader of the current request. onDestroy sets it to null; the bind code also goes
     * through this field to register rows.
     */
    private HADNativeAd nativeAd;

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

        nativeAd = new HADNativeAd(context, serverId);
        // The assets requested here are the ones bound below: title, icon for the collapsed cover
        // and brand logo, main for the large cover, and description.
        nativeAd.setContent("title,icon,main,description");
        nativeAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded(final Ad ad) {
                // A new carrier is built for each successful load, and its provider reads the
                // loaded ad through the closure rather than through a field.
                NativeAdCarrier carrier = new NativeAdCarrier(context);
                carrier.setRealAdProvider(new NativeAdCarrier.RealAdViewProvider() {
                    @Override
                    public int getItemViewType() {
                        // The choice is made again on each call, so the view type follows whatever
                        // isCollapsed reports for this context and bundle at that moment.
                        return isCollapsed(context, bundle) ? Constants.ViewTypes.HYPER_COLLAPSED : Constants.ViewTypes.HYPER;
                    }

                    @Override
                    public void onBindViewHolder(int position, NativeAdViewHolder vh) {
                        // This runs before any ad text is set, so the title, description and call
                        // to action below are written after it.
                        applyItemViewChanges(bundle, vh);
                        vh.title.setText(ad.getTitle());
                        // Only the title is written without a null check, so every layout bound
                        // here needs a title view; description and action may be absent.
                        if (vh.description != null) {
                            vh.description.setText(ad.getDescription());
                        }
                        // With no call to action the action view keeps its earlier text, whether
                        // that comes from the layout or from a previous bind.
                        if (vh.action != null && ad.getCta() != null) {
                            vh.action.setText(ad.getCta());
                        }
                        // Collapsed rows show the icon in the cover slot, large ones the main image.
                        String coverUrl = isCollapsed(context, bundle) ? ad.getIcon_url() : ad.getImage_url();
                        if (vh.cover != null) {
                            if (TextUtils.isEmpty(coverUrl)) {
                                // Rows are recycled, so the VISIBLE branch below has to undo this
                                // hiding for a later ad that does have an image.
                                vh.cover.setVisibility(View.GONE);
                            } else {
                                vh.cover.setVisibility(View.VISIBLE);
                                if (ImageLoader.canDisplayLargeImages()) {
                                    // The cast requires the cover view of every layout bound here
                                    // to be an ImageView.
                                    Glide.with(context).load(coverUrl).into((ImageView) vh.cover);
                                } else {
                                    // Glide decodes at 70% of the target size here; a 300×200 px
                                    // cover slot loads as 210×140.
                                    Glide.with(context).load(coverUrl).sizeMultiplier(0.7f).into((ImageView) vh.cover);
                                }
                            }
                        }
                        // A collapsed row already shows the icon as its cover, so the brand logo
                        // is loaded only in large rows.
                        if (vh.brandLogo != null && !isCollapsed(context, bundle) && !TextUtils.isEmpty(ad.getIcon_url())) {
                            Glide.with(context).load(ad.getIcon_url()).into(vh.brandLogo);
                        }
                        // Registration is repeated on every bind, because a recycled row may now
                        // hold this ad.
                        nativeAd.registerViewForInteraction(ad, vh.root);
                    }

                    @Override
                    public Object getRealNativeAd() {
                        return ad;
                    }

                    @Override
                    String getProviderName() {
                        return "Hyper";
                    }
                });
                // The carrier goes to the mediation listener as the banner view.
                listener.onAdLoaded(carrier);
            }

            @Override
            public void onError(Ad ad, String error) {
                LogUtils.LOG_MONETIZATION("Hyper", "Native ad failed to load: " + error);
                // The SDK's error text is only logged; mediation always receives code 0 for a
                // failed load.
                listener.onAdFailedToLoad(0);
            }

            @Override
            public void onAdClicked() {
            }
        });
        // The listener must already be set when the load starts, since the result arrives only
        // through it.
        nativeAd.loadAd();
    }

    /**
     * Detaches the listener, so a late load result does not reach this adapter.
     */
    @Override
    public void onDestroy() {
        if (nativeAd != null) {
            nativeAd.setAdListener(null);
            // With the field cleared, a second onDestroy call passes over the block.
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
