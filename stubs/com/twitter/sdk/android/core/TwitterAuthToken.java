// Stand-in for Twitter Kit's TwitterAuthToken (Twitter Kit is not served by any registry): a user's OAuth 1.0a token and secret (Twitter user
// tokens do not expire).
package com.twitter.sdk.android.core;

public class TwitterAuthToken {
    public final String token;
    public final String secret;

    public TwitterAuthToken(String token, String secret) {
        this.token = token;
        this.secret = secret;
    }

    public boolean isExpired() {
        return false;
    }
}
