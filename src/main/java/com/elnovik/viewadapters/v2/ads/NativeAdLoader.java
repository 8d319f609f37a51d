package com.elnovik.viewadapters.v2.ads;

import android.view.View;

import com.google.android.gms.ads.AdListener;

/**
 * Loads the real ad behind one NativeAd and reports the result to the given listener.
 */
public interface NativeAdLoader {

    void setAdType(int type);

    void loadAd(AdListener listener);

    void recordManualImpression();

    boolean hasReachedNetworkCapLimit();

    void destroy();

    View getAdView();

    void setAdView(View adView);
}
