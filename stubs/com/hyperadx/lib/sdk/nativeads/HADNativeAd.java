// Stand-in for HyperADX's HADNativeAd (HyperADX is not served by any registry): loads nothing; loadAd answers the listener with
// onError(null, "No fill") on the main thread, as a network without an ad to serve.
package com.hyperadx.lib.sdk.nativeads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

public class HADNativeAd {
    private final Context context;
    private final String placementId;
    private String content;
    private AdListener listener;
    private View registeredView;

    public HADNativeAd(Context context, String placementId) {
        this.context = context;
        this.placementId = placementId;
    }

    /** The comma-separated assets requested (e.g. "title,icon,main,description"). */
    public void setContent(String content) {
        this.content = content;
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public void loadAd() {
        final AdListener l = listener;
        if (l == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                l.onError(null, "No fill");
            }
        });
    }

    public void registerViewForInteraction(Ad ad, View view) {
        registeredView = view;
    }
}
