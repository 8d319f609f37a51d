// Stand-in for Facebook Audience Network's NativeAdsManager (see Ad.java for why the served SDK is not
// used): a batch loader of native ads that loads none; loadAds answers Listener.onAdError(AdError.NO_FILL)
// on the main thread, and there are no unique ads to hand out.
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class NativeAdsManager {
    public interface Listener {
        void onAdsLoaded();

        void onAdError(AdError adError);
    }

    private final Context context;
    private final String placementId;
    private final int numAdsRequested;
    private Listener listener;

    public NativeAdsManager(Context context, String placementId, int numAdsRequested) {
        this.context = context;
        this.placementId = placementId;
        this.numAdsRequested = numAdsRequested;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void loadAds() {
        loadAds(NativeAd.MediaCacheFlag.NONE);
    }

    public void loadAds(NativeAd.MediaCacheFlag cacheFlag) {
        final Listener l = listener;
        if (l == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                l.onAdError(AdError.NO_FILL);
            }
        });
    }

    public int getUniqueNativeAdCount() {
        return 0;
    }

    /** There are no loaded ads, so there is none to return. */
    public NativeAd nextNativeAd() {
        return null;
    }
}
