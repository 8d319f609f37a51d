/*
 * Adapts a Flurry interstitial to the common adapter contract, with the adapter acting as the
 * Flurry listener. requestAd creates a new ad for the placement id and fetches it. onFetched and
 * onError report the outcome to the loader, and onClose notifies the dismiss listener. Unlike the
 * other adapters here, showAd stores the dismiss listener only when the ad is ready, so a failed
 * show keeps the previous listener.
 */
package com.elnovik.nfa.interstitial.adapters;

import android.content.Context;

import com.flurry.android.ads.FlurryAdErrorType;
import com.flurry.android.ads.FlurryAdInterstitial;
import com.flurry.android.ads.FlurryAdInterstitialListener;
import com.elnovik.nfa.Network;
import com.elnovik.nfa.interstitial.InterstitialLoader;

public class InterstitialFlurryAdapter extends InterstitialItem<FlurryAdInterstitial> implements FlurryAdInterstitialListener {

    public InterstitialFlurryAdapter(Context context, InterstitialLoader loader, Network network) {
        super(context, loader, network);
    }

    @Override
    public void requestAd() {
        ad = new FlurryAdInterstitial(context, mNetwork.getCustomFields().getPlacementID());
        ad.setListener(this);
        ad.fetchAd();
    }

    @Override
    public boolean showAd(OnInterstitialDismissedListener dismissedListener) {
        boolean show = false;

        // isReady stays false until the fetch completes, so calling this before onFetched returns
        // false and leaves the stored listener unchanged.
        if (ad != null && ad.isReady()) {
            dismissListener = dismissedListener;
            ad.displayAd();
            mNetworkCapLimiter.recordImpression();
            show = true;
        }

        return show;
    }

    @Override
    public void destroy() {
        // The base class clears the context first, then the SDK ad is torn down. mLoader and ad
        // are set to null even when no ad was ever requested.
        super.destroy();

        if (ad != null) {
            ad.destroy();
            ad.setListener(null);
        }

        mLoader = null;
        ad = null;
    }

    @Override
    public void stop() {

    }

    @Override
    public void start() {
    }

    @Override
    public void onFetched(FlurryAdInterstitial flurryAdInterstitial) {
        // Requires mLoader to be set, because destroy sets it to null.
        mLoader.onAdRequestLoaded(InterstitialFlurryAdapter.this);
    }

    @Override
    public void onRendered(FlurryAdInterstitial flurryAdInterstitial) {

    }

    @Override
    public void onDisplay(FlurryAdInterstitial flurryAdInterstitial) {

    }

    @Override
    public void onClose(FlurryAdInterstitial flurryAdInterstitial) {
        if (dismissListener != null) {
            dismissListener.onDismissed();
        }
    }

    @Override
    public void onAppExit(FlurryAdInterstitial flurryAdInterstitial) {

    }

    @Override
    public void onClicked(FlurryAdInterstitial flurryAdInterstitial) {

    }

    @Override
    public void onVideoCompleted(FlurryAdInterstitial flurryAdInterstitial) {

    }

    @Override
    public void onError(FlurryAdInterstitial flurryAdInterstitial, FlurryAdErrorType flurryAdErrorType, int i) {
        // Every error type and code is reported to the loader as the same failed request; neither
        // value is passed on.
        mLoader.onAdRequestFailed(InterstitialFlurryAdapter.this);
    }
}
