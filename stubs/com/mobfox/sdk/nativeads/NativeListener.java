// Stand-in for MobFox's NativeListener (MobFox is not served by any registry): load outcome and click of a native ad.
package com.mobfox.sdk.nativeads;

import com.mobfox.sdk.customevents.CustomEventNative;

public interface NativeListener {
    void onNativeReady(Native nativeLoader, CustomEventNative event, NativeAd ad);

    void onNativeClick(NativeAd ad);

    void onNativeError(Exception e);
}
