// Stand-in for HyperADX's InterstitialAdListener (HyperADX is not served by any registry): load outcome, display, dismissal and click.
package com.hyperadx.lib.sdk.interstitialads;

public interface InterstitialAdListener {
    void onAdLoaded(Ad ad);

    void onError(Ad ad, String error);

    void onInterstitialDisplayed();

    void onInterstitialDismissed(Ad ad);

    void onAdClicked();
}
