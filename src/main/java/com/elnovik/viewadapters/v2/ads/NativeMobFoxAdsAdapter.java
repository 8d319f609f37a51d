/*
 * Adapts the MobFox native SDK to the Google mediation custom-banner interface. requestBannerAd
 * starts a Native load for the placement id passed as serverId. When the SDK reports the ad ready,
 * the ad is wrapped in a NativeAdCarrier, and the carrier's provider fills a NativeAdViewHolder
 * with the ad's texts and images. Success reaches the mediation listener as that carrier, and
 * failure as an error code. The CustomEventNative received on load is kept in a field so binding
 * can register the clicked view and onDestroy can unregister it; onDestroy also detaches the
 * listener from the Native loader.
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
import com.mobfox.sdk.customevents.CustomEventNative;
import com.mobfox.sdk.nativeads.ImageItem;
import com.mobfox.sdk.nativeads.Native;
import com.mobfox.sdk.nativeads.NativeListener;
import com.mobfox.sdk.nativeads.TextItem;
import com.elnovik.utilities.Constants;
import com.elnovik.utilities.ImageLoader;
import com.elnovik.utilities.LogUtils;

import java.util.List;

public class NativeMobFoxAdsAdapter implements CustomEventBanner {

    /**
     * Loader for the current request; replaced on each requestBannerAd call and set to null in
     * onDestroy.
     */
    private Native nativeAd;
    /**
     * Set when an ad becomes ready; used to register the click view on every bind and cleared with
     * a null registration in onDestroy.
     */
    private CustomEventNative event;

    public void requestBannerAd(final Context context, final CustomEventBannerListener listener, String serverId, AdSize adSize, MediationAdRequest mediationAdRequest, final Bundle bundle) {
        // An empty or null serverId fails at once with code 1, the AdMob invalid-request code,
        // without creating a loader.
        if (!TextUtils.isEmpty(serverId)) {
            nativeAd = new Native(context);
            nativeAd.setListener(new NativeListener() {
                // The nativeAd parameter shadows the field, so inside the provider below nativeAd
                // is the loaded MobFox ad, not the loader.
                public void onNativeReady(Native aNative, final CustomEventNative customEventNative, final com.mobfox.sdk.nativeads.NativeAd nativeAd) {

                    event = customEventNative;
                    NativeAdCarrier carrier = new NativeAdCarrier(context);
                    NativeAdCarrier.RealAdViewProvider provider = new NativeAdCarrier.RealAdViewProvider(){
                        public String priorityString() {
                            return null;
                        }

                        public String getProviderName() {
                            return "MobFox";
                        }

                        public Object getRealNativeAd() {
                            return null;
                        }

                        // Belongs to each provider, so each loaded ad fires its trackers once
                        // however many times its row is rebound.
                        private boolean trackersFired;

                        // Runs on every bind. The click view is registered each time, but the
                        // trackers are fired only on the first bind.
                        public void onBindViewHolder(int position, final NativeAdViewHolder viewHolder) {
                            applyItemViewChanges(bundle, viewHolder);

                            event.registerViewForInteraction(viewHolder.root);


                            if (!trackersFired) {
                                trackersFired = true;
                                nativeAd.fireTrackers(context);
                            }


                            // Texts are matched by type: title, desc and ctatext go to the title,
                            // description and action views; other types, and null or empty types,
                            // are ignored.
                            List<TextItem> texts = nativeAd.getTexts();
                            if (texts != null && !texts.isEmpty()) {
                                for (TextItem item : texts) {
                                    if (item != null) {
                                        String type = item.getType();
                                        if (!TextUtils.isEmpty(type)) {
                                            if ("title".equals(type)) {
                                                viewHolder.title.setText(item.getText());
                                            } else if ("desc".equals(type)) {
                                                viewHolder.description.setText(item.getText());
                                            } else if ("ctatext".equals(type)) {
                                                viewHolder.action.setText(item.getText());
                                            }
                                        }
                                    }
                                }
                            }


                            // Both image types make the cover visible; an icon image loads into
                            // the brand logo, while a main image loads into the cover, which is
                            // cast to ImageView.
                            List<ImageItem> images = nativeAd.getImages();
                            if (images != null && !images.isEmpty()) {
                                for (ImageItem item : images) {
                                    if (item != null) {
                                        String type = item.getType();
                                        String imageURL = item.getUrl();
                                        if (!TextUtils.isEmpty(type))
                                        {
                                            if ("icon".equals(type)) {
                                                viewHolder.cover.setVisibility(View.VISIBLE);
                                                // When large images can't be shown, Glide's
                                                // sizeMultiplier(0.7f) loads at 70% of the target
                                                // size, e.g. a 100x100 px view gets a 70x70 px
                                                // bitmap.
                                                if (ImageLoader.canDisplayLargeImages()) {
                                                    Glide.with(context)
                                                            .load(imageURL)
                                                            .into(viewHolder.brandLogo);
                                                } else {
                                                    Glide.with(context)
                                                            .load(imageURL)
                                                            .sizeMultiplier(0.7f)
                                                            .into(viewHolder.brandLogo);
                                                }
                                            } else if ("main".equals(type)) {
                                                viewHolder.cover.setVisibility(View.VISIBLE);
                                                if (ImageLoader.canDisplayLargeImages()) {
                                                    Glide.with(context)
                                                            .load(imageURL)
                                                            .into((ImageView) viewHolder.cover);
                                                } else {
                                                    Glide.with(context)
                                                            .load(imageURL)
                                                            .sizeMultiplier(0.7f)
                                                            .into((ImageView) viewHolder.cover);
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }

                        public int getItemViewType() {
                            // The view type follows the bundle's collapsed state, read each time
                            // the view type is requested.
                            boolean collapsedMode = isCollapsed(context, bundle);

                            return collapsedMode ? Constants.ViewTypes.MOBFOX_COLLAPSED : Constants.ViewTypes.MOBFOX;
                        }
                    };


                    // The provider is attached before the carrier reaches the listener, so the
                    // first bind already has the ad's content.
                    carrier.setRealAdProvider(provider);
                    listener.onAdLoaded(carrier);
                }

                public void onNativeClick(com.mobfox.sdk.nativeads.NativeAd nativeAd) {
                }

                public void onNativeError(Exception e) {
                    if (e != null && e.getMessage() != null)
                        LogUtils.LOG_MONETIZATION("MobFox", e.getMessage());
                    // Any load error maps to code 0, the AdMob internal-error code; the message is
                    // logged only when one is present.
                    listener.onAdFailedToLoad(0);
                }
            });
            // The outcome is reported through the listener set above, not through this call.
            nativeAd.load(serverId);
        } else {
            listener.onAdFailedToLoad(1);
        }
    }

    /**
     * Detaches the listener so later SDK callbacks no longer reach the mediation listener, and
     * clears the click-view registration.
     */
    public void onDestroy() {
        if (null != nativeAd) {
            nativeAd.setListener(null);
        }

        if (event != null) {
            event.registerViewForInteraction(null);
        }

        // Only the loader reference is cleared here; event keeps its last value until a new ad
        // replaces it.
        nativeAd = null;
    }

    public void onResume() {
    }

    public void onPause() {
    }
}
