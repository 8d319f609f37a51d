/*
 * Implements the app's SocialNetwork contract on the Facebook SDK and reports login outcomes to
 * SocialManager. login registers this object as the LoginManager callback and asks for
 * public_profile. The hosting Activity must forward its results through onActivityResult to the
 * shared CallbackManager, which then calls onSuccess, onCancel or onError. onSuccess stores the
 * token in SharedPreference and hands the current or next profile to handleProfile. handleProfile
 * accepts the profile or, when loginSilently named a different network id, logs out and reports an
 * error. Sharing uses a ShareDialog and needs setShareCallback first.
 */
package com.elnovik.social;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.Profile;
import com.facebook.ProfileTracker;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.google.android.gms.auth.api.credentials.Credential;
import com.elnovik.model.LoginIdentity;
import com.elnovik.utilities.LogUtils;
import com.elnovik.utilities.SharedPreference;

import java.util.Arrays;
import java.util.List;

public class FacebookSocial implements SocialNetwork, FacebookCallback<LoginResult> {
    private static final String TAG = FacebookSocial.class.getCanonicalName();

    /**
     * One manager serves both the login and share dialogs, so onActivityResult routes results for
     * either.
     */
    CallbackManager mCallbackManager;
    FacebookCallback<Sharer.Result> mShareCallback;
    @Nullable
    String expectedNetworkId;

    public FacebookSocial() {
        mCallbackManager = CallbackManager.Factory.create();
    }

    @Override
    public void login(Context context) {
        LoginManager.getInstance().registerCallback(mCallbackManager, this);
        List<String> permissions = Arrays.asList(new String[]{"public_profile"});
        // The context must be an Activity, since it is cast and handed to the SDK login call.
        LoginManager.getInstance().logInWithReadPermissions((Activity) context, permissions);
    }

    @Override
    public void logout(Context context) {
        // SocialManager is told first, then the SDK session and the stored token are cleared;
        // context is never read, so handleProfile can pass null.
        SocialManager.getInstance().onLoggedOut(this);
        LoginManager.getInstance().logOut();
        SharedPreference.writeString("facebookAccessToken", "");
    }

    @Override
    public void share(Context context, String title, String uri, String msg) {
        // Fails fast so every share result has a registered callback to go to.
        if (mShareCallback == null) {
            throw new IllegalStateException("Must call setShareCallback() before share()");
        }

        ShareLinkContent content = new ShareLinkContent.Builder()
                .setContentTitle(title)
                .setContentUrl(Uri.parse(uri))
                .setContentDescription(msg)
                .build();
        ShareDialog shareDialog = new ShareDialog((Activity) context);
        shareDialog.registerCallback(mCallbackManager, mShareCallback);
        shareDialog.show(content);
    }

    public void setShareCallback(FacebookCallback<Sharer.Result> callback) {
        mShareCallback = callback;
    }

    @Override
    public boolean isLoggedIn() {
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        // Needs both a token and a loaded profile; a non-empty but expired token counts as logged
        // out.
        return accessToken != null && Profile.getCurrentProfile() != null
                && !TextUtils.isEmpty(accessToken.getToken()) && !accessToken.isExpired();
    }

    @Override
    public String getAccessToken() {
        // Empty string when no token has been stored or after logout.
        return SharedPreference.readString("facebookAccessToken", "");
    }

    @Override
    public String getAccessSecret() {
        return "";
    }

    @Override
    public String getAvatarURL(String userId) {
        // Fills the user id into a fixed 128 by 128 Graph picture URL template.
        return String.format("https://graph.facebook.com/%1$s/picture?width=128&height=128", userId);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        mCallbackManager.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public String getNetworkName() {
        return "Facebook";
    }

    /**
     * Only valid if logged in.
     */
    @Override
    public String getUsername() {
        Profile profile = Profile.getCurrentProfile();
        return isLoggedIn() && profile != null ? profile.getName() : "";
    }

    @Override
    public Credential getCredential(@NonNull LoginIdentity loginIdentity) {
        // Stays null when no profile has loaded.
        Credential credential = null;
        Profile currentProfile = Profile.getCurrentProfile();
        if (currentProfile != null) {
            String displayName = getUsername();
            if (loginIdentity.isAnonymous()) {
                // Anonymous identities get their own display name in parentheses, e.g. name "Name"
                // with display name "Guest" gives "Name (Guest)".
                displayName = displayName.concat(String.format(" (%s)", loginIdentity.displayName));
            }
            credential = new Credential.Builder(SmartLockHelper.getFinalId(currentProfile.getId(), loginIdentity.userName))
                    .setAccountType(SmartLockHelper.LOGIN_IDENTITY_FACEBOOK)
                    .setName(displayName)
                    .setProfilePictureUri(currentProfile.getProfilePictureUri(128, 128))
                    .build();
        }
        return credential;
    }

    @Override
    public void loginSilently(Context context, String networkId) {
        this.expectedNetworkId = networkId;
        login(context);
    }

    @Override
    public void onSuccess(LoginResult loginResult) {
        SharedPreference.writeString("facebookAccessToken", loginResult.getAccessToken().getToken());

        // The profile can arrive after the token; this tracker waits for the next profile change,
        // handles it once and stops itself.
        ProfileTracker profileTracker = new ProfileTracker() {
            @Override
            protected void onCurrentProfileChanged(Profile oldProfile, Profile currentProfile) {
                Profile.setCurrentProfile(currentProfile);
                stopTracking();

                handleProfile(currentProfile);
                // Reset expected network id
                expectedNetworkId = null;
            }
        };

        profileTracker.startTracking();
        LogUtils.LOGI(TAG, "Logged in to Facebook successfully");

        // When the profile is already loaded, the tracker is stopped first so handleProfile runs
        // once from here rather than again from the tracker.
        if (Profile.getCurrentProfile() != null) {
            profileTracker.stopTracking();
            handleProfile(Profile.getCurrentProfile());
            // Reset expected network id
            this.expectedNetworkId = null;
        }
    }

    private void handleProfile(Profile currentProfile) {
        if (currentProfile != null) {
            if (isExpectedProfile(currentProfile)) {
                SocialManager.getInstance().onLoggedIn(this);
            } else {
                // A login into a different account than expected ends the session before the error
                // is reported.
                logout(null);
                SocialManager.getInstance().onError(this);
            }
        }
    }

    private boolean isExpectedProfile(@NonNull Profile currentProfile) {
        boolean result = true;
        if (!TextUtils.isEmpty(this.expectedNetworkId)) {
            result = currentProfile.getId().equals(this.expectedNetworkId);
            LogUtils.LOGI(TAG, "isExpectedProfile: " + result);
        }
        return result;
    }

    @Override
    public void onCancel() {
        SocialManager.getInstance().onError(this);
    }

    @Override
    public void onError(FacebookException error) {
        SocialManager.getInstance().onError(this);
        this.expectedNetworkId = null;
    }
}
