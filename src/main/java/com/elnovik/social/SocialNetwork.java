package com.elnovik.social;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;

import com.google.android.gms.auth.api.credentials.Credential;
import com.elnovik.model.LoginIdentity;

/**
 * Common contract for each network. The getNetworkName value doubles as the lookup key in
 * SocialManager.getSocialWithNetworkName.
 */
public interface SocialNetwork {

    void login(Context context);

    /**
     * GoogleSocial treats id as the account name to sign in with and blocks while doing so.
     */
    void loginSilently(Context context, String id);

    boolean isLoggedIn();

    void logout(Context context);

    void share(Context context, String title, String url, String message);

    String getAccessToken();

    String getAccessSecret();

    String getAvatarURL(String userId);

    void onActivityResult(int requestCode, int resultCode, Intent data);

    String getNetworkName();

    String getUsername();

    /**
     * Credential, built from the user email / screen name and Social Network avatar.
     *
     * @param loginIdentity - needed it here in order to fetch also the server bits
     * @return Credential instance or null if not possible to create one
     */
    Credential getCredential(@NonNull LoginIdentity loginIdentity);
}
