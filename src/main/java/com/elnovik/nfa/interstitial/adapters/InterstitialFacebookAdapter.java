/*
 * Adapts a Facebook Audience Network interstitial to the common adapter contract, with the adapter
 * itself acting as the SDK listener. requestAd creates a new ad for the network's placement id and
 * starts loading it. The load and error callbacks are forwarded to the loader, and dismissal
 * reaches the listener passed to the latest showAd call. showAd records an impression only when
 * the SDK reports that the show succeeded.
 */
package com.elnovik.nfa.interstitial.adapters;

import android.content.Context;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.elnovik.nfa.Network;
import com.elnovik.nfa.interstitial.InterstitialLoader;
import com.elnovik.utilities.LogUtils;

public class InterstitialFacebookAdapter extends InterstitialItem<InterstitialAd> implements InterstitialAdListener {

    /**
     * Set on the first display callback and never cleared anywhere in this class.
     */
    private boolean impressionLogged;

    public InterstitialFacebookAdapter(Context context, InterstitialLoader loader, Network network) {
        super(context, loader, network);
    }

    @Override
    public void onInterstitialDisplayed(Ad ad) {
        LogUtils.LOGV(LogUtils.TAG_MONETIZATION, "Facebook interstitial displayed");
        if (!impressionLogged) {
            impressionLogged = true;
        }
    }

    @Override
    public void onInterstitialDismissed(Ad ad) {
        LogUtils.LOGV(LogUtils.TAG_MONETIZATION, "Facebook interstitial dismissed");
        if (dismissListener != null) {
            dismissListener.onDismissed();
        }
    }

    @Override
    public void onError(Ad ad, AdError adError) {
        // mLoader is null after destroy, so an error callback that arrives late is dropped instead
        // of reaching the loader.
        if (mLoader != null) {
            mLoader.onAdRequestFailed(InterstitialFacebookAdapter.this);
        }

    }

    @Override
    public void onAdLoaded(Ad ad) {
        if (mLoader != null) {
            mLoader.onAdRequestLoaded(InterstitialFacebookAdapter.this);
        }
    }

    @Override
    public void onAdClicked(Ad ad) {

    }

    @Override
    public void requestAd() {
        ad = new InterstitialAd(context, mNetwork.getCustomFields().getPlacementID());
        ad.setAdListener(this);
        ad.loadAd();
    }

    @Override
    public boolean showAd(OnInterstitialDismissedListener dismissedListener) {
        boolean show = false;
        dismissListener = dismissedListener;

        // A RuntimeException thrown while checking or showing is swallowed, so the method returns
        // false instead of propagating it.
        try {
            if (ad != null && ad.isAdLoaded()) {
                // The SDK's own return value decides success, so a show it refuses neither records
                // an impression nor returns true.
                final boolean result = ad.show();
                if (result) {
                    mNetworkCapLimiter.recordImpression();
                    show = true;
                }
            }
        } catch (RuntimeException e) {
            //do nothing
        }

        return show;
    }

    @Override
    public void destroy() {
        if (ad != null) {
            // The SDK ad is destroyed before its listener is cleared and the loader dropped. The
            // context is kept because super.destroy is not called.
            ad.destroy();
            ad.setAdListener(null);
            mLoader = null;
        }
        ad = null;
    }

    @Override
    public void stop() {
    }

    @Override
    public void start() {
    }

}
