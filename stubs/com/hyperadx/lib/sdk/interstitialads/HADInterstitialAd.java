// Stand-in for HyperADX's HADInterstitialAd (HyperADX is not served by any registry): loads nothing; loadAd answers the listener with
// onError(ad, "No fill") on the main thread, as a network without an ad to serve.
package com.hyperadx.lib.sdk.interstitialads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class HADInterstitialAd implements Ad {
    private final Context context;
    private InterstitialAdListener listener;

    public HADInterstitialAd(Context context, String placementId) {
        this.context = context;
    }

    public void setAdListener(InterstitialAdListener listener) {
        this.listener = listener;
    }

    public void loadAd() {
        final InterstitialAdListener l = listener;
        if (l == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                l.onError(HADInterstitialAd.this, "No fill");
            }
        });
    }

    /** Only a loaded ad can be shown, and the stand-in never loads one: nothing is shown. */
    public static void show(Ad ad) {
    }
}
