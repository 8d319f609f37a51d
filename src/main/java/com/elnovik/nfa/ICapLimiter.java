/*
 * Cap check for ad impressions. Implemented by HarifCapLimiter and InterstitialImpressionGuardian.
 */
package com.elnovik.nfa;

public interface ICapLimiter {

    boolean hasReachedCap();

    void recordImpression();
}
