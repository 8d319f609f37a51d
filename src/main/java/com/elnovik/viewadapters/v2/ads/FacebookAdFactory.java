/*
 * Serves Facebook native ads for one placement from a local queue that a NativeAdsManager fills in
 * batches of six, with getInstance keeping one factory per placement id hash. loadAds starts a
 * batch only when none is pending, and onAdsLoaded or onAdError clears that pending flag. getAd
 * pops the queue head and hands it out only if it is loaded and not marked used, while restoreAd
 * puts an ad back and clears its mark so it can be handed out again.
 */
package com.elnovik.viewadapters.v2.ads;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.SparseArray;

import com.facebook.ads.AdError;
import com.elnovik.utilities.ImageLoader;
import com.elnovik.utilities.LogUtils;

import java.util.ArrayList;
import java.util.HashSet;

public class FacebookAdFactory implements com.facebook.ads.NativeAdsManager.Listener, IAdFactory<com.facebook.ads.NativeAd> {

    private static final String TAG = FacebookAdFactory.class.getSimpleName();
    /**
     * Queue size at or below which getAd starts another batch; with 4 queued, taking one leaves 3
     * and triggers a load.
     */
    private static final int LOWER_BOUND_TO_LOAD_ADS = 3;
    private static final int BATCH_COUNT = 6;
    private static SparseArray<FacebookAdFactory> instances;
    private boolean isLoading;
    /**
     * Hash codes of ads handed out by getAd and not yet restored, so an ad that is still out is
     * refused if it shows up in the queue again.
     */
    private HashSet<Integer> usedAds = new HashSet<>();
    com.facebook.ads.NativeAdsManager adsManager;
    private ArrayList<com.facebook.ads.NativeAd> loadedAds;

    public static FacebookAdFactory getInstance(Context context, String placementId) {
        if (instances == null) {
            instances = new SparseArray<>();
        }
        int hash = placementId.hashCode();
        FacebookAdFactory instance = instances.get(hash);
        if (instance == null) {
            instance = new FacebookAdFactory(context, placementId);
            instances.put(hash, instance);
        }
        return instance;
    }

    private FacebookAdFactory(Context context, String placementId) {
        adsManager = new com.facebook.ads.NativeAdsManager(context.getApplicationContext(), placementId, BATCH_COUNT);
        adsManager.setListener(this);
        loadedAds = new ArrayList<>();
    }

    @Override
    public void onAdsLoaded() {
        isLoading = false;
        LogUtils.LOG_MONETIZATION(TAG, "Loaded %d ads", adsManager.getUniqueNativeAdCount());
        // The unique count is read on each pass, and every ad pulled is appended behind any ads
        // still left in the queue.
        for (int i = 0; i < adsManager.getUniqueNativeAdCount(); i++) {
            loadedAds.add(adsManager.nextNativeAd());
        }
    }

    @Override
    public void onAdError(AdError adError) {
        isLoading = false;
        LogUtils.LOG_MONETIZATION(TAG, "Failed to load ads");
    }

    @Override
    public void loadAds() {
        if (!isLoading) {
            LogUtils.LOG_MONETIZATION(TAG, "Starting to load ads");
            isLoading = true;
            // When large images can be shown, the request also caches all media; otherwise the
            // default caching is used.
            if (ImageLoader.canDisplayLargeImages()) {
                adsManager.loadAds(com.facebook.ads.NativeAd.MediaCacheFlag.ALL);
            } else {
                adsManager.loadAds();
            }
        }
    }

    @Override
    @Nullable
    public com.facebook.ads.NativeAd getAd() {
        if (hasAds()) {
            // The head is removed before it is checked, so an ad that is not loaded or is already
            // used is dropped from the queue for good and the call returns null.
            com.facebook.ads.NativeAd ad = loadedAds.remove(0);
            if (ad != null && ad.isAdLoaded() && !usedAds.contains(ad.hashCode())) {
                LogUtils.LOG_MONETIZATION(TAG, "Returned an ad");
                usedAds.add(ad.hashCode());
                if (loadedAds.size() <= LOWER_BOUND_TO_LOAD_ADS) {
                    loadAds();
                }
                return ad;
            }
        }
        // Reached with an empty queue or a rejected head; asks for more ads before returning null.
        if (loadedAds.size() <= LOWER_BOUND_TO_LOAD_ADS) {
            loadAds();
        }
        LogUtils.LOG_MONETIZATION(TAG, "No ad to return");
        return null;
    }

    @Override
    public void restoreAd(com.facebook.ads.NativeAd ad) {
        if (ad != null) {
            LogUtils.LOG_MONETIZATION(TAG, "Restored ad");
            usedAds.remove(ad.hashCode());
            loadedAds.add(ad);
        }
    }

    @Override
    public boolean hasAds() {
        return !loadedAds.isEmpty();
    }
}
