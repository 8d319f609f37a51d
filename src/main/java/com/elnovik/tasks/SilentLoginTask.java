package com.elnovik.tasks;

import android.app.Activity;
import android.os.AsyncTask;

import com.google.android.gms.auth.api.credentials.Credential;
import com.elnovik.model.LoginIdentity;
import com.elnovik.social.CommentsManager;
import com.elnovik.social.SmartLockHelper;
import com.elnovik.social.SocialManager;
import com.elnovik.social.SocialNetwork;
import com.elnovik.utilities.LogUtils;

import java.util.ArrayList;

/**
 * Signs the user back in without asking. Without a credential, SmartLock is asked for one; when it
 * has none, the device (anonymous) login is made. With a credential, whose id is
 * "socialId::serverUserName", the credential's network signs in silently, then the comments login
 * follows and the identity with that server user name becomes the active one.
 * Blocking (SmartLock and Google sign-in), so it runs off the main thread.
 */
public class SilentLoginTask extends AsyncTask<Credential, Void, Void> {

    private static final String TAG = SilentLoginTask.class.getSimpleName();

    private final Activity activity;

    public SilentLoginTask(Activity activity) {
        this.activity = activity;
    }

    @Override
    protected Void doInBackground(Credential... params) {
        Credential credential = params != null && params.length > 0 ? params[0] : null;
        if (credential == null) {
            credential = SmartLockHelper.request(activity);
            if (credential == null) {
                LogUtils.LOGI(TAG, "No credential, logging in silently");
                CommentsManager.getInstance(activity).loginSilently(null);
                return null;
            }
        }

        String[] ids = SmartLockHelper.splitIds(credential.getId());
        final SocialNetwork network = getNetwork(credential.getAccountType());
        if (ids == null || ids.length < 2 || network == null) {
            LogUtils.LOGW(TAG, "Unusable credential, logging in silently");
            CommentsManager.getInstance(activity).loginSilently(null);
            return null;
        }
        final String socialId = ids[0];
        final String serverUserName = ids[1];
        final CommentsManager commentsManager = CommentsManager.getInstance(activity);

        // Once the comments server answers, the identity saved in the credential is chosen.
        final CommentsManager.CommentsListener commentsListener = new CommentsManager.BaseCommentListener() {
            @Override
            public void onLogin(boolean isSilentLogin, boolean isUserLogin, ArrayList<LoginIdentity> loginIdentities) {
                if (isSilentLogin) {
                    return;
                }
                commentsManager.removeListener(this);
                if (loginIdentities != null) {
                    for (LoginIdentity identity : loginIdentities) {
                        if (serverUserName.equals(identity.userName)) {
                            commentsManager.setLoginIdentity(identity, network.getNetworkName(), true);
                            break;
                        }
                    }
                }
            }

            @Override
            public void onError(int errorCode, Object... args) {
                commentsManager.removeListener(this);
            }
        };

        // The network reports its sign-in through SocialManager, at once (Google) or later.
        SocialManager.getInstance().addSocialListener(new SocialManager.SocialListener() {
            @Override
            public void onLoggedIn(SocialNetwork socialNetwork) {
                if (socialNetwork == network) {
                    SocialManager.getInstance().removeSocialListener(this);
                    commentsManager.addListener(commentsListener);
                    commentsManager.login(false, network);
                }
            }

            @Override
            public void onLoggedOut(SocialNetwork socialNetwork) {
            }

            @Override
            public void onError(SocialNetwork socialNetwork) {
                if (socialNetwork == network) {
                    SocialManager.getInstance().removeSocialListener(this);
                }
            }
        });
        network.loginSilently(activity, socialId);
        return null;
    }

    /**
     * The network whose SmartLock account type the credential carries, or null.
     */
    private SocialNetwork getNetwork(String accountType) {
        SocialManager socialManager = SocialManager.getInstance();
        if (SmartLockHelper.LOGIN_IDENTITY_GOOGLE.equals(accountType)) {
            return socialManager.getGoogleSocial();
        } else if (SmartLockHelper.LOGIN_IDENTITY_FACEBOOK.equals(accountType)) {
            return socialManager.getFacebookSocial();
        } else if (SmartLockHelper.LOGIN_IDENTITY_TWITTER.equals(accountType)) {
            return socialManager.getTwitterSocial();
        }
        return null;
    }
}
