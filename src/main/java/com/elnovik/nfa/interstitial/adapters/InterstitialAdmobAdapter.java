/*
 * Wraps a Google Mobile Ads interstitial so the loader can drive it through the common requestAd,
 * showAd and destroy calls. requestAd builds a fresh ad for the network's placement id, and its
 * listener reports load success or failure back to the loader. showAd displays the ad only once it
 * has loaded and records an impression against the cap limiter. The close callback then reaches
 * whichever dismiss listener the latest showAd call stored. destroy detaches the SDK listener so
 * that later callbacks no longer reach the loader.
 */
package com.elnovik.nfa.interstitial.adapters;

import android.content.Context;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.elnovik.nfa.Network;
import com.elnovik.nfa.interstitial.InterstitialLoader;

public class InterstitialAdmobAdapter extends InterstitialItem<InterstitialAd> {

    public InterstitialAdmobAdapter(Context context, InterstitialLoader loader, Network network) {
        super(context, loader, network);
    }

    @Override
    public void requestAd() {
        final AdRequest adRequest = new AdRequest.Builder().build();
        // Each request replaces any earlier ad object, so only the latest request's callbacks
        // drive the loader.
        ad = new InterstitialAd(context);
        ad.setAdUnitId(mNetwork.getCustomFields().getPlacementID());
        ad.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                super.onAdClosed();
                if (dismissListener != null) {
                    dismissListener.onDismissed();
                }
            }

            @Override
            public void onAdFailedToLoad(int i) {
                super.onAdFailedToLoad(i);
                if (mLoader != null) {
                    mLoader.onAdRequestFailed(InterstitialAdmobAdapter.this);
                }
            }

            public void onAdLeftApplication() {
                super.onAdLeftApplication();
            }

            public void onAdOpened() {
                super.onAdOpened();
            }

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                if (mLoader != null) {
                    mLoader.onAdRequestLoaded(InterstitialAdmobAdapter.this);
                }
            }
        });

        ad.loadAd(adRequest);
    }

    @Override
    public boolean showAd(OnInterstitialDismissedListener dismissedListener) {
        boolean show = false;

        // Stored before the readiness check, so even a show that fails replaces any earlier
        // listener.
        dismissListener = dismissedListener;

        if (ad != null && ad.isLoaded()) {
            ad.show();
            // Reached only on the shown path; an ad that has not loaded leaves the cap limiter
            // untouched and returns false.
            mNetworkCapLimiter.recordImpression();
            show = true;
        }
        return show;
    }

    @Override
    public void stop() {

    }

    @Override
    public void start() {

    }

    @Override
    public void destroy() {
        // The base call clears the context first. The loader reference is dropped only when an ad
        // exists, so destroying before any request keeps mLoader.
        super.destroy();
        if (ad != null) {
            ad.setAdListener(null);
            mLoader = null;
        }
        ad = null;
    }
}
