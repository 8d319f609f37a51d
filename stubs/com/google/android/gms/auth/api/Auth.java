// Stand-in for Google Play services' auth.api.Auth (not served by any registry): the sign-in and
// Smart Lock credentials entry points. Nobody can sign in through the stand-in: silent sign-in is
// unsuccessful (SIGN_IN_REQUIRED), the sign-in screen comes back cancelled, no credential is stored
// or found, and saving a credential is declined (CANCELED).
package com.google.android.gms.auth.api;

import android.content.Intent;

import com.google.android.gms.auth.api.credentials.Credential;
import com.google.android.gms.auth.api.credentials.CredentialRequest;
import com.google.android.gms.auth.api.credentials.CredentialRequestResult;
import com.google.android.gms.auth.api.credentials.CredentialsApi;
import com.google.android.gms.auth.api.signin.GoogleSignInApi;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public final class Auth {
    public static final Api<GoogleSignInOptions> GOOGLE_SIGN_IN_API = new Api<>("Auth.GOOGLE_SIGN_IN_API");
    public static final Api<Void> CREDENTIALS_API = new Api<>("Auth.CREDENTIALS_API");

    public static final GoogleSignInApi GoogleSignInApi = new GoogleSignInApi() {
        @Override
        public Intent getSignInIntent(GoogleApiClient client) {
            return new Intent(GoogleSignInApi.ACTION_SIGN_IN).setPackage("com.google.android.gms");
        }

        @Override
        public PendingResult<GoogleSignInResult> silentSignIn(GoogleApiClient client) {
            return new PendingResult<>(new GoogleSignInResult(null,
                    new Status(CommonStatusCodes.SIGN_IN_REQUIRED, "no signed-in account")));
        }

        @Override
        public PendingResult<Status> signOut(GoogleApiClient client) {
            return new PendingResult<>(new Status(CommonStatusCodes.SUCCESS));
        }

        @Override
        public GoogleSignInResult getSignInResultFromIntent(Intent data) {
            // the sign-in screen never signs anybody in: its result is a cancelled sign-in
            return new GoogleSignInResult(null, new Status(CommonStatusCodes.CANCELED, "sign-in cancelled"));
        }
    };

    public static final CredentialsApi CredentialsApi = new CredentialsApi() {
        @Override
        public PendingResult<CredentialRequestResult> request(GoogleApiClient client, CredentialRequest request) {
            return new PendingResult<>(new CredentialRequestResult(null,
                    new Status(CommonStatusCodes.SIGN_IN_REQUIRED, "no stored credential")));
        }

        @Override
        public PendingResult<Status> save(GoogleApiClient client, Credential credential) {
            return new PendingResult<>(new Status(CommonStatusCodes.CANCELED, "credential not saved"));
        }

        @Override
        public PendingResult<Status> delete(GoogleApiClient client, Credential credential) {
            // nothing is ever stored, so there is nothing left to delete
            return new PendingResult<>(new Status(CommonStatusCodes.SUCCESS));
        }

        @Override
        public PendingResult<Status> disableAutoSignIn(GoogleApiClient client) {
            return new PendingResult<>(new Status(CommonStatusCodes.SUCCESS));
        }
    };

    private Auth() {
    }
}
