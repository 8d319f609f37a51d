// Part of the Facebook Audience Network stand-in (see Ad.java for why the served SDK is not used): no
// ad network is reachable here, so every load is answered on the main thread as a network without an
// ad to serve answers: onError(ad, AdError.NO_FILL).
package com.facebook.ads;

import android.os.Handler;
import android.os.Looper;

final class NoFill {
    private NoFill() {
    }

    static void answer(final Ad ad, final AdListener listener) {
        if (listener == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onError(ad, AdError.NO_FILL);
            }
        });
    }
}
