/*
 * Keeps a queue of fetched Flurry native ads for one placement, with getInstance holding one
 * factory per placement id hash. Each ad is fetched on its own: loadAds starts fetches until
 * loadCount are in flight, onFetched moves a finished ad from loadingAds to ads, and onError drops
 * it. getAd takes from the head of ads and starts loading again once the queue is empty, while
 * restoreAd puts a handed-out ad back at the tail. loadCount shrinks after failed rounds, so a
 * placement that keeps failing asks for fewer ads at a time.
 */
package com.elnovik.viewadapters.v2.ads;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.SparseArray;

import com.flurry.android.ads.FlurryAdErrorType;
import com.flurry.android.ads.FlurryAdNative;
import com.flurry.android.ads.FlurryAdNativeListener;
import com.elnovik.utilities.LogUtils;

import java.util.ArrayList;

/**
 * This class is responsible for caching ads in a sensible way.
 */
public class FlurryAdFactory implements FlurryAdNativeListener, IAdFactory<FlurryAdNative> {

    private static final String TAG = FlurryAdFactory.class.getSimpleName();
    /**
     * Starting value of loadCount, and so the most fetches that can be in flight at once.
     */
    private static final int MAX_CAPACITY = 4;
    private static SparseArray<FlurryAdFactory> instances;
    /**
     * Application context, kept because the factory lives on in the static instance map beyond any
     * one caller.
     */
    private final Context context;
    private final String placementId;
    private ArrayList<FlurryAdNative> ads;
    private ArrayList<FlurryAdNative> loadingAds;
    /**
     * Number of fetches loadAds aims to keep in flight; lowered by onError, never below 1.
     */
    private int loadCount = MAX_CAPACITY;

    public static FlurryAdFactory getInstance(Context context, String placementId) {
        if (instances == null) {
            instances = new SparseArray<>();
        }
        int hash = placementId.hashCode();
        FlurryAdFactory instance = instances.get(hash);
        if (instance == null) {
            LogUtils.LOG_MONETIZATION(TAG, String.format("Creating FlurryAdFactory for placement %s", placementId));
            instance = new FlurryAdFactory(context, placementId);
            instances.put(hash, instance);
        }
        return instance;
    }

    private FlurryAdFactory(Context context, String placementId) {
        this.context = context.getApplicationContext();
        this.placementId = placementId;
        ads = new ArrayList<>();
        loadingAds = new ArrayList<>();
    }

    @Override
    public boolean hasAds() {
        return !ads.isEmpty();
    }

    @Override
    public void loadAds() {
        // Only fetches still pending count against the target, so with loadCount 4 and one still
        // loading, three new fetches start, and a zero or negative result starts none. Ready ads
        // in the queue do not lower the count; they only change which message is logged.
        int adSlots = loadCount - loadingAds.size();
        if (adSlots > 0 && ads.isEmpty()) {
            LogUtils.LOG_MONETIZATION(TAG, String.format("FlurryAdFactory loading %d ads", adSlots));
        }
        else {
            LogUtils.LOG_MONETIZATION(TAG, "Skipping loadAds()");
        }
        for (int toLoad = 0; toLoad < adSlots; toLoad++) {
            FlurryAdNative ad = new FlurryAdNative(context, placementId);
            ad.setListener(this);
            ad.fetchAd();
            loadingAds.add(ad);
        }
    }

    @Override
    @Nullable
    public FlurryAdNative getAd() {
        FlurryAdNative ad = null;
        if (!ads.isEmpty()) {
            ad = ads.remove(0);
            // An expired head is destroyed and null is returned, rather than trying the next ad in
            // the queue.
            if (ad.isExpired()) {
                ad.destroy();
                ad = null;
            }
        }
        // Refills only once the queue is drained, including the call that just took its last ad.
        if (ads.isEmpty()) {
            loadAds();
        }
        if (ad != null) {
            LogUtils.LOG_MONETIZATION(TAG, String.format("FlurryAdFactory - getAd() returning %s", ad));
        }
        return ad;
    }

    @Override
    public void restoreAd(FlurryAdNative ad) {
        if (ad != null) {
            LogUtils.LOG_MONETIZATION(TAG, "FlurryAdFactory restored ad " + ad.toString());
            // Appended at the tail, so ads already queued are handed out before a restored one.
            ads.add(ad);
        }
    }

    @Override
    public void onFetched(FlurryAdNative flurryAdNative) {
        loadingAds.remove(flurryAdNative);
        ads.add(flurryAdNative);
        LogUtils.LOG_MONETIZATION(TAG, String.format("FlurryAdFactory - ad %s loaded, current ads size: %d", flurryAdNative.toString(), ads.size()));
    }

    /**
     * The display and interaction callbacks need no action; only fetch results change this
     * factory's state.
     */
    @Override
    public void onShowFullscreen(FlurryAdNative flurryAdNative) {
    }

    @Override
    public void onCloseFullscreen(FlurryAdNative flurryAdNative) {
    }

    @Override
    public void onAppExit(FlurryAdNative flurryAdNative) {

    }

    @Override
    public void onClicked(FlurryAdNative flurryAdNative) {

    }

    @Override
    public void onImpressionLogged(FlurryAdNative flurryAdNative) {

    }

    @Override
    public void onExpanded(FlurryAdNative flurryAdNative) {

    }

    @Override
    public void onCollapsed(FlurryAdNative flurryAdNative) {

    }

    @Override
    public void onError(FlurryAdNative flurryAdNative, FlurryAdErrorType flurryAdErrorType, int i) {
        LogUtils.LOG_MONETIZATION(TAG, "FlurryAdFactory failed to load ad");
        loadingAds.remove(flurryAdNative);
        if (flurryAdNative != null) {
            flurryAdNative.destroy();
        }
        // The count drops only when the last pending fetch fails with no ad ready. A placement
        // that fails every fetch goes from 4 to 3 after the first round, then down to a floor of
        // 1.
        if (loadingAds.isEmpty() && ads.isEmpty() && loadCount > 1) {
            loadCount--;
            LogUtils.LOG_MONETIZATION(TAG, "Reducing load count to " + loadCount);
        }
    }
}
