package com.elnovik.nfa;

/**
 * Global interstitial cap, shared by every interstitial manager on top of the ad unit and network
 * caps, whatever the config allows: one interstitial per hour, the app's default interstitial cap.
 * Impressions are stored like CapLimiter's, under their own key.
 */
public class InterstitialImpressionGuardian implements ICapLimiter {

    private static final String KEY = "interstitial_impression_guardian";

    private final CapLimiter capLimiter = new CapLimiter(KEY, new CapLimit(1, 1));

    @Override
    public boolean hasReachedCap() {
        return capLimiter.hasReachedCap();
    }

    @Override
    public void recordImpression() {
        capLimiter.recordImpression();
    }
}
