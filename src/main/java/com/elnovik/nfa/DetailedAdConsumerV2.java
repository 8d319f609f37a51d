/*
 * Consumer for a detail screen that holds at most one ad, shown in expanded layout and placed
 * right after the first row of a given class. The manager delivers through consume, which keeps
 * the first ad and notifies the adapter. missingAdsCount keeps asking for one ad until the held ad
 * reports loaded, and fill requests go to the manager only while the consumer is visible.
 */
package com.elnovik.nfa;

import android.support.v7.widget.RecyclerView;

import com.elnovik.utilities.AdapterUtils;
import com.elnovik.utilities.Constants;
import com.elnovik.utilities.LogUtils;
import com.elnovik.viewadapters.v2.ads.AdAdapterV2;
import com.elnovik.viewadapters.v2.ads.NativeAd;
import com.elnovik.viewadapters.v2.ads.NativeAdItem;
import com.elnovik.viewadapters.v2.ads.NativeAdsManager;
import com.elnovik.viewadapters.v2.recyclermodels.RecyclerViewModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DetailedAdConsumerV2 implements AdConsumerV2 {
    private static final String TAG = DetailedAdConsumerV2.class.getCanonicalName();
    private NativeAd ad;
    private boolean isVisible;
    private NativeAdsManager adsManager;
    /**
     * getPositions checks these in constructor order, and the first class found in the models
     * wins.
     */
    private final Class[] targetClasses;
    private AdAdapterV2 adapter;

    public DetailedAdConsumerV2(NativeAdsManager adsManager, Class... sourceClass) {
        this.adsManager = adsManager;
        targetClasses = sourceClass;
    }

    @Override public void consume(List<NativeAd> nativeAds) {
        if (nativeAds == null || nativeAds.isEmpty()) return;
        // Only the first ad is kept, replacing any held one; a null first element clears the held
        // ad and skips the adapter notification.
        ad = nativeAds.get(0);
        if (ad != null) {
            ad.setLayoutMode(Constants.MODE_EXPANDED);
            LogUtils.LOG_MONETIZATION(TAG, "Consumed ad");
            if (adapter != null) adapter.onAdConsumed(nativeAds);
        }
    }

    @Override public void recycleAds() {
        LogUtils.LOGI(LogUtils.TAG_MONETIZATION, "recycleAds()");
        // An ad that is not recyclable stays held.
        if (ad != null && ad.recyclable()) {
            ad.recycle(adsManager);
            ad = null;
        }
    }

    @Override public int missingAdsCount() {
        // Returns 1 both when no ad is held and when the held ad has not loaded yet.
        return ad == null || !ad.isLoaded()? 1 : 0;
    }

    @Override public List<NativeAdItem> getAds() {
        return null;
    }

    public NativeAd getAd(){
        return ad;
    }

    @Override public void onDestroy() {
        // The reference is kept after destroy, so getAd and getNativeAds still return the
        // destroyed ad.
        if (ad != null) ad.destroy();
        adapter = null;
    }

    @Override public boolean improveAd(NativeAd ad) {
        return false;
    }

    @Override
    public int canImproveAd(int bestPriority) {
        return -1;
    }

    public void setVisible(boolean visible) {
        isVisible = visible;
    }

    @Override
    public boolean isVisible() {
        return isVisible;
    }

    @Override
    public String getTag() {
        return "DetailedView";
    }

    @Override
    public int getAdType() {
        return ConfigFetcher.ITEM_VIEW;
    }

    @Override
    public List<Integer> getPositions(List<RecyclerViewModel<?, RecyclerView.ViewHolder>> models, List<RecyclerViewModel> adModels) {
        if (targetClasses != null && targetClasses.length > 0) {
            for (Class sourceClass : targetClasses){
                int index = AdapterUtils.indexOfClass(models, sourceClass, 0);
                // Example: a first matching row at index 3 gives position 4; if no class matches,
                // an empty list is returned.
                if (index >= 0) return Collections.singletonList(index + 1);
            }
        }

        return new ArrayList<>();
    }

    @Override
    public List<NativeAd> getNativeAds() {
        // The list has one element even when no ad is held, in which case that element is null.
        return Collections.singletonList(ad);
    }

    @Override
    public NativeAdsManager getAdManager() {
        return adsManager;
    }

    public boolean isLoaded() {
        return ad != null && ad.isLoaded();
    }

    public void setAdapter(AdAdapterV2 adapter) {
        this.adapter = adapter;
    }

    @Override public void fill() {
        if(isVisible) {
            adsManager.fillConsumer(this);
        }
    }
}
