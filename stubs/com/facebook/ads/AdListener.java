// Stand-in for Facebook Audience Network's AdListener (see Ad.java for why the served SDK is not
// used): the load outcome and click of an ad.
package com.facebook.ads;

public interface AdListener {
    void onError(Ad ad, AdError adError);

    void onAdLoaded(Ad ad);

    void onAdClicked(Ad ad);
}
