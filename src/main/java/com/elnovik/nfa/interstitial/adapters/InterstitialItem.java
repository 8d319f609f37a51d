/*
 * Base class for the interstitial network adapters. It holds the SDK ad object, the Network
 * configuration with its cap limiter, the loader that receives load results, and the listener to
 * notify on dismissal. Subclasses implement requestAd, which reports to the loader through SDK
 * callbacks, and showAd, which returns whether an ad was actually displayed. canShowAd asks the
 * cap limiter whether more impressions are allowed. The nested factory picks an adapter from the
 * network's name.
 */
package com.elnovik.nfa.interstitial.adapters;

import android.content.Context;
import android.support.annotation.Nullable;

import com.elnovik.nfa.CapLimiter;
import com.elnovik.nfa.Network;
import com.elnovik.nfa.interstitial.InterstitialLoader;
import com.elnovik.utilities.CommonUtilities;

public abstract class InterstitialItem<T> {
    /**
     * Typed per SDK; each subclass creates, replaces and clears it in its own way.
     */
    protected T ad;
    protected Context context;
    protected Network mNetwork;
    protected CapLimiter mNetworkCapLimiter;
    protected InterstitialLoader mLoader;
    protected OnInterstitialDismissedListener dismissListener;

    public InterstitialItem() {
    }

    public InterstitialItem(InterstitialLoader loader) {
        mLoader = loader;
    }

    /**
     * network must be non-null, because its ad unit, name and cap limit seed the cap limiter
     * immediately.
     */
    public InterstitialItem(Context context, InterstitialLoader loader, Network network) {
        this.context = context;
        mLoader = loader;
        mNetwork = network;
        mNetworkCapLimiter = new CapLimiter(mNetwork.getAdUnit(), mNetwork.getNetworkName(), mNetwork.getCapLimit());
    }

    public Network getNetwork() {
        return mNetwork;
    }


    /**
     * Shows the ad with no dismiss listener, so closing it notifies nobody.
     */
    public boolean showAd() {
        return showAd(null);
    }

    public abstract void requestAd();

    public abstract boolean showAd(OnInterstitialDismissedListener dismissedListener);

    public abstract void start();

    public abstract void stop();

    /**
     * Only drops the context; subclasses clear their own SDK objects and loader reference.
     */
    public void destroy() {
        context = null;
    }

    /**
     * Requires mNetworkCapLimiter to be set, which the three-argument constructor does and the DFP
     * adapter does on its own.
     */
    public boolean canShowAd() {
        return !mNetworkCapLimiter.hasReachedCap();
    }

    String getPlacement() {
        // Falls back to an empty string when the network or its custom fields are absent.
        if (getNetwork() != null && getNetwork().getCustomFields() != null) {
            return getNetwork().getCustomFields().getPlacementID();
        }
        return "";
    }

    public interface OnInterstitialDismissedListener {
        void onDismissed();
    }

    public static class InterstitialItemFactory {
        @Nullable
        public static InterstitialItem getInterstitialItem(Context context, InterstitialLoader loader, Network network) {
            // Names match case-insensitively, so "admob" and "ADMOB" both produce the AdMob
            // adapter; any name not listed yields null.
            if (network.getNetworkName().equalsIgnoreCase("Facebook")) {
                return new InterstitialFacebookAdapter(context, loader, network);
            } else if (network.getNetworkName().equalsIgnoreCase("Flurry")) {
                return new InterstitialFlurryAdapter(context, loader, network);
            } else if (network.getNetworkName().equalsIgnoreCase("Admob")) {
                return new InterstitialAdmobAdapter(context, loader, network);
            } else if (network.getNetworkName().equalsIgnoreCase("MoPub")) {
                return new InterstitialMoPubAdapter(context, loader, network);
            } else if (network.getNetworkName().equalsIgnoreCase("Hyper")) {
                return new InterstitialHyperAdapter(context, loader, network);
            } else if (network.getNetworkName().equalsIgnoreCase("Immersv")
                    && CommonUtilities.hasGyroscope(context)) {
                return new InterstitialImmersvAdapter(context, loader, network);
            } else
                return null;
        }
    }
}
