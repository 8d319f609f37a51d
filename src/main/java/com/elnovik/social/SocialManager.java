/*
 * Process-wide singleton that holds one Facebook, one Twitter and one Google network object and
 * relays their login events to registered SocialListeners. The networks report through the
 * package-level onLoggedIn, onLoggedOut and onError, and each of these fans out to every listener.
 * onActivityResult is the entry point for Activity results: the Smart Lock read and save codes are
 * handled here, and every result that is not the save code is passed to all three networks, which
 * pick out their own codes. Names from getNetworkName map back to the network objects through
 * getSocialWithNetworkName.
 */
package com.elnovik.social;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.annotation.Nullable;

import com.google.android.gms.auth.api.credentials.Credential;
import com.elnovik.tasks.SilentLoginTask;
import com.elnovik.utilities.Constants;
import com.elnovik.utilities.LogUtils;

import java.util.ArrayList;

/**
 * Facade class to all SM classes
 */
public class SocialManager {

    private static final String TAG = SocialManager.class.getSimpleName();
    /**
     * Created lazily on the first getInstance call, with no locking.
     */
    private static SocialManager mInstance;
    private FacebookSocial facebookSocial;
    private TwitterSocial twitterSocial;
    private GoogleSocial googleSocial;
    /**
     * Kept in insertion order and duplicates are allowed; add and remove lock on this instance,
     * and the dispatch loops read it without locking.
     */
    private ArrayList<SocialListener> socialListeners = new ArrayList<SocialListener>();

    public static SocialManager getInstance() {
        if (mInstance == null) {
            mInstance = new SocialManager();
        }
        return mInstance;
    }

    /**
     * All three network objects are built here and live as long as the singleton.
     */
    private SocialManager() {

        facebookSocial = new FacebookSocial();
        twitterSocial = new TwitterSocial();
        googleSocial = new GoogleSocial();
    }

    public boolean isGoogleLoggedIn() {

        return googleSocial.isLoggedIn();
    }

    @Nullable
    public SocialNetwork getSocialWithNetworkName(final String networkName) {

        // Matches exact names as returned by getNetworkName, such as "Google" from GoogleSocial;
        // any other name, or null, gives null.
        return "Facebook".equals(networkName) ? getFacebookSocial()
                : "Twitter".equals(networkName) ? getTwitterSocial()
                : "Google".equals(networkName) ? getGoogleSocial() : null;

    }

    /**
     * Logs out from the social network with the given name
     */
    public void logout(final Context context, final String socialNetName) {

        SocialNetwork soc = getSocialWithNetworkName(socialNetName);
        // An unknown network name makes logout a no-op.
        if (soc != null) {
            soc.logout(context);
        }
    }

    /**
     * Package-level, so only network classes in this package report logins; listeners run on the
     * reporting thread, which is a worker thread for GoogleSocial.loginSilently.
     */
    protected void onLoggedIn(SocialNetwork socialNetwork) {

        LogUtils.LOGI(TAG, String.format("Logged in to %1$s", socialNetwork.getNetworkName()));
        // Walking backwards lets a listener remove itself during its callback without others being
        // skipped. onLoggedOut walks the same way; onError walks a copy, in the order listeners came.
        for (int i = socialListeners.size() - 1; i >= 0; i--) {
            socialListeners.get(i).onLoggedIn(socialNetwork);
        }
    }

    protected void onLoggedOut(SocialNetwork socialNetwork) {

        LogUtils.LOGI(TAG, String.format("Logged out from %1$s", socialNetwork.getNetworkName()));
        for (int i = socialListeners.size() - 1; i >= 0; i--) {
            socialListeners.get(i).onLoggedOut(socialNetwork);
        }
    }

    protected void onError(SocialNetwork socialNetwork) {

        LogUtils.LOGI(TAG, String.format("onError %1$s", socialNetwork.getNetworkName()));
        for (SocialListener socialListener : new ArrayList<>(socialListeners)) {
            socialListener.onError(socialNetwork);
        }
    }

    public synchronized void addSocialListener(SocialListener socialListener) {
        LogUtils.LOGI(TAG, "Adding listener " + socialListener);
        socialListeners.add(socialListener);
    }

    public synchronized void removeSocialListener(SocialListener socialListener) {
        LogUtils.LOGI(TAG, "Removing listener " + socialListener);
        socialListeners.remove(socialListener);
    }

    public boolean isFacebookLoggedIn() {
        return facebookSocial.isLoggedIn();
    }

    public boolean isTwitterLoggedInIn() {
        return twitterSocial.isLoggedIn();
    }

    public FacebookSocial getFacebookSocial() {
        return facebookSocial;
    }

    public TwitterSocial getTwitterSocial() {
        return twitterSocial;
    }

    public GoogleSocial getGoogleSocial() {
        return googleSocial;
    }

    /**
     * Handles SmartLock results and forwards the other results to the social networks
     */
    public void onActivityResult(final Activity activity, int requestCode, int resultCode, Intent data) {
        // CREDNTIAL_READ_REQ_CODE is the chooser started by SmartLockHelper.request and
        // CREDNTIAL_SAVE_REQ_CODE is the save dialog from saveCredential. Both classes take the
        // codes from Constants.
        if (requestCode == Constants.CREDNTIAL_READ_REQ_CODE) {
            // The credential picked in the chooser rides in the result intent and is handed to
            // SilentLoginTask on the shared thread-pool executor. A cancelled chooser falls back
            // to CommentsManager.loginSilently with null.
            if (resultCode == Activity.RESULT_OK) {
                Credential credential = data.getParcelableExtra(Credential.EXTRA_KEY);
                new SilentLoginTask(activity).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, credential);
            } else {
                CommentsManager.getInstance(activity).loginSilently(null);
            }
        }

        // A read result fails this check and so also goes to the else branch, which hands it to
        // the three networks as well.
        if (requestCode == Constants.CREDNTIAL_SAVE_REQ_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                SmartLockHelper.dispatchEvent(SmartLockHelper.ACTION_SAVE, SmartLockHelper.STATE_FINISH_OK);
                LogUtils.LOGI(TAG, "SmartLock - SAVE OK");

            } else {
                // Any result other than RESULT_OK from the save dialog counts as the user skipping
                // it.
                SmartLockHelper.dispatchEvent(SmartLockHelper.ACTION_SAVE, SmartLockHelper.STATE_USER_SKIP);
                LogUtils.LOGI(TAG, "SmartLock - SAVE FAILED");
            }
        } else {
            // Every network receives the result and decides from the request code; GoogleSocial
            // acts only on its own sign-in code.
            getInstance().getTwitterSocial().onActivityResult(requestCode, resultCode, data);
            getInstance().getFacebookSocial().onActivityResult(requestCode, resultCode, data);
            getInstance().getGoogleSocial().onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Callbacks run on whatever thread the reporting network uses, so a listener cannot assume the
     * main thread.
     */
    public interface SocialListener {
        void onLoggedIn(SocialNetwork socialNetwork);

        void onLoggedOut(SocialNetwork socialNetwork);

        void onError(SocialNetwork socialNetwork);
    }

}
