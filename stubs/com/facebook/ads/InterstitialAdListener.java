// Stand-in for Facebook Audience Network's InterstitialAdListener (see Ad.java for why the served SDK
// is not used): adds the display and dismissal of an interstitial.
package com.facebook.ads;

public interface InterstitialAdListener extends AdListener {
    void onInterstitialDisplayed(Ad ad);

    void onInterstitialDismissed(Ad ad);
}
