// Stand-in for Google Mobile Ads' InterstitialAd (Google Play services is not served by any registry):
// loads nothing; loadAd answers the listener with onAdFailedToLoad(ERROR_CODE_NO_FILL) on the main
// thread, so isLoaded() stays false and show() has nothing to show.
package com.google.android.gms.ads;

import android.content.Context;

public final class InterstitialAd {
    private final Context context;
    private String adUnitId;
    private AdListener adListener;

    public InterstitialAd(Context context) {
        this.context = context;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd(AdRequest request) {
        NoFill.answer(adListener);
    }

    public boolean isLoaded() {
        return false;
    }

    public void show() {
        // nothing was loaded, so there is nothing to show
    }
}
