/*
 * Places native ads among summary list items at fixed intervals. fillAds strips old ad items,
 * counts the content items and sizes the NativeAdItem slots to match. It merges the slots back in
 * through ListMergeUtil and, while visible, asks the manager to fill the empty ones. Ads arrive
 * through consume into unassigned slots. Through canImproveAd and improveAd, an unshown ad can
 * later give way to one with a lower priority number.
 */
package com.elnovik.nfa;

import android.content.Context;

import com.elnovik.utilities.Constants;
import com.elnovik.utilities.LogUtils;
import com.elnovik.utilities.UIUtils;
import com.elnovik.viewadapters.v2.ListMergeUtil;
import com.elnovik.viewadapters.v2.ads.AdAdapter;
import com.elnovik.viewadapters.v2.ads.NativeAd;
import com.elnovik.viewadapters.v2.ads.NativeAdItem;
import com.elnovik.viewadapters.v2.ads.NativeAdsManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

public class SummaryAdConsumer implements AdConsumer {
    private static final String TAG = SummaryAdConsumer.class.getSimpleName();

    /**
     * The first slot goes at firstAdPosition + 1, and later slots start from startFrom, spaced by
     * the expanded or collapsed frequency.
     */
    public static final int startFrom = 9;
    public static final int frequencyNativeAds = 7;
    public static final int frequencyNativeAdsCollapsed = 10;
    public static final int firstAdPosition = 3;
    /**
     * Ad slots in position order; a slot may have no assigned ad yet, which is what
     * missingAdsCount counts.
     */
    private final ArrayList<NativeAdItem> ads;
    private final NativeAdsManager adsManager;
    private final Context context;
    private final int perspective;
    private AdAdapter adapter;
    private boolean isVisible;


    public SummaryAdConsumer(Context context, NativeAdsManager adsManager, int perspective) {
        this.context = context;
        this.perspective = perspective;
        ads = new ArrayList<>(16);
        this.adsManager = adsManager;
    }

    @Override
    public void consume(List<NativeAd> nativeAds) {
        int j = 0;
        // Slots are filled front to back; the loop stops when slots or incoming ads run out,
        // leaving any surplus incoming ads unassigned.
        for (int i = 0; i < ads.size() && j < nativeAds.size(); i++) {
            if (ads.get(i).getAssignedAd() == null) {
                NativeAd ad = nativeAds.get(j++);
                ads.get(i).assignAd(ad);

                String net = "";
                if (ad.getNetwork() != null) {
                    net = ad.getNetwork().getNetworkName();
                }

                LogUtils.LOGI(NativeAdsManager.TAG, String.format("%s consumed ad #%d  at position %d %s",
                        getTag(), i, ads.get(i).getPosition(), net
                ));
                adapter.onAdConsumed(ads.get(i));
            }
        }
    }

    @Override
    public void recycleAds() {
        // Slots stay in the list after recycling; only their recyclable assigned ads are released.
        for (int i = 0; i < ads.size(); i++) {
            NativeAdItem ad = ads.get(i);
            if (ad.getAssignedAd() != null && ad.getAssignedAd().recyclable()) {
                ad.recycle();
            }
        }
    }

    public void clearAds() {
        // Recycling first lets assigned ads go back before the slots are discarded.
        recycleAds();
        ads.clear();
    }


    @Override
    public int missingAdsCount() {
        return ads.size() - countFilledAds();
    }

    private int countFilledAds() {
        int count = 0;
        for (int i = 0; i < ads.size(); i++) {
            if (ads.get(i).getAssignedAd() != null) {
                count++;
            }
        }
        return count;
    }

    @Override
    public List<NativeAdItem> getAds() {
        return ads;
    }

    @Override
    public void onDestroy() {
        clearAds();
    }

    @Override
    public boolean improveAd(NativeAd improved) {
        boolean result = false;
        if (!ads.isEmpty()) {
            for (NativeAdItem nativeAdContainer : ads) {
                if (nativeAdContainer.getAssignedAd() != null) {
                    NativeAd ad = nativeAdContainer.getAssignedAd();

                    // A slot is replaced only if its ad is loaded, not yet shown and from a
                    // network with a larger priority number; the first such slot wins and its old
                    // ad is destroyed.
                    if (ad.isLoaded() &&
                            !ad.isImpressionRecorded() &&
                            ad.getNetwork() != null &&
                            ad.getNetwork().getPriority() > improved.getNetwork().getPriority()) {
                        String net = ad.getNetwork().getNetworkName();
                        LogUtils.LOGI(LogUtils.TAG_MONETIZATION,
                                String.format("Improving ad at position %d from %s to %s",
                                        nativeAdContainer.getPosition(), net, improved.getNetwork().getNetworkName()));
                        nativeAdContainer.assignAd(improved);
                        ad.destroy();
                        return true;
                    }
                }
            }
        }
        return result;

    }

    @Override
    public int canImproveAd(int networkPriority) {
        // Returns the priority of the first ad that could be replaced, or -1 when none is found,
        // using the same checks as improveAd.
        int result = -1;
        if (!ads.isEmpty()) {
            for (NativeAdItem nativeAdContainer : ads) {
                if (nativeAdContainer.getAssignedAd() != null) {
                    NativeAd ad = nativeAdContainer.getAssignedAd();
                    if (ad.isLoaded() &&
                            !ad.isImpressionRecorded() &&
                            ad.getNetwork() != null) {
                        if (ad.getNetwork() != null &&
                                ad.getNetwork().getPriority() > networkPriority) {
                            String net = ad.getNetwork().getNetworkName();
                            LogUtils.LOG_MONETIZATION(TAG, "Found ad to improve! - %s (from %d to %d) ", net,
                                    ad.getNetwork().getPriority(), networkPriority);
                            return ad.getNetwork().getPriority();
                        }
                    }
                }
            }
        }
        return result;

    }

    private int getTotalAds(int visibleItemsCount) {
        int totalAds = 0;
        // Example with the expanded frequency 7: 3 items give 0 ads, 5 give 1, and 20 give (20 -
        // 9) / 6 + 2 = 3.
        if (visibleItemsCount > 0 && visibleItemsCount > SummaryAdConsumer.firstAdPosition) {
            if (visibleItemsCount < startFrom) {
                totalAds = 1;
            } else {
                totalAds = ((visibleItemsCount - startFrom) / (getFrequency() - 1)) + 2;
            }
        }
        return totalAds;
    }

    @Override
    public boolean isVisible() {
        return isVisible;
    }

    public void setVisible(boolean visible) {
        isVisible = visible;
        LogUtils.LOGI(LogUtils.TAG_MONETIZATION, getTag() + " " + visible);
    }

    public void fillAds(List<Object> items) {
        Iterator<Object> iterator = items.iterator();
        int countWithoutAdsItems = 0;
        while (iterator.hasNext()) {
            Object item = iterator.next();
            // Ad items from a previous pass are removed, so only content items are counted and the
            // merge starts from a list without ads.
            if (item instanceof NativeAdItem) {
                iterator.remove();
            } else {
                countWithoutAdsItems++;
            }
        }

        int totalAds = getTotalAds(countWithoutAdsItems);

        adjustAdsSize(totalAds);
        List<Integer> newPositions = ListMergeUtil.mergeWithFrequency(items, ads, SummaryAdConsumer.firstAdPosition, startFrom, getFrequency());
        LogUtils.LOGI(LogUtils.TAG_MONETIZATION, Arrays.toString(newPositions.toArray()));

        // A fill is requested only when slots are empty and the consumer is visible.
        if (missingAdsCount() > 0 && isVisible()) {
            adsManager.fillConsumer(this);
        }

    }

    private void adjustAdsSize(int totalAds) {
        if (ads.size() < totalAds) {
            for (int i = ads.size(); i < totalAds; i++) {
                int realPosition;
                // Slot positions: index 0 goes at 4, then with frequency 7 index 1 at 10 and index
                // 2 at 17.
                if (i == 0) {
                    realPosition = firstAdPosition + 1;
                } else {
                    realPosition = startFrom + ((i - 1) * getFrequency() + 1);
                }

                ads.add(new NativeAdItem(adsManager, realPosition, 0));
            }
        } else if (ads.size() > totalAds) {
            // Surplus slots are removed from the end, each recycled first.
            ListIterator<NativeAdItem> iterator = ads.listIterator(ads.size());
            while (iterator.hasPrevious() && ads.size() > totalAds) {
                NativeAdItem item = iterator.previous();
                item.recycle();
                iterator.remove();
            }
        }
    }

    @Override
    public String getTag() {
        return String.format("Summary - %d", perspective);
    }

    // list mode 1 is the collapsed list
    private int getFrequency() {
        // Read on every call, so a list-mode change takes effect on the next fillAds.
        return UIUtils.getListMode(context) == Constants.MODE_COLLAPSED ? frequencyNativeAdsCollapsed : frequencyNativeAds;
    }

    public void onPause() {
        // Pausing only recycles assigned ads; the slots and their positions are kept for the next
        // fillAds.
        recycleAds();
    }

    public void setAdapter(AdAdapter adapter) {
        this.adapter = adapter;
    }
}
