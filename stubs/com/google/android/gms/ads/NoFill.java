// Part of the Google Mobile Ads stand-in (Google Play services is not served by any registry): no ad
// network is reachable here, so every load is answered on the main thread the way a network without
// an ad to serve answers: AdListener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL).
package com.google.android.gms.ads;

import android.os.Handler;
import android.os.Looper;

public final class NoFill {
    private NoFill() {
    }

    /** Posts onAdFailedToLoad(ERROR_CODE_NO_FILL) to the listener (if any) on the main looper. */
    public static void answer(final AdListener listener) {
        if (listener == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
            }
        });
    }
}
