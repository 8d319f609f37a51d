// Stand-in for the Facebook SDK's CallbackManager (facebook-android-sdk 4.22.1 is served and compiles, but under Robolectric every call needs FacebookSdk initialised, which the app never does, and once initialised the SDK crashes the main looper: AttributionIdentifiers puts the null binder Robolectric answers its Google ads-id service binding with into a LinkedBlockingDeque): routes an Activity result to the callback
// registered for its request code. The stand-in login and share screens never complete, so every
// result they deliver is a cancel (FacebookCallback.onCancel).
package com.facebook;

import android.app.Activity;
import android.content.Intent;

import java.util.HashMap;
import java.util.Map;

public interface CallbackManager {
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {
        public static CallbackManager create() {
            return new Impl();
        }
    }

    /** Keeps the callback of each request code (login, share). */
    final class Impl implements CallbackManager {
        private final Map<Integer, FacebookCallback<?>> callbacks = new HashMap<>();

        public void registerCallback(int requestCode, FacebookCallback<?> callback) {
            callbacks.put(requestCode, callback);
        }

        @Override
        public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
            FacebookCallback<?> callback = callbacks.get(requestCode);
            if (callback == null) {
                return false;
            }
            if (resultCode == Activity.RESULT_CANCELED) {
                callback.onCancel();
            } else {
                callback.onError(new FacebookException("No result from the Facebook screen"));
            }
            return true;
        }
    }
}
