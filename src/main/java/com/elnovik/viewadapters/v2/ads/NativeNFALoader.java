/*
 * Loads one native ad for an ad type by walking through the networks supplied by NativeAdsManager,
 * with retries. loadAd wraps the caller's AdListener in a CustomEventBannerListener. requestForAd
 * then picks an adapter, preferring a network the manager reports as already filled, and asks it
 * for a banner. Every failure, including one raised before any request is sent, goes to retry.
 * retry chooses the next network by retry count and schedules another requestForAd on the main
 * thread. Per-network and per-ad-unit cap limiters are rebuilt whenever the network changes, and
 * recordManualImpression feeds them; destroy stops pending and future retries.
 */
package com.elnovik.viewadapters.v2.ads;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.view.View;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.mediation.customevent.CustomEventBanner;
import com.google.android.gms.ads.mediation.customevent.CustomEventBannerListener;
import com.elnovik.nfa.CapLimiter;
import com.elnovik.nfa.ConfigFetcher;
import com.elnovik.nfa.Network;
import com.elnovik.utilities.LogUtils;

public class NativeNFALoader implements NativeAdLoader {
    private Context mContext;
    private int adType;

    private Network network;

    /**
     * Both limiters are rebuilt in requestForAd when network differs from limiterNetwork, which
     * records the network they were built for.
     */
    protected CapLimiter mNetworkCapLimiter;
    protected CapLimiter mAdUnitCapLimiter;

    private View adView;
    private AdListener adListener;
    private CustomEventBannerListener customListener;

    private final NativeAdsManager adsManager;

    /**
     * Retries on the current network; reset to 0 when retry switches network, while
     * totalRetryCount keeps growing and is shown by toString.
     */
    private int networkRetryCount;
    private int totalRetryCount;
    /**
     * Priority bound taken from the manager; retry gives up once the chosen network's priority
     * reaches it.
     */
    private int maxNetworkPriority;
    private Handler handler;
    private boolean destroyed;
    private CustomEventBanner adsAdapter;
    private Network limiterNetwork;

    public NativeNFALoader(Context ctx, NativeAdsManager manager) {
        // Starts with the manager's first network.
        this(ctx, manager, manager.getNetworksAt(0));
    }

    public NativeNFALoader(Context ctx, NativeAdsManager manager, Network network) {
        this.adsManager = manager;
        mContext = ctx;

        this.network = network;

        mAdUnitCapLimiter = new CapLimiter(network.getAdUnit(), network.getCapLimit());
        mNetworkCapLimiter = new CapLimiter(network);
        limiterNetwork = network;

        // Handler on the main looper, so delayed retries run on the UI thread and destroy can
        // cancel every pending one.
        handler = new Handler(Looper.getMainLooper());
        maxNetworkPriority = manager.getMaxNetworkPriority();
    }

    @Override
    public void setAdType(int type) {
        adType = type;
    }

    @Override
    public void loadAd(AdListener listener) {
        this.adListener = listener;

        // A success stores the view and notifies the caller, while a failure notifies the caller
        // only when retry declines to schedule another attempt.
        customListener = new CustomEventBannerListener() {
            @Override
            public void onAdLoaded(View view) {
                LogUtils.LOGI(LogUtils.TAG_MONETIZATION, String.format("Loaded ad: %s %s", ConfigFetcher.adTypeToString(adType), network.getNetworkName()));

                adView = view;
                adListener.onAdLoaded();
            }

            @Override
            public void onAdFailedToLoad(int i) {
                if (!retry()) {
                    LogUtils.LOGI(LogUtils.TAG_MONETIZATION, String.format("Failed to load ad: %s %s)", ConfigFetcher.adTypeToString(adType), network.getNetworkName()));
                    adListener.onAdFailedToLoad(i);
                }
            }

            @Override public void onAdOpened() {}
            @Override public void onAdClicked() {}
            @Override public void onAdLeftApplication() {}
            @Override public void onAdClosed() {}
        };

        requestForAd();
    }

    private void requestForAd() {
        //check if corresponding network has some ad in the cache
        adsAdapter = getNetworkWithFilledAd();
        // Falls back to an adapter for the current network; this is still null for a network name
        // the factory doesn't know.
        if (adsAdapter == null)
            adsAdapter = NativeAdAdapterFactory.getNativeAdapter(network, adsManager);

        if (network != limiterNetwork) {
            limiterNetwork = network;
            mAdUnitCapLimiter = new CapLimiter(network.getAdUnit(), network.getCapLimit());
            mNetworkCapLimiter = new CapLimiter(network);
        }

        // A missing adapter, a reached network cap or a destroyed loader is reported through
        // customListener, so it goes through retry like a network failure; once destroyed, retry
        // returns false at once and the caller is told.
        if (adsAdapter == null || mNetworkCapLimiter.hasReachedCap() || destroyed)
            customListener.onAdFailedToLoad(0);
        else {
            LogUtils.LOGI(LogUtils.TAG_MONETIZATION, String.format("Loading ad: %s %s", ConfigFetcher.adTypeToString(adType), network.getNetworkName()));
            Bundle args = new Bundle();
            // The ad type reaches the adapter in the bundle under bundle_ad_type; the size and
            // mediation request are passed as null.
            args.putInt("bundle_ad_type", adType);

            adsAdapter.requestBannerAd(mContext, customListener, network.getCustomFields().getPlacementID(), null, null, args);
        }
    }

    /**
     * Side effect: switches this.network to the filled network, which requestForAd then uses for
     * the cap limiters, the log and the placement id.
     */
    private @Nullable CustomEventBanner getNetworkWithFilledAd() {
        Network filledAdNetwork = adsManager.getNetworkWithFilledAds();
        CustomEventBanner adsAdapter = null;
        if (filledAdNetwork != null) {
            this.network = filledAdNetwork;
            adsAdapter = NativeAdAdapterFactory.getNativeAdapter(network, adsManager);
        }
        return adsAdapter;
    }

    /**
     * Returns true when another attempt is scheduled and false when the caller should be told of
     * the failure; on false, network keeps its previous value.
     */
    private boolean retry() {
        if (destroyed)
            return false;

        totalRetryCount++;
        networkRetryCount++;

        Network lastNetwork = network;

        if (adsAdapter == null)
            // Without an adapter, move past this network's retries
            networkRetryCount = 2;
        // Example: the first failure on network A, with an adapter, passes count 1 and A. If the
        // manager returns A again, the next try waits 2000 ms; if it returns B, the count resets
        // to 0 and the try runs at once.
        network = adsManager.getNetworkByRetryCount(networkRetryCount, network);

        long delay = 2000L;
        if (network != null) {

            if (lastNetwork != network) {
                LogUtils.LOGI(LogUtils.TAG_MONETIZATION, "Changed network to  " + network.getNetworkName());
                delay = 0; // No need to wait since we are retrying for different network
                networkRetryCount = 0;
            }
        } else {
            network = lastNetwork;
            return false; // Give up
        }

        // A network at or above maxNetworkPriority is not tried; e.g. with a maximum of 3, a
        // network of priority 3 ends the retries.
        if (network.getPriority() >= maxNetworkPriority) {
            // We've reached the last priority level, and should not retry
            network = lastNetwork;
            return false;
        }

        LogUtils.LOGI(LogUtils.TAG_MONETIZATION, "Retrying ad request in " + delay + " ms");
        // The runnable destroys the previous adapter before requesting again, and requestForAd
        // always builds a new adapter for the next attempt.
        handler.postDelayed(new Runnable() {
            public void run() {
                if (adsAdapter != null)
                    adsAdapter.onDestroy();
                requestForAd();
            }
        }, delay);
        return true;
    }


    /**
     * Counts one impression against both the network cap and the ad unit cap.
     */
    @Override public void recordManualImpression() {
        mNetworkCapLimiter.recordImpression();
        mAdUnitCapLimiter.recordImpression();
    }

    @Override public boolean hasReachedNetworkCapLimit() {
        return mNetworkCapLimiter.hasReachedCap();
    }

    @Override public void destroy() {
        // Set first, so any failure callback arriving later ends with retry returning false.
        destroyed = true;

        if (adsAdapter != null) {
            adsAdapter.onDestroy();
        }

        // Removes every retry still pending on this handler.
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public View getAdView() {
        return adView;
    }

    @Override
    public void setAdView(View adView) {
        this.adView = adView;
    }

    public String toString() {
        // E.g. [MobFox,3] after three retries.
        return String.format("[%s,%d]", network.getNetworkName(), totalRetryCount);
    }

    public Network getNetwork() {
        return network;
    }

    public void setNetwork(Network network) {
        this.network = network;
    }

    public int getMaxNetworkPriority() {
        return maxNetworkPriority;
    }

    public void setMaxNetworkPriority(int maxNetworkPriority) {
        this.maxNetworkPriority = maxNetworkPriority;
    }

    /**
     * Maps the network name, ignoring case, to a new adapter, and returns null for an unknown
     * name. Facebook and FacebookSandwich use the same adapter class; FacebookSandwich gets no
     * factory and the flag set to true.
     */
    public static class NativeAdAdapterFactory {
        public static @Nullable CustomEventBanner getNativeAdapter(Network network, NativeAdsManager manager) {
            CustomEventBanner adapter = null;

            if (network.getNetworkName().equalsIgnoreCase("Facebook")) {
                adapter = new NativeFBAudienceAdsAdapter(manager.getFacebookAdFactory(), false);
            } else if (network.getNetworkName().equalsIgnoreCase("Flurry")) {
                adapter = new NativeFlurryAdsAdapter(manager.getFlurryAdFactory());
            } else if (network.getNetworkName().equalsIgnoreCase("Sharethrough")) {
                adapter = new NativeSharethroughAdsAdapter(network, manager.getSharethroughAdFactory());
            } else if (network.getNetworkName().equalsIgnoreCase("Admob")) {
                adapter = new NativeAdmobAdsAdapter();
            } else if (network.getNetworkName().equalsIgnoreCase("MoPub")) {
                adapter = new NativeMoPubAdapter();
            } else if (network.getNetworkName().equalsIgnoreCase("DFP_DS")) {
                adapter = new NativeDFPAdapter(network);
            } else if (network.getNetworkName().equalsIgnoreCase("Hyper")) {
                adapter = new NativeHyperAdsAdapter();
            } else if (network.getNetworkName().equalsIgnoreCase("MobFox")) {
                adapter = new NativeMobFoxAdsAdapter();
            }else if (network.getNetworkName().equalsIgnoreCase("FacebookSandwich")) {
                adapter = new NativeFBAudienceAdsAdapter(null, true);
            }

            return adapter;
        }
    }
}
