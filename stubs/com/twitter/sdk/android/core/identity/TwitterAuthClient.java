// Stand-in for Twitter Kit's TwitterAuthClient (Twitter Kit is not served by any registry): nobody can sign in to Twitter here, so authorize
// answers the callback with failure(TwitterException) on the main thread, as a cancelled authorization.
package com.twitter.sdk.android.core.identity;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;

public class TwitterAuthClient {

    public void authorize(Activity activity, final Callback<TwitterSession> callback) {
        if (callback == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.failure(new TwitterException("Authorization failed, request was canceled."));
            }
        });
    }

    /** authorize never starts a screen, so there is no result of ours to handle. */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
