// Stand-in for Facebook Audience Network's NativeAd (see Ad.java for why the served SDK is not used):
// loads nothing; loadAd answers the listener with onError(ad, AdError.NO_FILL) on the main thread, so
// the ad never has a headline, body or call to action to show.
package com.facebook.ads;

import android.content.Context;
import android.view.View;

public class NativeAd implements Ad {
    public enum MediaCacheFlag {
        NONE,
        ALL
    }

    private final Context context;
    private NativeAdListener listener;
    private View registeredView;
    private boolean destroyed;

    public NativeAd(Context context, String placementId) {
        this.context = context;
    }

    public void setAdListener(NativeAdListener listener) {
        this.listener = listener;
    }

    public void loadAd() {
        if (!destroyed) {
            NoFill.answer(this, listener);
        }
    }

    public boolean isAdLoaded() {
        return false;
    }

    public String getAdHeadline() {
        return null;
    }

    public String getAdBodyText() {
        return null;
    }

    public String getAdCallToAction() {
        return null;
    }

    public void registerViewForInteraction(View view, MediaView mediaView) {
        registeredView = view;
    }

    public void unregisterView() {
        registeredView = null;
    }

    @Override
    public void destroy() {
        destroyed = true;
        registeredView = null;
    }
}
