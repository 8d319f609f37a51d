/*
 * Serves as a Google Mobile Ads custom-event banner that actually loads a native ad from an
 * ad-manager (DFP) unit. requestBannerAd takes the unit path from the server parameter or else
 * from the Network's custom fields, and requests both app-install and content formats. Each loaded
 * ad is wrapped in a NativeAdCarrier whose provider binds it into a DFPViewHolder, picking a
 * collapsed or expanded view type from the bundle. The latest ad of each format is kept in a field
 * so that onDestroy can release it.
 */
package com.elnovik.viewadapters.v2.ads;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.formats.NativeAdOptions;
import com.google.android.gms.ads.formats.NativeAppInstallAd;
import com.google.android.gms.ads.formats.NativeAppInstallAdView;
import com.google.android.gms.ads.formats.NativeContentAd;
import com.google.android.gms.ads.formats.NativeContentAdView;
import com.google.android.gms.ads.mediation.MediationAdRequest;
import com.google.android.gms.ads.mediation.customevent.CustomEventBanner;
import com.google.android.gms.ads.mediation.customevent.CustomEventBannerListener;
import com.elnovik.R;
import com.elnovik.nfa.Network;
import com.elnovik.utilities.Constants;
import com.elnovik.utilities.ImageLoader;

/**
 * The mediation SDK drives this object through requestBannerAd, onPause, onResume and onDestroy.
 */
public class NativeDFPAdapter implements CustomEventBanner { 

    Network network;
    /**
     * Each field holds only the most recent ad of its format; an earlier one is replaced without
     * being destroyed here.
     */
    NativeAppInstallAd appInstallAd;
    NativeContentAd contentAd;
    
    public NativeDFPAdapter(Network network) {
        this.network = network;
    }

    @Override
    public void requestBannerAd(final Context context, final CustomEventBannerListener listener, String serverParameter, AdSize adSize, MediationAdRequest mediationAdRequest, final Bundle bundle) {
        // A non-empty server parameter wins; the network's configured path is the fallback.
        String dfpPath = serverParameter;
        if (TextUtils.isEmpty(dfpPath) && network != null) {
            dfpPath = network.getCustomFields().getDfpPath();
        }
        if (!TextUtils.isEmpty(dfpPath)) {
            // Image URLs are requested instead of downloaded drawables, which is why every image
            // below is loaded by URI through Glide.
            AdLoader adLoader = new AdLoader.Builder(context, dfpPath)
                    .forAppInstallAd(new NativeAppInstallAd.OnAppInstallAdLoadedListener() {
                        @Override
                        public void onAppInstallAdLoaded(NativeAppInstallAd appInstallAd) {
                            // The carrier, not the SDK ad, is what reaches the mediation listener
                            // as the loaded view.
                            listener.onAdLoaded(createAppInstallCarrier(context, bundle,appInstallAd));
                        }
                    })
                    .forContentAd(new NativeContentAd.OnContentAdLoadedListener() {
                        @Override
                        public void onContentAdLoaded(NativeContentAd nativeContentAd) {
                            listener.onAdLoaded(createContentAdCarrier(context, bundle, nativeContentAd));
                        }
                    }).withAdListener(new AdListener() {
                        @Override
                        public void onAdFailedToLoad(int i) {
                            // The SDK's error code is passed through unchanged.
                            listener.onAdFailedToLoad(i);
                        }
                    })
                    .withNativeAdOptions(new NativeAdOptions.Builder().setReturnUrlsForImageAssets(true).build())
                    .build();

            adLoader.loadAd(new PublisherAdRequest.Builder().build());
        } else {
            // Without any unit path, no request is made and the failure is reported right away
            // with code 0.
            listener.onAdFailedToLoad(0);
        }




    }

    /**
     * The bound view layout must have a NativeAppInstallAdView as its container, because
     * onBindViewHolder casts to it.
     */
    private NativeAdCarrier createAppInstallCarrier(final Context context, final Bundle bundle, final NativeAppInstallAd appInstallAd) {
        final NativeAdCarrier carrier = new NativeAdCarrier(context);
        // Stored so that onDestroy can destroy it later.
        this.appInstallAd = appInstallAd;
        carrier.setRealAdProvider(new NativeAdCarrier.RealAdViewProvider() {
            @Override
            String getProviderName() {
                return "DFP_APP_INSTALL";
            }

            @Override
            public void onBindViewHolder(int position, NativeAdViewHolder holder) {
                // Works only when the holder was created as a DFPViewHolder for this carrier's
                // view type.
                DFPViewHolder viewHolder = (DFPViewHolder) holder;
                NativeAppInstallAdView adView = (NativeAppInstallAdView) viewHolder.container;
                applyItemViewChanges(bundle, viewHolder);
                adView.setNativeAd(appInstallAd);
                adView.setBodyView(viewHolder.description);
                adView.setCallToActionView(viewHolder.action);
                adView.setHeadlineView(viewHolder.title);
                adView.setImageView(viewHolder.cover);
                adView.setStarRatingView(viewHolder.starsContainer);
                adView.setIconView(viewHolder.brandLogo);
                viewHolder.title.setText(appInstallAd.getHeadline());
                viewHolder.description.setText(appInstallAd.getBody());

                viewHolder.action.setText(appInstallAd.getCallToAction());
                if (viewHolder.storeView != null) {
                    adView.setStoreView(viewHolder.storeView);
                    viewHolder.storeView.setText(appInstallAd.getStore());
                }

                // The collapsed layout shows the app icon in the cover slot; the expanded layout
                // shows the first large image.
                if (isCollapsed(context, bundle)) {
                    if (appInstallAd.getIcon() != null)
                        Glide.with(context).load(appInstallAd.getIcon().getUri()).fitCenter().into((ImageView) viewHolder.cover);
                } else {
                    // A missing or empty image list hides the cover instead of leaving stale
                    // content.
                    if (appInstallAd.getImages() == null || appInstallAd.getImages().isEmpty()) {
                        viewHolder.cover.setVisibility(View.GONE);
                    } else {
                        viewHolder.cover.setVisibility(View.VISIBLE);
                        String url = appInstallAd.getImages().get(0).getUri().toString();
                        // On devices that cannot display large images, Glide decodes at 70% of the
                        // target size.
                        if (ImageLoader.canDisplayLargeImages()) {
                            Glide.with(context).load(url).fitCenter().into((ImageView) viewHolder.cover);
                        } else {
                            Glide.with(context).load(url).fitCenter().sizeMultiplier(0.7f).into((ImageView) viewHolder.cover);
                        }
                    }
                }

            }

            // The view type follows isCollapsed, so the adapter inflates the matching layout
            // before binding.
            @Override
            public int getItemViewType() {
                // collapsed : expanded app install view type
                return isCollapsed(context, bundle) ? Constants.ViewTypes.DFP_APP_INSTALL_COLLAPSED : Constants.ViewTypes.DFP_APP_INSTALL;
            }

            @Override
            public Object getRealNativeAd() {
                // Callers get null here, so the SDK ad is reachable only through this adapter.
                return null;
            }
        });
        return carrier;
    }

    private NativeAdCarrier createContentAdCarrier(final Context context, final Bundle bundle, final NativeContentAd contentAd) {
        final NativeAdCarrier carrier = new NativeAdCarrier(context);
        // Kept for onDestroy, like the app-install ad.
        this.contentAd = contentAd;

        carrier.setRealAdProvider(new NativeAdCarrier.RealAdViewProvider() {
            @Override
            String getProviderName() {
                return "DFP_AD_CONTENT";
            }

            @Override
            public void onBindViewHolder(int position, NativeAdViewHolder holder) {
                DFPViewHolder viewHolder = (DFPViewHolder) holder;
                NativeContentAdView adView = (NativeContentAdView) viewHolder.container;

                applyItemViewChanges(bundle, viewHolder);
                adView.setNativeAd(contentAd);
                adView.setBodyView(viewHolder.description);
                adView.setCallToActionView(viewHolder.action);
                adView.setHeadlineView(viewHolder.title);
                adView.setImageView(viewHolder.cover);

                viewHolder.title.setText(contentAd.getHeadline());
                viewHolder.description.setText(contentAd.getBody());
                viewHolder.action.setText(contentAd.getCallToAction());


                // The advertiser and logo views are optional; they are registered and filled only
                // when the layout has them.
                if (viewHolder.advertiseView != null) {
                    adView.setAdvertiserView(viewHolder.advertiseView);
                    viewHolder.advertiseView.setText(contentAd.getAdvertiser());

                }
                if (viewHolder.brandLogo != null && contentAd.getLogo() != null) {
                    Glide.with(context).load(contentAd.getLogo().getUri()).fitCenter().into(viewHolder.brandLogo);
                }

                if (contentAd.getImages() == null || contentAd.getImages().isEmpty()) {
                    viewHolder.cover.setVisibility(View.GONE);
                } else {
                    viewHolder.cover.setVisibility(View.VISIBLE);
                    String url = contentAd.getImages().get(0).getUri().toString();
                    if (ImageLoader.canDisplayLargeImages()) {
                        Glide.with(context).load(url).fitCenter().into((ImageView) viewHolder.cover);
                    } else {
                        Glide.with(context).load(url).fitCenter().sizeMultiplier(0.7f).into((ImageView) viewHolder.cover);
                    }
                }
            }

            @Override
            public int getItemViewType() {
                // collapsed : expanded content ad view type
                return isCollapsed(context, bundle) ? Constants.ViewTypes.DFP_CONTENT_AD_COLLAPSED : Constants.ViewTypes.DFP_CONTENT_AD;

            }

            @Override
            public Object getRealNativeAd() {
                return null;
            }
        });
        return carrier;
    }

    @Override
    public void onDestroy() {

        // Each destroyed ad's field is set to null, so a second onDestroy does nothing.
        if (contentAd != null) {
            contentAd.destroy();
            contentAd = null;
        }

        if (appInstallAd != null) {
            appInstallAd.destroy();
            appInstallAd = null;
        }

    }

    @Override
    public void onPause() {

    }

    @Override
    public void onResume() {

    }

    /**
     * Adds the views that only DFP layouts use; findViewById gives null when the layout lacks
     * them, and the binders check for that.
     */
    public static class DFPViewHolder extends NativeAdViewHolder {
        TextView advertiseView;
        TextView storeView;

        public DFPViewHolder(View v) {
            super(v);
            advertiseView = (TextView) v.findViewById(R.id.ad_advertiser);
            storeView = (TextView) v.findViewById(R.id.ad_storeview);
        }
    }
}
