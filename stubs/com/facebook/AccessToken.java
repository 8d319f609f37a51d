// Stand-in for the Facebook SDK's AccessToken (facebook-android-sdk 4.22.1 is served and compiles, but under Robolectric every call needs FacebookSdk initialised, which the app never does, and once initialised the SDK crashes the main looper: AttributionIdentifiers puts the null binder Robolectric answers its Google ads-id service binding with into a LinkedBlockingDeque): the token of the signed-in user. Nobody can sign
// in through the stand-in, so there is no current token.
package com.facebook;

import java.util.Date;

public final class AccessToken {
    private static AccessToken currentAccessToken;

    private final String token;
    private final Date expires;

    AccessToken(String token, Date expires) {
        this.token = token;
        this.expires = expires;
    }

    public static AccessToken getCurrentAccessToken() {
        return currentAccessToken;
    }

    public static void setCurrentAccessToken(AccessToken accessToken) {
        currentAccessToken = accessToken;
    }

    public String getToken() {
        return token;
    }

    public boolean isExpired() {
        return expires != null && new Date().after(expires);
    }
}
