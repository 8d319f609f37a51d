/*
 * Extends AdConsumer with access to the consumer's native ads, the feed positions for ads, its ads
 * manager, an ad type code and a request to be filled.
 */
package com.elnovik.nfa;

import android.support.v7.widget.RecyclerView;

import com.elnovik.viewadapters.v2.ads.NativeAd;
import com.elnovik.viewadapters.v2.ads.NativeAdsManager;
import com.elnovik.viewadapters.v2.recyclermodels.RecyclerViewModel;

import java.util.List;

public interface AdConsumerV2 extends AdConsumer {

    List<NativeAd> getNativeAds();

    List<Integer> getPositions(List<RecyclerViewModel<?, RecyclerView.ViewHolder>> currentItems,  List<RecyclerViewModel> itemsToAdd);

    NativeAdsManager getAdManager();

    int getAdType();

    void fill();
}
