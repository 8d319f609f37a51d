// Stand-in for the Facebook SDK's ShareDialog (facebook-android-sdk 4.22.1 is served and compiles, but under Robolectric every call needs FacebookSdk initialised, which the app never does, and once initialised the SDK crashes the main looper: AttributionIdentifiers puts the null binder Robolectric answers its Google ads-id service binding with into a LinkedBlockingDeque): there is no Facebook app or web dialog here to
// share through, so a share ends as cancelled: the Activity result (RESULT_CANCELED) of the share
// request is posted on the main thread to the CallbackManager, which tells the registered callback onCancel().
package com.facebook.share.widget;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;

public final class ShareDialog implements Sharer {
    public static final int SHARE_REQUEST_CODE = 64207;

    private final Activity activity;
    private CallbackManager callbackManager;

    public ShareDialog(Activity activity) {
        this.activity = activity;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<Sharer.Result> callback) {
        this.callbackManager = callbackManager;
        ((CallbackManager.Impl) callbackManager).registerCallback(SHARE_REQUEST_CODE, callback);
    }

    public void show(ShareLinkContent content) {
        final CallbackManager manager = callbackManager;
        if (manager == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                manager.onActivityResult(SHARE_REQUEST_CODE, Activity.RESULT_CANCELED, null);
            }
        });
    }
}
