// Stand-in for Sharethrough's Sharethrough (Sharethrough is not served by any registry): fetches nothing; fetchAds answers
// OnStatusChangeListener.noAdsToShow() on the main thread, as a network without creatives to serve,
// so no ad is ready at any position and putCreativeIntoAdView has nothing to put.
package com.sharethrough.sdk;

import android.os.Handler;
import android.os.Looper;

public class Sharethrough {

    public interface OnStatusChangeListener {
        void newAdsToShow();

        void noAdsToShow();
    }

    private final STRSdkConfig config;
    private OnStatusChangeListener listener;

    public Sharethrough(STRSdkConfig config) {
        this.config = config;
    }

    public void setOnStatusChangeListener(OnStatusChangeListener listener) {
        this.listener = listener;
    }

    public void fetchAds() {
        final OnStatusChangeListener l = listener;
        if (l == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                l.noAdsToShow();
            }
        });
    }

    public int getNumberOfAdsReadyToShow() {
        return 0;
    }

    public boolean isAdAtPosition(int position) {
        return false;
    }

    /** No creative is ever fetched, so the view is left as it is. */
    public void putCreativeIntoAdView(BasicAdView adView, int position) {
    }
}
