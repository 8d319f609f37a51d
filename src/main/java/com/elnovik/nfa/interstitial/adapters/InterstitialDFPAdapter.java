/*
 * Sets up a DFP publisher interstitial entirely in the constructor, unlike the other adapters,
 * which create their ad object on each request. The ad unit id comes from a stored preference,
 * with an application-wide id as the fallback. A Network carrying a CapLimit built from (1, 1) is
 * created locally to back the cap limiter. requestAd reloads the single ad object with the shared
 * request configuration. showAd shows the ad only once it has loaded and records an impression.
 */
package com.elnovik.nfa.interstitial.adapters;

import android.content.Context;
import android.text.TextUtils;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.doubleclick.PublisherInterstitialAd;
import com.elnovik.extras.ElnoVikApplication;
import com.elnovik.nfa.CapLimit;
import com.elnovik.nfa.CapLimiter;
import com.elnovik.nfa.Network;
import com.elnovik.nfa.interstitial.InterstitialLoader;
import com.elnovik.utilities.DFPUtility;
import com.elnovik.utilities.SharedPreference;

public class InterstitialDFPAdapter extends InterstitialItem<PublisherInterstitialAd> {

    public InterstitialDFPAdapter(Context context, InterstitialLoader loader) {
        super(loader);
        ad = new PublisherInterstitialAd(context);

        // An empty or missing stored value falls back to the unit id the application provides.
        String adUnitId = SharedPreference.readString("IOS_CONFIG_NTERSTITIAL", "");
        if (TextUtils.isEmpty(adUnitId)) {
            adUnitId = ElnoVikApplication.getDFPInterstitialUnitID();
        }

        // The network is built here because this constructor receives none; its name, unit and cap
        // limit feed the CapLimiter created just below.
        mNetwork = new Network();
        mNetwork.setNetworkName("DFP");
        mNetwork.setAdUnit(adUnitId);
        mNetwork.setCapLimit(new CapLimit(1, 1));

        mNetworkCapLimiter = new CapLimiter(mNetwork);

        ad.setAdUnitId(adUnitId);
        // Registered once for the adapter's whole lifetime, so every load reuses this same
        // listener and ad object.
        ad.setAdListener(new AdListener() {
            public void onAdLoaded() {
                super.onAdLoaded();
                mLoader.onAdRequestLoaded(InterstitialDFPAdapter.this);
            }

            public void onAdFailedToLoad(int i) {
                super.onAdFailedToLoad(i);
                mLoader.onAdRequestFailed(InterstitialDFPAdapter.this);
            }

            @Override
            public void onAdClosed() {
                super.onAdClosed();
                if (dismissListener != null) {
                    dismissListener.onDismissed();
                }
            }
        });
    }

    @Override
    public void requestAd() {
        // Reloads the ad object created in the constructor, using the shared request configuration
        // plus a fixed test device id.
        ad.loadAd(DFPUtility.configureRequest().addTestDevice("26C3CAACA9EB4DBAE7CF9DA516B442EF").build());
    }

    @Override
    public boolean showAd(InterstitialItem.OnInterstitialDismissedListener dismissedListener) {

        boolean show = false;
        dismissListener = dismissedListener;

        // The ad object is created in the constructor, so no null check comes before the loaded
        // check.
        if (ad.isLoaded()) {
            ad.show();
            mNetworkCapLimiter.recordImpression();
            show = true;
        }
        return show;
    }

    @Override
    public void destroy() {
        // Only detaches the listener; the context and loader references are left as they are.
        if (ad != null) {
            ad.setAdListener(null);
        }
    }

    @Override
    public void stop() {
    }

    @Override
    public void start() {
    }
}
