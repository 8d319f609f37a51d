/*
 * Adapts a MoPub interstitial to the common adapter contract. Each requestAd call creates a new
 * MoPubInterstitial for the placement id and wires an anonymous listener before loading. That
 * listener forwards load success and failure to the loader and dismissal to the stored listener.
 * showAd displays only a ready ad and records an impression. destroy releases the SDK ad and drops
 * the loader.
 */
package com.elnovik.nfa.interstitial.adapters;

import android.app.Activity;
import android.content.Context;

import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubInterstitial;
import com.elnovik.nfa.Network;
import com.elnovik.nfa.interstitial.InterstitialLoader;

public class InterstitialMoPubAdapter extends InterstitialItem<MoPubInterstitial> {

    public InterstitialMoPubAdapter(Context context, InterstitialLoader loader, Network network) {
        super(context, loader, network);
    }

    @Override
    public void requestAd() {
        // The cast requires the context to be an Activity; any other Context throws
        // ClassCastException here.
        ad = new MoPubInterstitial((Activity) context, mNetwork.getCustomFields().getPlacementID());
        ad.setInterstitialAdListener(new MoPubInterstitial.InterstitialAdListener() {
            @Override
            public void onInterstitialLoaded(MoPubInterstitial moPubInterstitial) {
                mLoader.onAdRequestLoaded(InterstitialMoPubAdapter.this);
            }

            @Override
            public void onInterstitialFailed(MoPubInterstitial moPubInterstitial, MoPubErrorCode moPubErrorCode) {
                // The error code is dropped, so every failure reaches the loader the same way.
                mLoader.onAdRequestFailed(InterstitialMoPubAdapter.this);
            }

            @Override
            public void onInterstitialShown(MoPubInterstitial moPubInterstitial) {

            }

            @Override
            public void onInterstitialClicked(MoPubInterstitial moPubInterstitial) {

            }

            @Override
            public void onInterstitialDismissed(MoPubInterstitial moPubInterstitial) {

                if (dismissListener != null) {
                    dismissListener.onDismissed();
                }
            }
        });
        ad.load();
    }

    @Override
    public boolean showAd(OnInterstitialDismissedListener dismissedListener) {

        boolean show = false;
        // Stored even when the show fails, replacing any earlier listener.
        dismissListener = dismissedListener;

        if (ad != null && ad.isReady()) {
            ad.show();
            mNetworkCapLimiter.recordImpression();
            show = true;
        }
        return show;
    }

    @Override
    public void destroy() {
        // The SDK ad is destroyed before its listener is detached. When no ad was requested,
        // nothing happens here and mLoader stays set.
        if (ad != null) {
            ad.destroy();
            ad.setInterstitialAdListener(null);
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
