/*
 * Adapts Sharethrough native ads, served from a shared SharethroughAdFactory, to the mediation
 * custom-banner interface. requestBannerAd resolves a placement key; when the factory has an
 * unused ad, it takes one and gives this adapter a slot number. It then reports a NativeAdCarrier
 * whose provider puts the Sharethrough creative into the row's BasicAdView at that slot. The
 * request's context, bundle and listener are kept in fields for onAdLoaded, and every failure is
 * reported with code 1.
 */
package com.elnovik.viewadapters.v2.ads;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.CardView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.mediation.MediationAdRequest;
import com.google.android.gms.ads.mediation.customevent.CustomEventBanner;
import com.google.android.gms.ads.mediation.customevent.CustomEventBannerListener;
import com.elnovik.R;
import com.elnovik.nfa.Network;
import com.elnovik.utilities.Constants;
import com.elnovik.utilities.LogUtils;
import com.sharethrough.sdk.BasicAdView;
import com.sharethrough.sdk.Sharethrough;

public class NativeSharethroughAdsAdapter implements CustomEventBanner {

    /**
     * Shared by all instances and advanced by 5 for each loaded ad, so each adapter gets its own
     * slot: the first gets 5, the second 10.
     */
    private static int dummyPosition = 0;
    private int assignedDummyPosition;

    private final Network network;
    private final SharethroughAdFactory factory;

    private Context context;
    private Bundle bundle;
    private CustomEventBannerListener listener;
    private String serverParameter;

    public NativeSharethroughAdsAdapter(Network network, SharethroughAdFactory factory) {
        this.network = network;
        this.factory = factory;
    }

    @Override
    public void requestBannerAd(Context context, CustomEventBannerListener listener, String serverParameter, AdSize adSize, MediationAdRequest mediationAdRequest, Bundle bundle) {
        this.listener = listener;
        this.serverParameter = serverParameter;
        this.context = context;
        this.bundle = bundle;

        // An empty server parameter falls back to the network's placement key; if both are empty,
        // or there is no factory, the request fails with code 1.
        String placementKey = serverParameter;
        if (TextUtils.isEmpty(placementKey)) {
            if (network != null)
                placementKey = network.getCustomFields().getPlacementKey();
        }

        if (factory != null && !TextUtils.isEmpty(placementKey)) {
            // hasAds may start a new fetch as a side effect when no unused ads remain.
            if (factory.hasAds()) {
                // Marks one ready ad as taken before reporting, so the factory's count of unused
                // ads drops by one.
                factory.incAdUsed();

                dummyPosition += 5;
                assignedDummyPosition = dummyPosition;
                onAdLoaded();
            } else {
                onAdFailed();
            }
        } else {
            listener.onAdFailedToLoad(1);
        }
    }

    public void onDestroy() {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onAdLoaded() {
        // Relies on the fields stored by requestBannerAd, so it must run after that call.
        final NativeAdCarrier carrier = getNativeAdCarrier(context, factory.getSharethrough(), bundle);

        if (listener != null) {
            listener.onAdLoaded(carrier);
        }
    }

    @NonNull
    public NativeAdCarrier getNativeAdCarrier(final Context context, final Sharethrough sharethrough, final Bundle bundle) {
        NativeAdCarrier carrier = new NativeAdCarrier(context);
        NativeAdCarrier.RealAdViewProvider provider = new NativeAdCarrier.RealAdViewProvider() {

            public void onBindViewHolder(int position, NativeAdViewHolder viewHolder) {
                applyItemViewChanges(bundle, viewHolder);
                LogUtils.LOG_MONETIZATION("Sharethrough ", "position %d", assignedDummyPosition);
                // The row root is cast to BasicAdView, and the creative is placed by this
                // adapter's slot number, not by the list position.
                sharethrough.putCreativeIntoAdView((BasicAdView) viewHolder.root, assignedDummyPosition);
                // Checked after the creative is placed, so an empty description is hidden and a
                // filled one is shown.
                if (viewHolder.description != null) {
                    if (TextUtils.isEmpty(viewHolder.description.getText())) {
                        viewHolder.description.setVisibility(View.GONE);
                    } else {
                        viewHolder.description.setVisibility(View.VISIBLE);
                    }
                }
            }

            public int getItemViewType() {
                return getListMode(context, bundle) == Constants.MODE_COLLAPSED ? Constants.ViewTypes.SHARETHROUGH_COLLAPSED : Constants.ViewTypes.SHARETHROUGH;
            }

            public String priorityString() {
                return null;
            }

            public String getProviderName() {
                return NativeSharethroughAdsAdapter.this.getFlurryName();
            }

            @Override
            public boolean readyToShowAd(int position) {
                if (super.readyToShowAd(position)) {
                    // Ready only when the base check passes and Sharethrough has an ad for this
                    // slot or any ad ready to show.
                    if (sharethrough.isAdAtPosition(assignedDummyPosition) || sharethrough.getNumberOfAdsReadyToShow() > 0)
                        return true;
                }
                return false;
            }

            public Object getRealNativeAd() {
                return null;
            }
        };

        carrier.setRealAdProvider(provider);
        return carrier;
    }

    public void onAdFailed() {
        if (listener != null) {
            listener.onAdFailedToLoad(1);
        }
    }

    /**
     * Protected, so subclasses can change the provider name returned by the carrier.
     */
    protected String getFlurryName() {
        return "Sharethrough";
    }

    /**
     * Binds the view holder fields to children of a Sharethrough ad view by resource id; a view
     * missing from the layout leaves its field null.
     */
    public static void initializeSharethroughViewHolder(BasicAdView brandAdView, NativeAdViewHolder viewHolder) {
        viewHolder.card = brandAdView.findViewById(R.id.ad_card);
        viewHolder.action = brandAdView.findViewById(R.id.ad_action);
        viewHolder.cover = brandAdView.findViewById(R.id.ad_cover);
        viewHolder.coverParent = brandAdView.findViewById(R.id.cover_parent);
        viewHolder.title = brandAdView.findViewById(R.id.ad_title);
        viewHolder.sponsor = brandAdView.findViewById(R.id.sponsor);
        viewHolder.description = brandAdView.findViewById(R.id.ad_description);
        viewHolder.container = brandAdView.findViewById(R.id.ad_container);
        viewHolder.bottomDivider = brandAdView.findViewById(R.id.bottom_divider);
        viewHolder.starsContainer = brandAdView.findViewById(R.id.stars_container);
        viewHolder.brandLogo = brandAdView.findViewById(R.id.brand_logo);
        viewHolder.category = brandAdView.findViewById(R.id.category);
    }
}
