// Stand-in for HyperADX's native AdListener (HyperADX is not served by any registry): load outcome and click of a native ad.
package com.hyperadx.lib.sdk.nativeads;

public interface AdListener {
    void onAdLoaded(Ad ad);

    void onError(Ad ad, String error);

    void onAdClicked();
}
