package com.elnovik.viewadapters.v2.ads;

import com.elnovik.nfa.AdConsumerV2;
import com.elnovik.viewadapters.v2.NFAdapter;
import com.elnovik.viewadapters.v2.recyclermodels.RecyclerViewModel;

import java.util.List;

/**
 * A list adapter whose ad rows are placed by its AdConsumerV2s through AdAdapterDelegate.
 */
public interface AdAdapterV2 extends NFAdapter {

    void onAdConsumed(List<NativeAd> nativeAds);

    List<RecyclerViewModel> getAdModels(int adType);

    void fillAds();

    List<AdConsumerV2> getConsumers();
}
