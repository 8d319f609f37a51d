/*
 * Wraps the Google Credentials API (Smart Lock) to save, delete and read stored social-login
 * credentials and to turn off auto sign-in. Save, delete and disable follow the same pattern:
 * build an unconnected client, register a connection callback, call connect, run the operation in
 * onConnected, and disconnect in its result callback. Only the save path reports progress, through
 * a static listener list with ACTION_SAVE and a STATE_ code. When a save or read needs user input,
 * a dialog is started with a Constants request code, and SocialManager.onActivityResult picks up
 * its outcome. Credential ids join a social-network id and a server user name with DELIMETER.
 */
package com.elnovik.social;

import android.app.Activity;
import android.content.Context;
import android.content.IntentSender;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.credentials.Credential;
import com.google.android.gms.auth.api.credentials.CredentialRequest;
import com.google.android.gms.auth.api.credentials.CredentialRequestResult;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.elnovik.utilities.Constants;
import com.elnovik.utilities.LogUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * A SmartLock helper class which handles all SmartLock requests
 */

public class SmartLockHelper {

    /**
     * Base account type; the per-network types below are this value with a path suffix appended.
     */
    public static final String LOGIN_IDENTITY_ELNOVIK = "https://elnovik.com";

    /**
     * GoogleSocial.getCredential tags its credentials with this type. request asks only for the
     * Google and Facebook types.
     */
    public static final String LOGIN_IDENTITY_GOOGLE = LOGIN_IDENTITY_ELNOVIK + "/google";
    public static final String LOGIN_IDENTITY_FACEBOOK = LOGIN_IDENTITY_ELNOVIK + "/facebook";
    public static final String LOGIN_IDENTITY_TWITTER = LOGIN_IDENTITY_ELNOVIK + "/twitter";

    /**
     * Separator used by getFinalId and splitIds; String.split reads it as a regex, and these two
     * colons have no special meaning there.
     */
    public static final String DELIMETER = "::";

    /**
     * Broadcast events that are actually dispatched out
     */
    public static final int ACTION_SAVE = 1;

    //region Broadcast States
    public static final int STATE_FINISH_OK = 10;
    /**
     * Dispatched when a failed save has no resolution and its status is not CANCELED.
     */
    public static final int STATE_FINISH_ERROR = 11;
    /**
     * Fired when a resolution intent is being sent to the user
     */
    public static final int STATE_PENDING_RESULT = 12;
    /**
     * Dispatched at once by saveCredential when the activity or credential is null.
     */
    public static final int STATE_SKIP = 13;
    /**
     * Dispatched by SocialManager when the save dialog returns anything other than RESULT_OK.
     */
    public static final int STATE_USER_SKIP = 14;

    /**
     * Dispatched instead of STATE_FINISH_ERROR when a save failed with status CANCELED and no
     * resolution.
     */
    public static final int STATE_FINISH_ERROR_NO_MSG = 15;
    //endregion
    private static final String TAG = SmartLockHelper.class.getCanonicalName();

    /**
     * Static and shared by all callers; duplicates are allowed and each registration is called. A
     * listener stays reachable until removeListener is called.
     */
    private static List<SmartLockListener> listeners = new ArrayList<>();

    /**
     * Private so the class is used only through its static methods.
     */
    private SmartLockHelper() {
    }


    /**
     * Null arguments dispatch STATE_SKIP synchronously. Otherwise the result arrives later on the
     * connection callback. Success dispatches STATE_FINISH_OK. A resolvable failure dispatches
     * STATE_PENDING_RESULT and opens a dialog whose outcome comes back through SocialManager with
     * CREDNTIAL_SAVE_REQ_CODE. Any other failure dispatches an error state.
     */
    public static void saveCredential(final Activity activity, final Credential credential) {
        try {
            if (credential != null && activity != null) {
                final GoogleApiClient client = getClient(activity);
                client.registerConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
                    @Override
                    public void onConnected(@Nullable Bundle bundle) {
                        Auth.CredentialsApi.save(client, credential).setResultCallback(new ResultCallback<Result>() {
                            @Override
                            public void onResult(@NonNull final Result result) {
                                final Status status = result.getStatus();
                                if (status.isSuccess()) {
                                    SmartLockHelper.dispatchEvent(ACTION_SAVE, STATE_FINISH_OK);
                                    Log.d(TAG, "SmartLock SAVE: OK");
                                } else {

                                    // Get a PendingIntent containing the user flow that will resolve this issue.
                                    if (status.hasResolution()) {
                                        try {
                                            // The pending state goes out before the dialog starts;
                                            // if starting it throws, only a log line follows and
                                            // no finishing state is dispatched.
                                            SmartLockHelper.dispatchEvent(ACTION_SAVE, STATE_PENDING_RESULT);
                                            status.startResolutionForResult(activity, Constants.CREDNTIAL_SAVE_REQ_CODE);
                                        } catch (IntentSender.SendIntentException e) {
                                            Log.e(TAG, "SmartLock STATUS: Failed to send resolution.", e);
                                        }
                                    } else {

                                        if (status.getStatusCode() == CommonStatusCodes.CANCELED) {
                                            SmartLockHelper.dispatchEvent(ACTION_SAVE, STATE_FINISH_ERROR_NO_MSG);
                                        } else {
                                            SmartLockHelper.dispatchEvent(ACTION_SAVE, STATE_FINISH_ERROR);
                                        }
                                        Log.e(TAG, "SmartLock STATUS: failed!");
                                    }
                                }
                                // Disconnects after every outcome, including the pending one; the
                                // dialog result does not need this client.
                                client.disconnect();
                            }
                        });
                    }

                    @Override
                    public void onConnectionSuspended(int i) {
                        // A suspended connection is only logged; save listeners get no state for
                        // it.
                        Log.e(TAG, "SmartLock STATUS: failed cant connect to client!");
                    }

                });
                client.connect();
            } else {
                LogUtils.LOGW(TAG, "SmartLock skipping saveCredential activity || credential are null");
                SmartLockHelper.dispatchEvent(ACTION_SAVE, STATE_SKIP);
            }
        } catch (Exception ex) {
            // Exceptions thrown while building or connecting are only logged, with no state
            // dispatched.
            Log.w(TAG, "SmartLock Could not execute saveCredential");
        }
    }

    /**
     * Same connect-then-operate pattern as saveCredential, but the outcome is only logged and no
     * listener event is dispatched. Null arguments are skipped with a warning.
     */
    public static void deleteCredential(final Context context, final Credential credential) {
        if (credential != null && context != null) {
            try {
                final GoogleApiClient client = getClient(context);
                client.registerConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
                    @Override
                    public void onConnected(@Nullable Bundle bundle) {
                        Auth.CredentialsApi.delete(client, credential).setResultCallback(new ResultCallback<Result>() {
                            @Override
                            public void onResult(@NonNull final Result result) {
                                final Status status = result.getStatus();
                                if (status.isSuccess()) {
                                    Log.d(TAG, "SmartLock DELETE: OK");
                                } else {
                                    Log.e(TAG, "SmartLock STATUS: failed!");
                                }
                                client.disconnect();
                            }
                        });
                    }

                    @Override
                    public void onConnectionSuspended(int i) {
                        Log.e(TAG, "SmartLock STATUS: failed cant connect to client!");
                    }

                });

                client.connect();
            } catch (Exception e) {
                LogUtils.LOGW(TAG, String.format("Could not perform deleteCredential() : %1$s", e.getMessage()));
            }
        } else {
            LogUtils.LOGW(TAG, "SmartLock skipping deleteCredential context || credential are null");
        }
    }


    @Nullable
    public static Credential request(final Activity activity) {
        GoogleApiClient mCredentialsClient = new GoogleApiClient.Builder(activity)
                .addApi(Auth.CREDENTIALS_API)
                .build();
        mCredentialsClient.blockingConnect();


        CredentialRequest mCredentialRequest = new CredentialRequest.Builder()
                .setPasswordLoginSupported(false)
                .setAccountTypes(LOGIN_IDENTITY_GOOGLE, LOGIN_IDENTITY_FACEBOOK)
                .build();

        LogUtils.LOGI(TAG, "SmartLock Requesting for existing credentials");
        final CredentialRequestResult result = Auth.CredentialsApi.request(mCredentialsClient, mCredentialRequest).await();
        // The result has already been obtained by await, so the client can be disconnected before
        // it is inspected.
        mCredentialsClient.disconnect();

        if (result.getStatus().isSuccess()) {
            // Successfully read the credential without any user interaction, this
            // means there was only a single credential and the user has auto
            // sign-in enabled.
            final Credential credential = result.getCredential();
            if (credential != null) {
                LogUtils.LOGI(TAG, String.format("SmartLock Found existing credential %s", credential.getAccountType()));
                return credential;
            }
        } else {
            try {

                if (result.getStatus().getStatusCode() == CommonStatusCodes.RESOLUTION_REQUIRED) {
                    // Prompt the user to choose a saved credential.
                    result.getStatus().startResolutionForResult(activity, Constants.CREDNTIAL_READ_REQ_CODE);  // here we only pop up the dialog, but don't deal with it
                    // any result you will find in onActivityResult from the Activity
                }
            } catch (IntentSender.SendIntentException e) {
                LogUtils.LOGI(TAG, "SmartLock Failed to send Credentials intent.");
            }
            LogUtils.LOGI(TAG, "SmartLock Could not find existing credential");

        }

        return null;
    }

    /**
     * Disable auto sign-in after the user selects the sign-out button and your application
     * clears the user's session. This prevents the application from automatically signing
     * the user into the app when the app is relaunched after a sign-out operation.
     *
     * @param context - from an activity or service
     */
    public static void disableAutoSignIn(final Context context) {
        if (context == null) {
            LogUtils.LOGW(TAG, "SmartLock skipping disableAutoSignIn activity == null");
        } else {
            try {
                final GoogleApiClient client = getClient(context);
                client.registerConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
                    @Override
                    public void onConnected(@Nullable Bundle bundle) {
                        Auth.CredentialsApi.disableAutoSignIn(client).setResultCallback(new ResultCallback<Result>() {
                            @Override
                            public void onResult(@NonNull Result result) {
                                final Status status = result.getStatus();
                                if (status.isSuccess()) {
                                    Log.d(TAG, "SmartLock disableAutoSignIn: OK");
                                } else {
                                    Log.e(TAG, "SmartLock disableAutoSignIn: failed!");
                                }

                                client.disconnect();
                            }
                        });
                    }

                    @Override
                    public void onConnectionSuspended(int i) {
                        Log.e(TAG, "SmartLock STATUS: failed cant connect to client!");
                    }

                });
                client.connect();
            } catch (Exception ex) {
                LogUtils.LOGW(TAG, String.format("Could not perform disableAutoSignIn() : %1$s", ex.getMessage()));
            }
        }
    }

    /**
     * Returns an unconnected client with only the Credentials API; every caller connects it after
     * registering callbacks.
     */
    private static GoogleApiClient getClient(final Context context) {
        GoogleApiClient.Builder mGoogleApiClientBuilder = new GoogleApiClient.Builder(context)
                .addApi(Auth.CREDENTIALS_API);
        return mGoogleApiClientBuilder.build();
    }

    /**
     * Joins the social network id and the server user name with {@link #DELIMETER}
     */
    public static String getFinalId(@NonNull final String socialNetId, @NonNull final String serverUserName) {
        // For example, "g123" and "ann" give "g123::ann".
        final String newId = socialNetId
                .concat(DELIMETER)
                .concat(serverUserName);

        return newId;
    }

    /**
     * Null or empty input returns null. "g123::ann" splits into ["g123", "ann"]. A user name that
     * itself contains "::" yields more than two parts. Trailing empty parts are dropped by
     * String.split, so "g123::" gives ["g123"].
     */
    @Nullable
    public static String[] splitIds(String id) {
        try {
            if (TextUtils.isEmpty(id))
                return null;
            return id.split(DELIMETER);
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Needs a matching removeListener, or the static list keeps the listener reachable.
     */
    public static void addListener(final SmartLockListener smartLockListener) {
        listeners.add(smartLockListener);
    }

    public static void removeListener(final SmartLockListener smartLockListener) {
        listeners.remove(smartLockListener);
    }

    /**
     * Calls listeners synchronously on the caller's thread, in the order they were added,
     * iterating the shared list itself.
     */
    public static void dispatchEvent(final int action, final int state) {
        for (SmartLockListener listener : listeners) {
            listener.onStateChanged(action, state);
        }
    }

    /**
     * actionType is ACTION_SAVE, and state is one of the STATE_ constants.
     */
    public interface SmartLockListener {

        void onStateChanged(int actionType, int state);
    }
}
