/*
 * Common base for consumers that place native ads in a RecyclerView feed. consume tags each
 * incoming ad with the consumer's layout mode, keeps it, and tells the adapter if one is set.
 * missingAdsCount compares the held ads with the planned positions, and fill asks the manager for
 * more only while the consumer is visible. Subclasses supply the tag, ad type and positions.
 * recycleAds hands recyclable ads back to the manager, and onDestroy destroys all held ads.
 */
package com.elnovik.nfa;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;

import com.elnovik.utilities.Constants;
import com.elnovik.utilities.LogUtils;
import com.elnovik.utilities.UIUtils;
import com.elnovik.viewadapters.v2.ads.AdAdapterV2;
import com.elnovik.viewadapters.v2.ads.NativeAd;
import com.elnovik.viewadapters.v2.ads.NativeAdItem;
import com.elnovik.viewadapters.v2.ads.NativeAdsManager;
import com.elnovik.viewadapters.v2.recyclermodels.RecyclerViewModel;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseAdConsumer implements AdConsumerV2 {

    final static String TAG = BaseAdConsumer.class.getCanonicalName();
    /**
     * Returned by getFirstIndex; startFrom is returned by getStartingFrequencyIndex, and
     * getFrequency picks one of the two frequencies by list mode.
     */
    public static final int firstAdPosition = 3;
    public static final int startFrom = 9;
    public static final int frequencyNativeAds = 7;
    public static final int frequencyNativeAdsCollapsed = 10;

    List<NativeAd> ads;
    AdAdapterV2 adapter;
    NativeAdsManager adsManager;
    List<Integer> positions;
    boolean isVisible;
    private final Context context;

    public BaseAdConsumer(@NonNull Context context, @NonNull NativeAdsManager adsManager) {
        this.context = context;
        this.adsManager = adsManager;
        ads = new ArrayList<>();
        positions = new ArrayList<>();
    }

    @Override
    public void consume(List<NativeAd> nativeAds) {

        // Each ad is logged as it is added, then the adapter gets the whole batch once after the
        // loop.
        for (int i = 0; i < nativeAds.size(); i++) {
            NativeAd ad = nativeAds.get(i);
            ad.setLayoutMode(getLayoutMode());
            ads.add(ad);
            // An empty network name is logged when the ad has no network.
            String network = "";
            if(ad.getNetwork() != null)
                network = ad.getNetwork().getNetworkName();
            LogUtils.LOGD(LogUtils.TAG_MONETIZATION, String.format("%s consumed ad  %s", getTag(), network));
        }

        if (adapter != null) {
            adapter.onAdConsumed(nativeAds);
        }

    }

    @Override
    public int canImproveAd(int bestPriority) {
        return -1;
    }

    /**
     * -1 is the default mode set on every consumed ad; subclasses may override it.
     */
    public int getLayoutMode() {
        return -1;
    }

    @Override
    public boolean improveAd(NativeAd ad) {
        return false;
    }

    /**
     * Drops the adapter so later consume calls no longer notify it.
     */
    @Override
    public void onDestroy() {

        for (NativeAd ad : ads) {
            if (ad != null) {
                ad.destroy();
            }
        }
        ads.clear();
        adapter = null;
    }

    @Override
    public List<NativeAdItem> getAds() {
        return null;
    }

    /**
     * Example: 5 positions and 2 held ads give 3; holding more ads than positions gives a negative
     * value.
     */
    @Override
    public int missingAdsCount() {

        if (ads == null || positions == null)
            return 0;
        return positions.size() - ads.size();
    }

    @Override
    public void recycleAds() {
        LogUtils.LOGD(LogUtils.TAG_MONETIZATION, "recycleAds()");
        // Only recyclable ads are handed back to the manager, and they leave this consumer's list.
        for (int i = ads.size() - 1; i >= 0; i--) {
            // Iterating from the end keeps ads.remove(i) from shifting the ads not yet visited.
            NativeAd ad = ads.get(i);
            if (ad.recyclable()) {
                ad.recycle(adsManager);
                ads.remove(i);
            }
        }
    }

    public void setVisible(boolean visible) { isVisible = visible; }

    @Override
    public boolean isVisible() { return isVisible; }

    @Override
    public List<NativeAd> getNativeAds() {
        return ads;
    }

    @Override
    public NativeAdsManager getAdManager() {
        return adsManager;
    }

    public void setAdapter(AdAdapterV2 adapter) {
        this.adapter = adapter;
    }

    @Override
    public abstract String getTag();

    @Override
    public abstract int getAdType();

    public int getFirstIndex() {
        return firstAdPosition;
    }

    @Override
    public abstract List<Integer> getPositions(List<RecyclerViewModel<?, RecyclerView.ViewHolder>> currentItems, List<RecyclerViewModel> itemsToAdd);

    public int getStartingFrequencyIndex() {
        return startFrom;
    }

    // list mode 1 is the collapsed list
    public int getFrequency() {
        // Collapsed mode uses 10, every other mode 7.
        if (UIUtils.getListMode(context) == Constants.MODE_COLLAPSED)
            return BaseAdConsumer.frequencyNativeAdsCollapsed;
        else
            return BaseAdConsumer.frequencyNativeAds;
    }

    /**
     * Visibility is set only through setVisible, so a consumer never marked visible never asks the
     * manager for ads.
     */
    @Override
    public void fill() {
        // only fill while visible
        if(isVisible) {
            adsManager.fillConsumer(this);
        }
    }
}
