/*
 * Supplies native ads to a full-content screen. The screen passes its header index and item list
 * through onFullContentReceived. getPositions turns each ad-type item into an absolute list
 * position and remembers those positions. The gap between that count and the ads held drives
 * missingAdsCount. fill asks the manager for ads only while visible, and the ads arrive through
 * consume, which stores them collapsed and notifies the adapter.
 */
package com.elnovik.nfa;

import android.support.v7.widget.RecyclerView;

import com.elnovik.fullcontent.FullContentItem;
import com.elnovik.utilities.Constants;
import com.elnovik.utilities.LogUtils;
import com.elnovik.viewadapters.v2.ads.AdAdapterV2;
import com.elnovik.viewadapters.v2.ads.NativeAd;
import com.elnovik.viewadapters.v2.ads.NativeAdItem;
import com.elnovik.viewadapters.v2.ads.NativeAdsManager;
import com.elnovik.viewadapters.v2.recyclermodels.RecyclerViewModel;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class FullContentAdConsumer implements AdConsumerV2 {
    private static final String TAG = FullContentAdConsumer.class.getCanonicalName();

    private NativeAdsManager adsManager;
    /**
     * Ads held in arrival order; recycleAds and onDestroy remove entries, and missingAdsCount
     * compares this size against positions.
     */
    private final ArrayList<NativeAd> ads;
    private AdAdapterV2 adapter;
    private boolean isVisible;

    private List<FullContentItem> fullContentItems;
    private int headerIndex;
    /**
     * Positions from the latest getPositions call; null until then, which makes missingAdsCount
     * report zero.
     */
    private ArrayList<Integer> positions;

    public FullContentAdConsumer(NativeAdsManager adsManager) {
        this.adsManager = adsManager;
        ads = new ArrayList<>();
    }

    @Override
    public void consume(List<NativeAd> nativeAds) {
        // A null or empty batch returns before the adapter is notified.
        if (nativeAds == null || nativeAds.isEmpty()) {
            return;
        }

        for (int i = 0; i < nativeAds.size(); i++) {
            NativeAd ad = nativeAds.get(i);
            // Every consumed ad is forced into the collapsed layout before it is stored.
            ad.setLayoutMode(Constants.MODE_COLLAPSED);
            ads.add(ad);

            String net = "";
            if (ad.getNetwork() != null) {
                net = ad.getNetwork().getNetworkName();
            }
            LogUtils.LOG_MONETIZATION(TAG, String.format("%s consumed ad #%d  %s", getTag(), i, net));
        }

        // The adapter is told once per batch with the whole incoming list, and only when one has
        // been set.
        if (adapter != null) {
            adapter.onAdConsumed(nativeAds);
        }

    }

    @Override
    public void recycleAds() {
        // Only recyclable ads go back to the manager and leave the list, so the missing count
        // rises again; others stay held.
        Iterator iterator = ads.iterator();
        while (iterator.hasNext()) {
            NativeAd ad = (NativeAd) iterator.next();
            if (ad != null && ad.recyclable()) {
                ad.recycle(adsManager);
                iterator.remove();
            }
        }
    }

    @Override
    public int missingAdsCount() {
        // Example: three ad positions and one held ad give 2 missing ads.
        return positions == null ? 0 : positions.size() - ads.size();
    }

    @Override
    public List<NativeAdItem> getAds() {
        return null;
    }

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
    public boolean improveAd(NativeAd ad) {
        return false;
    }

    @Override
    public int canImproveAd(int networkPriority) {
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
        return "FullContent";
    }

    @Override
    public int getAdType() {
        return ConfigFetcher.FULL_CONTENT;
    }

    @Override
    public List<Integer> getPositions(List<RecyclerViewModel<?, RecyclerView.ViewHolder>> modelList,
            List<RecyclerViewModel> adModels) {
        ArrayList<Integer> fcPositions = new ArrayList<>();

        if (fullContentItems != null) {
            FullContentItem fullContentItem;
            for (int i = 0; i < fullContentItems.size(); i++) {
                fullContentItem = fullContentItems.get(i);

                // an ad goes right after each header item
                if (fullContentItem.getType() == FullContentItem.TYPE_AD) {
                    // Index i counts from the first item after the header, so headerIndex 4 with
                    // an ad item at i 2 yields position 7.
                    fcPositions.add(headerIndex + 1 + i);
                }
            }
        }
        this.positions = fcPositions;
        return fcPositions;
    }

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
    public void fill() {
        // A hidden consumer never requests ads from the manager.
        if (isVisible) {
            adsManager.fillConsumer(this);
        }
    }

    /**
     * Only stores the inputs; positions are recomputed on the next getPositions call.
     */
    public void onFullContentReceived(int headerIndex, List<FullContentItem> fullContentItems) {
        this.fullContentItems = fullContentItems;
        this.headerIndex = headerIndex;
    }
}
