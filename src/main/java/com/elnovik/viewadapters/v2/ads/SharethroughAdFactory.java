/*
 * Keeps one Sharethrough client per placement and counts how many of its ready ads adapters have
 * taken, so hasAds reports only ads not yet used. The constructor fetches at once, and hasAds
 * starts a further fetch only when nothing unused is left and more than 15 seconds have passed
 * since the last fetch.
 */
package com.elnovik.viewadapters.v2.ads;

import android.content.Context;
import android.util.SparseArray;

import com.elnovik.utilities.DateTimeUtil;
import com.elnovik.utilities.LogUtils;
import com.sharethrough.sdk.STRSdkConfig;
import com.sharethrough.sdk.Sharethrough;

import java.util.concurrent.TimeUnit;

public class SharethroughAdFactory {
    private static String TAG = SharethroughAdFactory.class.getSimpleName();

    private Sharethrough sharethrough;
    private int usedAdsCount;
    private long lastFetchTime;

    /**
     * Created lazily and keyed by the placement id's hash code; this class never removes entries
     * from the map.
     */
    private static SparseArray<SharethroughAdFactory> instances;

    public static SharethroughAdFactory getInstance(Context context, String placementId) {
        if (instances == null) {
            instances = new SparseArray<SharethroughAdFactory>();
        }

        int hash = placementId.hashCode();
        SharethroughAdFactory factory = instances.get(hash);

        if (factory == null) {
            factory = new SharethroughAdFactory(context, placementId);
            instances.put(hash, factory);
        }
        return factory;
    }

    private SharethroughAdFactory(Context context, String placementKey) {
        // Built with the application context, so the shared client does not hold the caller's
        // context.
        sharethrough = new Sharethrough(new STRSdkConfig(context.getApplicationContext(), placementKey));
        sharethrough.setOnStatusChangeListener(new Sharethrough.OnStatusChangeListener() {
            @Override
            public void newAdsToShow() {
                // A new batch makes every ready ad count as unused again.
                usedAdsCount = 0;
            }

            @Override
            public void noAdsToShow() {
                LogUtils.LOG_MONETIZATION(TAG, "noAdsToShow()");
            }
        });

        fetchAds();
    }

    private boolean canFetchAds() {
        return DateTimeUtil.millisSince(lastFetchTime) > TimeUnit.SECONDS.toMillis(15);
    }

    public Sharethrough getSharethrough() {
        return sharethrough;
    }

    public boolean hasAds() {
        // E.g. 3 ready and 3 used gives false, and a fetch starts only if more than 15 s have
        // passed since lastFetchTime.
        final boolean hasUnusedAds = sharethrough.getNumberOfAdsReadyToShow() - usedAdsCount > 0;
        if (!hasUnusedAds && canFetchAds()) {
            fetchAds();
        }
        return hasUnusedAds;
    }

    private void fetchAds() {
        LogUtils.LOG_MONETIZATION(TAG, "fetchAds()");
        sharethrough.fetchAds();

        // Recorded after the fetch call and read by canFetchAds to throttle the next fetch.
        lastFetchTime = System.currentTimeMillis();
    }

    public void incAdUsed() {
        usedAdsCount++;
    }
}
