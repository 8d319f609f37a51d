/*
 * Common contract for ad caches: check, load, take and return ads.
 */
package com.elnovik.viewadapters.v2.ads;

import android.support.annotation.Nullable;

public interface IAdFactory<T> {
    boolean hasAds();

    void loadAds();

    @Nullable
    T getAd();

    void restoreAd(T ad);
}
