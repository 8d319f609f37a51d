package com.elnovik.nfa;

import com.elnovik.viewadapters.v2.ads.NativeAd;
import com.elnovik.viewadapters.v2.ads.NativeAdItem;

import java.util.List;

/**
 * A screen part that shows native ads. NativeAdsManager hands it loaded ads while it reports
 * missing ones, takes them back on recycleAds and asks it to swap in better ones.
 */
public interface AdConsumer {

    void consume(List<NativeAd> nativeAds);

    void recycleAds();

    int missingAdsCount();

    List<NativeAdItem> getAds();

    void onDestroy();

    boolean improveAd(NativeAd ad);

    /**
     * @return the priority of an ad held here that an ad of the given priority would improve, or
     * -1 when there is none
     */
    int canImproveAd(int priority);

    boolean isVisible();

    String getTag();
}
