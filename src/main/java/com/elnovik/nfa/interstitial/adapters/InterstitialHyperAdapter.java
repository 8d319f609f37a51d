/*
 * Adapts the Hyper SDK's interstitial to the common adapter contract, with the adapter acting as
 * its listener. requestAd creates a new ad for the placement id and loads it. onAdLoaded keeps the
 * loaded Ad object and tells the loader. showAd passes that stored object to the SDK's static show
 * call. Whether a show is attempted depends on the stored loaded ad, not on a readiness query to
 * the SDK.
 */
package com.elnovik.nfa.interstitial.adapters;

import android.content.Context;

import com.hyperadx.lib.sdk.interstitialads.Ad;
import com.hyperadx.lib.sdk.interstitialads.HADInterstitialAd;
import com.hyperadx.lib.sdk.interstitialads.InterstitialAdListener;
import com.elnovik.nfa.Network;
import com.elnovik.nfa.interstitial.InterstitialLoader;

public class InterstitialHyperAdapter extends InterstitialItem<HADInterstitialAd> implements InterstitialAdListener {

    /**
     * Holds the loaded ad handed over in onAdLoaded. It is null before that and after destroy, and
     * together with a non-null ad it is the only readiness signal showAd checks.
     */
    private Ad interstitialAd;

    public InterstitialHyperAdapter(Context context, InterstitialLoader loader, Network network) {
        super(context, loader, network);
    }

    @Override
    public void onError(Ad ad, String errorMessage) {
        // The error message is ignored; every error counts as a failed request.
        mLoader.onAdRequestFailed(InterstitialHyperAdapter.this);
    }

    @Override
    public void onInterstitialDisplayed() {

    }

    @Override
    public void onInterstitialDismissed(Ad ad) {
        if (dismissListener != null) {
            dismissListener.onDismissed();
        }
    }

    @Override
    public void onAdClicked() {

    }

    @Override
    public void requestAd() {
        ad = new HADInterstitialAd(context, mNetwork.getCustomFields().getPlacementID());
        ad.setAdListener(this);
        ad.loadAd();
    }

    @Override
    public boolean showAd(OnInterstitialDismissedListener dismissedListener) {
        boolean show = false;
        dismissListener = dismissedListener;

        if (ad != null && interstitialAd != null) {
            // Shows the object captured at load time through a static call, not through the
            // instance created in requestAd.
            HADInterstitialAd.show(interstitialAd);
            mNetworkCapLimiter.recordImpression();
            show = true;
        }
        return show;
    }

    @Override
    public void destroy() {
        if (ad != null) {
            ad.setAdListener(null);
            mLoader = null;

            // Clearing the loaded ad makes any later showAd return false.
            interstitialAd = null;
        }
        ad = null;
    }

    @Override
    public void stop() {
    }

    @Override
    public void start() {
    }

    @Override
    public void onAdLoaded(Ad ad) {
        interstitialAd = ad;

        mLoader.onAdRequestLoaded(InterstitialHyperAdapter.this);
    }
}
