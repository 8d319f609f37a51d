// Stand-in for Immersv's ImmersvSDK (Immersv is not served by any registry): Init succeeds (told on the main thread) for a non-empty app id
// and fails for an empty one; Ads is the ad loader, which never fills.
package co.immersv.sdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import co.immersv.ads.AdComponent;

public final class ImmersvSDK {
    public static final AdComponent Ads = new AdComponent();

    private static volatile boolean initialized;

    private ImmersvSDK() {
    }

    public static void Init(final String appId, final ISDKInitCallbacks callbacks, Activity activity) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (TextUtils.isEmpty(appId)) {
                    if (callbacks != null) {
                        callbacks.OnFailure("No app id");
                    }
                    return;
                }
                initialized = true;
                if (callbacks != null) {
                    callbacks.OnSuccess();
                }
            }
        });
    }

    public static boolean GetIsInit() {
        return initialized;
    }
}
