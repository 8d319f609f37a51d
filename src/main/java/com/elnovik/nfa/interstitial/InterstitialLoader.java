package com.elnovik.nfa.interstitial;

import com.elnovik.nfa.interstitial.adapters.InterstitialItem;

/**
 * Drives interstitial requests; the InterstitialItem adapters report their load results here.
 */
public interface InterstitialLoader {

    void requestAd();

    void onAdRequestLoaded(InterstitialItem interstitialItem);

    void onAdRequestFailed(InterstitialItem interstitialItem);

    /**
     * @param enforcePauseCheck false shows even while MainActivity is paused
     */
    void showAd(boolean enforcePauseCheck);

    void init(boolean canShowAds);

    void onDestroy();

    void onPause();

    void setStartTime(long currentTimeMillis);
}
