/*
 * Adapts the Twitter SDK's login to the app's SocialNetwork interface. login starts authorization
 * from an Activity, and the hosting Activity must pass its result back through onActivityResult to
 * the same auth client. On success, the callback writes the token, secret and user name to shared
 * preferences and then notifies SocialManager. Login state, tokens and the user name are read from
 * the SDK's active session, not from those preferences. getAuthHeaderValue signs a GET to the
 * user-show URL with the active session's token. Sharing and silent login do nothing, and
 * getCredential returns null.
 */
package com.elnovik.social;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.google.android.gms.auth.api.credentials.Credential;
import com.elnovik.model.LoginIdentity;
import com.elnovik.utilities.LogUtils;
import com.elnovik.utilities.SharedPreference;
import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.OAuthSigning;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterAuthToken;
import com.twitter.sdk.android.core.TwitterCore;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;
import com.twitter.sdk.android.core.identity.TwitterAuthClient;

import java.util.Iterator;
import java.util.Map;

/**
 * Handles Twitter specific requirements
 */
public class TwitterSocial implements SocialNetwork {
    private static final String TAG = TwitterSocial.class.getCanonicalName();
    /**
     * One client per instance: login starts authorization on it, and onActivityResult forwards
     * results to it so that authorization can finish.
     */
    private TwitterAuthClient mAuthClient;

    /**
     * Constructor
     *
     */
    public TwitterSocial() {
        mAuthClient = new TwitterAuthClient();
    }

    /**
     * Callback for retrieving the user token
     */
    private Callback<TwitterSession> callback = new Callback<TwitterSession>() {
        @Override
        public void success(Result<TwitterSession> result) {
            // These preference copies are written under fixed keys, but no getter in this class
            // reads them; the getters use the SDK session instead.
            SharedPreference.writeString("twitter_token", result.data.getAuthToken().token);
            SharedPreference.writeString("twitter_secret", result.data.getAuthToken().secret);
            SharedPreference.writeString("twitter_user", result.data.getUserName());
            LogUtils.LOGI(TAG, "Logged in to Twitter successfully");
            // Runs after the preferences are written, so a listener that reads those keys sees the
            // new values.
            SocialManager.getInstance().onLoggedIn(TwitterSocial.this);
        }

        @Override
        public void failure(TwitterException exception) {
            // A failure is only logged, and SocialManager is not notified.
            LogUtils.LOGI(TAG, "Error signing in to Twitter, make sure to override onActivityResult on the activity sign in is called");
            LogUtils.LOGE(TAG, exception.getMessage());
        }
    };


    @Override
    public void share(Context context, String title, String url, String summary) {
    }

    @Override
    public void login(Context context) {
        // The context must be an Activity; any other Context throws a ClassCastException here.
        mAuthClient.authorize((Activity) context, callback);
    }

    @Override
    public void logout(Context context) {
        // Clears the SDK session only; the preference copies written on login are left in place.
        TwitterCore.getInstance().logOut();

        // Notify the manager that we logged out
        SocialManager.getInstance().onLoggedOut(this);
    }

    @Override
    public boolean isLoggedIn() {
        // Returns true only when a non-empty token exists and the session token has not expired.
        // With no session, getAccessToken returns null, which TextUtils.isEmpty treats as empty,
        // so short-circuiting means isExpired is only reached when a token is present.
        return (!TextUtils.isEmpty(getAccessToken()) && !TextUtils.isEmpty(getAccessToken()) && !getAuthToken().isExpired());
    }

    @Override
    public String getAccessToken() {
        // Returns null when no session is active.
        return (getAuthToken()!= null) ? getAuthToken().token : null;
    }

    @Override
    public String getAccessSecret() {
        return (getAuthToken() != null) ? getAuthToken().secret : null;
    }

    @Override
    public String getAvatarURL(String userId) {
        // Puts userId into the user_id query parameter of the user-show request;
        // getAuthHeaderValue signs this same URL.
        return String.format("https://api.twitter.com/1.1/users/show.json?user_id=%1$s",userId);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Forwards activity results so the auth client can finish the authorization started in
        // login and invoke the callback.
        mAuthClient.onActivityResult(requestCode, resultCode, data);
    }

    private TwitterAuthToken getAuthToken() {
        // Null when no session is active, in which case the method returns null.
        TwitterSession session = TwitterCore.getInstance().getSessionManager().getActiveSession();
        TwitterAuthToken authToken = null;
        if (session != null){
            authToken = session.getAuthToken();
        }
        return authToken;
    }

    @Override
    public String getNetworkName() {
        return "Twitter";
    }

    @Override
    public String getUsername() {
        // Returns an empty string, not null, when not logged in.
        return isLoggedIn()? TwitterCore.getInstance().getSessionManager().getActiveSession().getUserName() : "";
    }

    @Override
    public Credential getCredential(@NonNull LoginIdentity loginIdentity) {
        return null;
    }

    @Override
    public void loginSilently(Context context, String serverUserName) {

    }

    /**
     * Performs a authorization header generation for the user show url of the given user id according to
     * Twitters API
     * Example:
     * OAuth realm="http://api.twitter.com/", oauth_consumer_key="CONSUMER_KEY",oauth_token="ACCESS_TOKEN", oauth_signature_method="HMAC-SHA1", oauth_timestamp="TIMESTAMP", oauth_nonce="NONCE", oauth_version="1.0", oauth_signature="SIGNATURE"
     * Must comply to the above format
     *
     * @param userId
     * @return the header value, "" if none was found, or null if not logged in
     */
    public String getAuthHeaderValue(String userId) {
        // null means not logged in. An empty string means signing ran but the map had fewer than
        // two entries.
        String authStr = null;
        // Login is checked through the TwitterSocial held by SocialManager, not through this
        // instance.
        if (SocialManager.getInstance().getTwitterSocial().isLoggedIn()) {
            OAuthSigning oauthSigning = new OAuthSigning(TwitterCore.getInstance().getAuthConfig(), TwitterCore.getInstance().getSessionManager().getActiveSession().getAuthToken());
            // Signs a GET to the avatar URL with no extra parameters; the result maps echo header
            // names to values.
            Map<String, String> authHeaders = oauthSigning.getOAuthEchoHeaders("GET", getAvatarURL(userId), null);
            //Get the auth header part of the map
            authStr = "";
            Iterator it = authHeaders.entrySet().iterator();
            int count = 0;
            // Keeps only the value of the second entry in the map's iteration order. For example,
            // entries A, B, C give B's value, and a single entry leaves the result empty.
            while (it.hasNext()) {
                Map.Entry<String,String> pair = (Map.Entry) it.next();
                if (count == 1) {
                    authStr = pair.getValue();
                }
                count++;
            }

        }
        return authStr;
    }


}
