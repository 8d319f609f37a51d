/*
 * Holds the ad-network setup for one ad type: the networks from an NFA response, a cap limiter for
 * the matching ad unit, and lazily created Facebook, Sharethrough and Flurry factories. The
 * constructor runs init, but the factories stay null until initFactories walks the network list.
 * Until then the getters return null and restoreAd does nothing. Callers step through networks
 * with getNextNetwork and the positional getters. On teardown they pass their ad stock to
 * onDestroy so unshown ads return to their factories.
 */
package com.elnovik.nfa;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.flurry.android.ads.FlurryAdNative;
import com.elnovik.viewadapters.v2.ads.FacebookAdFactory;
import com.elnovik.viewadapters.v2.ads.FlurryAdFactory;
import com.elnovik.viewadapters.v2.ads.NativeAd;
import com.elnovik.viewadapters.v2.ads.NativeAdsManager;
import com.elnovik.viewadapters.v2.ads.SharethroughAdFactory;

import java.util.Iterator;
import java.util.List;
import java.util.PriorityQueue;

public class NFADelegate {
    /**
     * getNextNetwork moves on only once retries exceeds this value.
     */
    public static final int RETRIES_PER_NETWORK = 1;
    List<Network> networks;
    @Nullable
    private SharethroughAdFactory sharethroughAdFactory;
    @Nullable
    private FacebookAdFactory facebookAdFactory;
    @Nullable
    private FlurryAdFactory flurryAdFactory;

    private Context context;
    private final NativeAdsManager adsManager;
    private CapLimiter adUnitCapLimiter;

    public NFADelegate(@NonNull Context context, NFAResponse response, int format, NativeAdsManager adsManager) {
        this.context = context;
        this.adsManager = adsManager;
        init(response, format);
    }

    @Nullable
    public SharethroughAdFactory getSharethroughAdFactory() {
        return sharethroughAdFactory;
    }

    @Nullable
    public FacebookAdFactory getFacebookAdFactory() {
        return facebookAdFactory;
    }

    @Nullable
    public FlurryAdFactory getFlurryAdFactory() {
        return flurryAdFactory;
    }

    /**
     * Each factory is created at most once; later calls with another placement are ignored.
     */
    void initFacebookAdFactory(String facebookPlacementId) {
        if (facebookAdFactory == null) {
            facebookAdFactory = FacebookAdFactory.getInstance(context, facebookPlacementId);
        }
    }

    void initSharethroughFactory(String shareThroughPlacementKey) {
        if (sharethroughAdFactory == null) {
            sharethroughAdFactory = SharethroughAdFactory.getInstance(context, shareThroughPlacementKey);
        }
    }

    void initFlurryFactory(String flurryPlacementKey) {
        if (flurryAdFactory == null) {
            flurryAdFactory = FlurryAdFactory.getInstance(context, flurryPlacementKey);
        }
    }

    public void init(NFAResponse nfaResponse, int adType) {

        // The cap limiter is keyed by the ad unit that ConfigFetcher maps to this ad type.
        final String adUnit = ConfigFetcher.getAdUnit(adType);
        networks = nfaResponse.getNetworks();
        adUnitCapLimiter = new CapLimiter(adUnit, nfaResponse.getCapLimit());
    }

    public void initFactories() {
        for (Network network : networks) {
            // Names match case-insensitively; a network matching none of the three names creates
            // no factory.
            if ("Facebook".equalsIgnoreCase(network.getNetworkName())) {
                initFacebookAdFactory(network.getCustomFields().getPlacementID());
            }

            if ("Sharethrough".equalsIgnoreCase(network.getNetworkName())) {
                initSharethroughFactory(network.getCustomFields().getPlacementKey());
            }

            if ("Flurry".equalsIgnoreCase(network.getNetworkName())) {
                initFlurryFactory(network.getCustomFields().getPlacementID());
            }
        }
    }

    public void onDestroy(PriorityQueue<NativeAd> stock) {
        if (stock != null) {
            Iterator<NativeAd> iterator = stock.iterator();
            while (iterator.hasNext()) {
                NativeAd ad = iterator.next();
                // Ads whose impression was already recorded stay in the queue; the rest leave it,
                // and their underlying SDK ads go back to a factory.
                if (!ad.isImpressionRecorded()) {
                    Object realAd = ad.getRealAd();
                    restoreAd(realAd);
                    iterator.remove();
                }
            }
        }
    }

    private void restoreAd(Object realAd) {
        // Only Facebook and Flurry objects are restored, and only when their factory exists;
        // anything else is just dropped from the stock.
        if (realAd instanceof com.facebook.ads.NativeAd && facebookAdFactory != null) {
            facebookAdFactory.restoreAd((com.facebook.ads.NativeAd) realAd);
        } else if (realAd instanceof FlurryAdNative && flurryAdFactory != null) {
            flurryAdFactory.restoreAd((FlurryAdNative) realAd);
        }
    }

    public boolean hasReachedAdUnitCapLimit() {
        return adUnitCapLimiter != null && adUnitCapLimiter.hasReachedCap();
    }

    public Network getNextNetwork(int retries, Network currentNetwork) {
        if (retries > RETRIES_PER_NETWORK) {
            final int index = networks.indexOf(currentNetwork);
            // Wraps around the list: with networks A, B, C, current C and retries 2, index 2 gives
            // (2 + 1) % 3 = 0, so A. A network absent from the list gives index -1 and thus the
            // first network.
            currentNetwork = networks.get((index + 1) % networks.size());
        }

        return currentNetwork;
    }

    @Nullable
    public Network getNetworksAt(int i) {
        return i < networks.size() ? networks.get(i) : null;
    }

    public int getBestPriority() {
        // Reads the first network, and below the last, so these are best and worst priority only
        // if the response lists networks in priority order; an empty list throws.
        return networks.get(0).getPriority();
    }

    public int getMaxNetworkPriority() {
        return networks.get(networks.size() - 1).getPriority();
    }

    @Nullable
    public Network getNetworkWithFilledAds() {
        // Factories are checked in a fixed order, Facebook then Sharethrough then Flurry, and the
        // first with ads wins; null is returned if that name is missing from the network list.
        if (facebookAdFactory != null && facebookAdFactory.hasAds()) {
            return getNetworkWithName("Facebook");
        }

        if (sharethroughAdFactory != null && sharethroughAdFactory.hasAds()) {
            return getNetworkWithName("Sharethrough");
        }

        if (flurryAdFactory != null && flurryAdFactory.hasAds()) {
            return getNetworkWithName("Flurry");
        }

        return null;
    }

    @Nullable
    private Network getNetworkWithName(String networkName) {
        for (Network network : networks) {
            if (networkName.equalsIgnoreCase(network.getNetworkName())) {
                return network;
            }
        }

        return null;
    }

}
