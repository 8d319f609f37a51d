// Stand-in for Facebook Audience Network's NativeAdListener (see Ad.java for why the served SDK is
// not used): adds the impression and media download of a native ad.
package com.facebook.ads;

public interface NativeAdListener extends AdListener {
    void onLoggingImpression(Ad ad);

    void onMediaDownloaded(Ad ad);
}
