// Stand-in for HyperADX's interstitial Ad (HyperADX is not served by any registry): a loaded interstitial.
package com.hyperadx.lib.sdk.interstitialads;

public interface Ad {
}
