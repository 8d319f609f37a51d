package com.elnovik.viewadapters.v2.ads;

import android.content.Context;
import android.support.annotation.Nullable;
import android.view.View;

import com.google.android.gms.ads.AdListener;
import com.elnovik.grow.AnalyticsManager;
import com.elnovik.nfa.ConfigFetcher;
import com.elnovik.nfa.Network;
import com.elnovik.utilities.ViewUtils;

/**
 * Wraps one loader and tracks its load, impression and reuse state. Ads are ordered by network
 * priority.
 */
public class NativeAd implements Comparable<NativeAd> {

    /**
     * Process-wide counters summed over every instance.
     */
    public static int totalAdRequests = 0;
    public static int totalAdImpressions = 0;
    public static int totalAsFilled = 0;

    // Plain properties
    protected boolean isLoaded = false;
    protected boolean recyclable = true;
    protected boolean isLoading = false;
    protected boolean impressionRecorded;
    protected int priority;
    // Loading properties
    private int layoutMode;
    private int type;
    private NativeAdListener listener;
    private NativeAdCarrier.RealAdViewProvider provider;
    // Ad properties
    private NativeAdLoader nativeLoader;
    // Listener properties
    protected AdListener adListener = new AdListener() {
        @Override
        public void onAdFailedToLoad(int i) {
            // A failed ad can't be reused. The listener is still called, with isLoaded left false.
            recyclable = false;
            notifyListener();
            if (getNetwork() != null) {
                getNetwork().getNetworkName();
            }
        }

        @Override
        public void onAdLoaded() {
            // The listener is called on both success and failure, so it must check isLoaded.
            isLoaded = true;
            notifyListener();
            totalAsFilled++;
            if (getNetwork() != null) {
                getNetwork().getNetworkName();
            }
        }
    };

    /**
     * Creates an ad backed by a DFP loader.
     *
     * @param ctx The usual context reference
     */
    public NativeAd(Context ctx) {
        nativeLoader = new NativeDFPLoader(ctx);
        // Layout mode stays -1 until setLayoutMode is called.
        layoutMode = -1;
    }

    public NativeAd(Context ctx, NativeAdsManager adsManager) {
        nativeLoader = new NativeNFALoader(ctx, adsManager);
        layoutMode = -1;
    }

    public NativeAd(Context ctx, NativeAdsManager adsManager, Network firstNetwork) {
        nativeLoader = new NativeNFALoader(ctx, adsManager, firstNetwork);
        layoutMode = -1;
    }

    public boolean isImpressionRecorded() {
        return impressionRecorded;
    }

    /**
     * Sets the type of the ad that this view should fetch.
     *
     * @param adType the type of the ad to fetch
     */
    public void setAdType(int adType) {
        nativeLoader.setAdType(adType);
        type = adType;
    }

    /**
     * Request an ad to the corresponding loader. Must be called after having called {@link #setAdType(int)}.
     * Further calls are ignored once a request has been made.
     */
    public void loadAd() {
        // isLoading is never reset in this class, so each instance sends at most one request, even
        // after a failure.
        if (!isLoading) {
            isLoading = true;
            nativeLoader.loadAd(adListener);
            totalAdRequests++;
        }
    }

    /**
     * Loads the ad limiting the networks to the given maximum priority.
     * @param priority the maximum priority threshold
     */
    public void loadAd(int priority) {
        // The cap applies only to NFA loaders; other loaders ignore it, and so does an instance
        // that has already requested.
        if (nativeLoader instanceof NativeNFALoader) {
            ((NativeNFALoader)nativeLoader).setMaxNetworkPriority(priority);
        }
        loadAd();
    }

    /**
     * @return <code>true</code> if the view has loaded and populated an ad
     */
    public boolean isLoaded() {
        return isLoaded;
    }

    /**
     * A loader should be retained <b>only</b> if it is not yet populated or it has just been
     * populated and not shown. After the latter case transition, call {@link #recordImpression(int)}
     * and don't reuse it anymore.
     *
     * @return <code>true</code> if this ad can still be reused
     */
    public boolean recyclable() {
        return recyclable;
    }

    public void recordImpression(int position) {
        // The impression is counted once, and it also ends reuse of this ad.
        if (!impressionRecorded) {
            impressionRecorded = true;
            recyclable = false;
            nativeLoader.recordManualImpression();
            totalAdImpressions++;
            // Revenue is logged only when a real ad provider is found.
            if (getProvider() != null) {
                AnalyticsManager.logRevenue("Ad impression", "0.003");
            }
        }
    }

    /**
     * @return The network in which the real ad has been loaded, or null if the ad
     * doesn't use an NFA loader
     */
    public Network getNetwork() {
        return nativeLoader instanceof NativeNFALoader ? ((NativeNFALoader) nativeLoader).getNetwork() : null;
    }

    public String getNetworkName() {
        return getNetwork() != null ? getNetwork().getNetworkName() : "Unknown";
    }

    public int getType() {
        return type;
    }

    public String getTypeAsString() {
        return nativeLoader instanceof NativeNFALoader ? ConfigFetcher.adTypeToString(type) : "";
    }

    public int getLayoutMode() {
        return layoutMode;
    }

    public void setLayoutMode(int layoutMode) {
        this.layoutMode = layoutMode;
    }

    @Nullable
    public Object getRealAd() {
        return getProvider() != null ? getProvider().getRealNativeAd() : null;
    }

    public void setAdView(NativeAdCarrier adView) {
        nativeLoader.setAdView(adView);
    }

    public void setNetwork(Network network) {
        if (nativeLoader instanceof NativeNFALoader) {
            ((NativeNFALoader)nativeLoader).setNetwork(network);
        }
    }

    public NativeAdListener getListener() {
        return listener;
    }

    public void setListener(NativeAdListener listener) {
        this.listener = listener;
    }

    protected void notifyListener() {
        if (listener != null) {
            listener.onAdLoaded(this);
        }
    }

    // Priority based ordering of ads
    @Override
    public int compareTo(NativeAd another) {
        // Both priorities are refreshed first. An ad with no network gets Integer.MAX_VALUE and
        // sorts after the others.
        updatePriority();
        another.updatePriority();
        return priority - another.priority;
    }

    public NativeAdCarrier.RealAdViewProvider getProvider() {
        // The provider is looked up only after loading, and is cached once found.
        if (provider == null && isLoaded) {
            NativeAdCarrier carrier = ViewUtils.firstChildOfType(nativeLoader.getAdView(), NativeAdCarrier.class);
            if (carrier != null) {
                provider = carrier.getRealAdProvider();
                if (provider != null) {
                    updatePriority();
                }
            }
        }
        return provider;
    }

    private void updatePriority() {
        // Lower priority numbers are better
        if (getNetwork() != null) {
            priority = getNetwork().getPriority();
        }
        else {
            priority = Integer.MAX_VALUE;
        }
    }

    public void destroy() {
        nativeLoader.destroy();
        // Clearing the listener means later callbacks reach no one.
        isLoaded = false;
        recyclable = false;
        listener = null;
    }

    public void recycle(NativeAdsManager manager) {
        manager.recycle(this);
    }

    public boolean hasReachedNetworkCapLimit() {
        return nativeLoader.hasReachedNetworkCapLimit();
    }

    public View getAdView() {
        return nativeLoader.getAdView();
    }

    @Override
    public String toString() {
        return "NativeAd{" +
                "priority=" + priority +
                ", provider=" + provider +
                ", type=" + ConfigFetcher.adTypeToString(type) +
                '}';
    }

    public interface NativeAdListener {
        void onAdLoaded(NativeAd ad);
    }
}
