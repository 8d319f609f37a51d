/*
 * Signs the user in and out of Google through a GoogleApiClient and keeps the resulting ID token
 * in memory, with the display name, id and email in SharedPreference. The interactive path runs
 * `login`, then the sign-in screen, then `onActivityResult`. The silent paths are `loginSilently`,
 * `refreshToken` and `getSignInResult`; they block on a worker thread until the sign-in result is
 * in. Every success goes through `handleResult`, the only writer of the token and stored profile,
 * while `logout` clears both and then signs out once a client is connected. The `googleApiClient`
 * field is shared by `login`, `loginSilently`, `logout` and `tryClientDisconnect`;
 * `getSignInResult` uses its own local client instead.
 */
package com.elnovik.social;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.WorkerThread;
import android.text.TextUtils;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.credentials.Credential;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.elnovik.model.LoginIdentity;
import com.elnovik.tasks.TaskListener;
import com.elnovik.utilities.LogUtils;
import com.elnovik.utilities.SharedPreference;

public class GoogleSocial implements SocialNetwork, GoogleApiClient.OnConnectionFailedListener {

    private static final String TAG = GoogleSocial.class.getCanonicalName();
    /**
     * Request code given to startActivityForResult in login; onActivityResult parses only results
     * carrying this code.
     */
    private static final int RC_SIGN_IN = 9091;
    /**
     * Set only through setApiKey and read only by getAvatarURL; until set, String.format writes it
     * as the text "null".
     */
    private String apiKey;
    /**
     * Cached flag; isLoggedIn() recomputes it from accessToken on every call, so the token is what
     * decides.
     */
    private boolean isLoggedIn;
    /**
     * Set only after an interactive sign-in in onActivityResult and cleared by logout;
     * getCredential prefers it over the stored preferences.
     */
    @Nullable
    private GoogleSignInAccount lastAccount;
    /**
     * Replaced by each login, loginSilently and the reconnect branch of logout; doLogout and
     * tryClientDisconnect act on whichever client is stored at that moment.
     */
    @Nullable
    private GoogleApiClient googleApiClient;
    /**
     * ID token from the last successful handleResult, kept in memory only, so a new instance
     * starts with null and reports logged out until a sign-in succeeds.
     */
    @Nullable
    private String accessToken;

    public GoogleSocial() {
        // accessToken is still null here, so this evaluates to false for every newly built
        // instance.
        isLoggedIn = !TextUtils.isEmpty(getAccessToken());
    }

    @Override
    public void login(Context context) {
        // connect() is asynchronous, so the sign-in intent is requested right after it without
        // waiting. A context that is not an Activity throws ClassCastException at the cast, which
        // lands in this catch and is only logged.
        try {
            googleApiClient = getClient(context, null);
            googleApiClient.connect();
            Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(googleApiClient);
            ((Activity) context).startActivityForResult(signInIntent, RC_SIGN_IN);
        } catch (Exception e) {
            LogUtils.LOGI(TAG, "Could not sign-in to google, make sure to call onStart/onStop methods to initialize GoogleApiClient properly");
        }
    }

    /**
     * Blocks through getSignInResult. A null or failed result, or one without an ID token, reaches
     * listener.onError. On success listener.onSuccess gets the fresh token. If an exception is
     * thrown, only a warning is logged and the listener is not called.
     */
    @WorkerThread
    void refreshToken(Context context, final TaskListener<String> listener) {

        try {
            // A null result, from a failed connection, makes handleResult return false and so
            // leads to onError.
            GoogleSignInResult result = getSignInResult(context);
            if (handleResult(result)) {
                listener.onSuccess(getAccessToken());
            } else {
                listener.onError();
            }
        } catch (Exception ex) {
            LogUtils.LOGW(TAG, "Could not refresh token " + ex.getMessage());
        }

    }

    /**
     * Builds a fresh local client instead of the field, so an interactive sign-in using
     * googleApiClient is left alone. Returns null when blockingConnect fails or anything throws.
     * Otherwise it returns the silent sign-in result, which may itself be unsuccessful.
     */
    @Nullable
    @WorkerThread
    GoogleSignInResult getSignInResult(Context context) {

        try {
            GoogleApiClient googleApiClient = getClient(context, null);
            ConnectionResult result = googleApiClient.blockingConnect();
            if (result.isSuccess()) {
                // await() blocks until the silent sign-in completes; the client is disconnected
                // only after that.
                GoogleSignInResult signInResult = Auth.GoogleSignInApi.silentSignIn(googleApiClient).await();

                // we are done with this client, so disconnect it
                googleApiClient.disconnect();
                return signInResult;

            }
        } catch (Exception e) {
            LogUtils.LOGW(TAG, "Could not get getSignInResult " + e.getMessage());
        }
        return null;
    }

    /**
     * Accepts a result only if it succeeded and carries a non-empty ID token, which is present
     * because getClient asks for one. The keys written here are the ones read by getUsername,
     * getUsedId and getCredential. Listeners are not notified here; callers decide whether to call
     * SocialManager.onLoggedIn.
     */
    private boolean handleResult(GoogleSignInResult result) {

        if (result != null && result.isSuccess()) {
            GoogleSignInAccount account = result.getSignInAccount();
            if (account != null && !TextUtils.isEmpty(account.getIdToken())) {
                LogUtils.LOGD(TAG, "Logged in :" + account.getDisplayName());
                accessToken = account.getIdToken();
                SharedPreference.writeString("googleDisplayName", account.getDisplayName());
                SharedPreference.writeString("googleUseId", account.getId());
                SharedPreference.writeString("googleEmail", account.getEmail());
                isLoggedIn = true;
                return true;
            }
        }
        return false;
    }

    /**
     * Builds an unconnected client with default sign-in plus email and an ID token for the web
     * client id string resource. A non-empty accountName pins the account, and null or empty
     * leaves the choice open.
     */
    @NonNull
    private GoogleApiClient getClient(Context context, String accountName) {
        GoogleSignInOptions.Builder signIn = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(context.getString(com.elnovik.R.string.google_web_client_id));
        signIn.requestEmail();
        if (!TextUtils.isEmpty(accountName)) {
            signIn.setAccountName(accountName);
        }
        GoogleSignInOptions gso = signIn.build();

        GoogleApiClient.Builder mGoogleApiClientBuilder = new GoogleApiClient.Builder(context)
                .addApi(Auth.GOOGLE_SIGN_IN_API, gso);
        return mGoogleApiClientBuilder.build();
    }

    /**
     * Local state and stored profile are cleared first, so isLoggedIn() is false at once whatever
     * happens to the sign-out request. A connected client signs out immediately. Otherwise a new
     * client is built and doLogout runs from onConnected, so listeners hear of the logout only if
     * that connection succeeds. Exceptions are swallowed.
     */
    @Override
    public void logout(Context context) {
        isLoggedIn = false;
        accessToken = null;
        lastAccount = null;
        SharedPreference.removeKey("googleDisplayName");
        SharedPreference.removeKey("googleUseId");
        SharedPreference.removeKey("googleEmail");

        try {
            if (googleApiClient != null && googleApiClient.isConnected()) {
                    doLogout();
            } else {
                googleApiClient = getClient(context, null);
                googleApiClient.registerConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
                    @Override
                    public void onConnected(@Nullable Bundle bundle) {
                        doLogout();
                    }

                    @Override
                    public void onConnectionSuspended(int i) {

                    }
                });
                googleApiClient.connect();
            }
        } catch (Exception e) {}
    }

    /**
     * Uses the googleApiClient field, so it must only run while that client is connected; both
     * callers in logout ensure this.
     */
    private void doLogout() {
        // Listeners are told before the signOut result arrives. The client is disconnected once
        // the signOut result arrives.
        SocialManager.getInstance().onLoggedOut(this);

        Auth.GoogleSignInApi.signOut(googleApiClient).setResultCallback(
                new ResultCallback<Status>() {
                    @Override
                    public void onResult(@NonNull Status status) {
                        if (status.isSuccess()) {
                            LogUtils.LOGI(TAG, "logged out succeeded");
                        }
                        tryClientDisconnect();
                    }
                });
    }

    public void doRevoke() {
    }

    @Override
    public void share(Context context, String title, String url, String message) {

        // not supported
    }

    /**
     * A non-empty in-memory token is the only test; the stored preferences are not consulted.
     */
    @Override
    public boolean isLoggedIn() {
        isLoggedIn = !TextUtils.isEmpty(this.getAccessToken());
        return isLoggedIn;
    }

    @Override
    public String getAccessToken() {
        return accessToken;
    }

    @Override
    public String getAccessSecret() {
        return "";
    }

    @Override
    public String getAvatarURL(String userId) {
        return String.format("https://www.googleapis.com/plus/v1/people/%1$s?fields=image&key=%2$s", userId, apiKey);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == RC_SIGN_IN) {
            try {
                GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
                if (result.isSuccess()) {
                    handleResult(result);
                    GoogleSignInAccount acct = result.getSignInAccount();
                    this.lastAccount = acct;
                    SocialManager.getInstance().onLoggedIn(this);
                } else {
                    LogUtils.LOGI(TAG, "not successful or user signed out");
                }
            } finally {
                tryClientDisconnect();
            }
        }

        // Also runs for request codes belonging to other networks; the isConnected guard makes
        // repeated calls harmless.
        tryClientDisconnect();
    }

    /**
     * Safe to call repeatedly or with no client: it acts only on a connected field client and
     * ignores any exception.
     */
    private void tryClientDisconnect() {
        try {
            if (googleApiClient != null && googleApiClient.isConnected()) {
                googleApiClient.disconnect();
            }
        } catch (Exception e) {
            // ignore
        }
    }

    @Override
    public String getNetworkName() {
        return "Google";
    }

    @Override
    public String getUsername() {
        return SharedPreference.readString("googleDisplayName", "");
    }

    @Override
    public Credential getCredential(@NonNull LoginIdentity loginIdentity) {
        try {
            String email;
            String displayName;
            Uri profilePicUri;
            if (lastAccount != null) {
                email = lastAccount.getEmail();
                displayName = lastAccount.getDisplayName();
                profilePicUri = lastAccount.getPhotoUrl();
            } else {
                email = SharedPreference.readString("googleEmail", "");
                displayName = SharedPreference.readString("googleDisplayName", "");
                // Without lastAccount the avatar URL is rebuilt from the stored user id, which is
                // empty if no sign-in was ever stored.
                profilePicUri = Uri.parse(getAvatarURL(getUsedId()));
            }

            if (!TextUtils.isEmpty(displayName) && !TextUtils.isEmpty(email)) {

                if (loginIdentity.isAnonymous()) {
                    // For example, display name "Ann" with an anonymous identity whose displayName
                    // is "Guest7" becomes "Ann (Guest7)".
                    displayName = displayName.concat(String.format(" (%s)", loginIdentity.displayName));
                }
                // The credential id joins email and the server user name, for example "ann@x" and
                // "ann1" give "ann@x::ann1", and is later split by SmartLockHelper.splitIds.
                final Credential credential = new Credential.Builder(SmartLockHelper.getFinalId(email, loginIdentity.userName))
                        .setAccountType(SmartLockHelper.LOGIN_IDENTITY_GOOGLE)
                        .setName(displayName)
                        .setProfilePictureUri(profilePicUri)
                        .build();
                return credential;
            }
        } catch (Exception ex) {
            // no need to create credential then
        }
        return null;
    }

    /**
     * Tries a silent Google sign-in and blocks until it completes, so it must run off the main thread.
     */
    @Override
    @WorkerThread
    public void loginSilently(Context context, String accountName) {
        // getClient always returns an unconnected client, so blockingConnect runs each time; it
        // blocks, hence the worker-thread requirement.
        googleApiClient = getClient(context, accountName);
        if (!googleApiClient.isConnected()) {
            googleApiClient.blockingConnect();
        }

        GoogleSignInResult result = Auth.GoogleSignInApi.silentSignIn(googleApiClient).await();
        if (result.isSuccess()) {
            LogUtils.LOGI(TAG, "Google sign in result is good");
            // Listeners are told only when handleResult accepted the result, that is when an ID
            // token was present.
            if (handleResult(result))
                SocialManager.getInstance().onLoggedIn(this);
        } else {
            LogUtils.LOGI(TAG, "Google sign in result is bad " + result.getStatus().toString());
        }
        tryClientDisconnect();
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        if (!TextUtils.isEmpty(connectionResult.getErrorMessage())) {
            LogUtils.LOGE("GoogleSocial", connectionResult.getErrorMessage());
        }
    }

    /**
     * Reads the id written by handleResult under "googleUseId"; empty when none is stored or after
     * logout.
     */
    public String getUsedId() {
        return SharedPreference.readString("googleUseId", "");
    }

    public String getApiKey() {
        return apiKey;
    }

    public void setApiKey(String apiKey) {
        this.apiKey = apiKey;
    }

    /**
     * Fans the error out to every SocialManager listener with this network as the source.
     */
    public void onError() {
        SocialManager.getInstance().onError(this);
    }
}
