// Stand-in for the Facebook SDK's LoginResult (facebook-android-sdk 4.22.1 is served and compiles, but under Robolectric every call needs FacebookSdk initialised, which the app never does, and once initialised the SDK crashes the main looper: AttributionIdentifiers puts the null binder Robolectric answers its Google ads-id service binding with into a LinkedBlockingDeque): the token of a successful login.
package com.facebook.login;

import com.facebook.AccessToken;

public class LoginResult {
    private final AccessToken accessToken;

    public LoginResult(AccessToken accessToken) {
        this.accessToken = accessToken;
    }

    public AccessToken getAccessToken() {
        return accessToken;
    }
}
