// Stand-in for the Facebook SDK's LoginManager (facebook-android-sdk 4.22.1 is served and compiles, but under Robolectric every call needs FacebookSdk initialised, which the app never does, and once initialised the SDK crashes the main looper: AttributionIdentifiers puts the null binder Robolectric answers its Google ads-id service binding with into a LinkedBlockingDeque): nobody can sign in to Facebook here, so a login
// ends as cancelled: the Activity result (RESULT_CANCELED) of the login request is posted on the main
// thread to the CallbackManager, which tells the registered FacebookCallback onCancel(). logOut clears
// the current token and profile.
package com.facebook.login;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.Profile;

import java.util.Collection;

public class LoginManager {
    public static final int LOGIN_REQUEST_CODE = 64206;

    private static final LoginManager INSTANCE = new LoginManager();

    private CallbackManager callbackManager;

    LoginManager() {
    }

    public static LoginManager getInstance() {
        return INSTANCE;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        this.callbackManager = callbackManager;
        ((CallbackManager.Impl) callbackManager).registerCallback(LOGIN_REQUEST_CODE, callback);
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        final CallbackManager manager = callbackManager;
        if (manager == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                manager.onActivityResult(LOGIN_REQUEST_CODE, Activity.RESULT_CANCELED, null);
            }
        });
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
        Profile.setCurrentProfile(null);
    }
}
