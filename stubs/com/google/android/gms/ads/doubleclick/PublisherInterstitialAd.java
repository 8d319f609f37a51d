// Stand-in for Google Mobile Ads' DFP PublisherInterstitialAd (Google Play services is not served by
// any registry): loads nothing; loadAd answers the listener with onAdFailedToLoad(ERROR_CODE_NO_FILL)
// on the main thread, so isLoaded() stays false and show() has nothing to show.
package com.google.android.gms.ads.doubleclick;

import android.content.Context;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.NoFill;

public final class PublisherInterstitialAd {
    private final Context context;
    private String adUnitId;
    private AdListener adListener;

    public PublisherInterstitialAd(Context context) {
        this.context = context;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd(PublisherAdRequest request) {
        NoFill.answer(adListener);
    }

    public boolean isLoaded() {
        return false;
    }

    public void show() {
        // nothing was loaded, so there is nothing to show
    }
}
