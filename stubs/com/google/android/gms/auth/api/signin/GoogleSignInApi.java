// Stand-in for Google Play services' GoogleSignInApi (not served by any registry): the calls the app
// makes to sign in with Google (the stand-in behind Auth.GoogleSignInApi never signs anyone in).
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public interface GoogleSignInApi {
    String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";

    Intent getSignInIntent(GoogleApiClient client);

    PendingResult<GoogleSignInResult> silentSignIn(GoogleApiClient client);

    PendingResult<Status> signOut(GoogleApiClient client);

    GoogleSignInResult getSignInResultFromIntent(Intent data);
}
