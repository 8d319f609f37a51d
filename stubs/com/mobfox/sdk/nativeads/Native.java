// Stand-in for MobFox's Native loader (MobFox is not served by any registry): loads nothing; load answers the listener with
// onNativeError(Exception("No fill")) on the main thread, as a network without an ad to serve.
package com.mobfox.sdk.nativeads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class Native {
    private final Context context;
    private NativeListener listener;

    public Native(Context context) {
        this.context = context;
    }

    public void setListener(NativeListener listener) {
        this.listener = listener;
    }

    public void load(String inventoryHash) {
        final NativeListener l = listener;
        if (l == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                l.onNativeError(new Exception("No fill"));
            }
        });
    }
}
