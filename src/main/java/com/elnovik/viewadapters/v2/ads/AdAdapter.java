package com.elnovik.viewadapters.v2.ads;

/**
 * A list adapter with fixed ad slots: told when an ad was assigned to one of them.
 */
public interface AdAdapter {
    void onAdConsumed(NativeAdItem item);
}
