// Stand-in for Google Play services' Smart Lock CredentialsApi (not served by any registry): the calls
// the app makes to store and read sign-in credentials (the stand-in behind Auth.CredentialsApi stores none).
package com.google.android.gms.auth.api.credentials;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public interface CredentialsApi {
    PendingResult<CredentialRequestResult> request(GoogleApiClient client, CredentialRequest request);

    PendingResult<Status> save(GoogleApiClient client, Credential credential);

    PendingResult<Status> delete(GoogleApiClient client, Credential credential);

    PendingResult<Status> disableAutoSignIn(GoogleApiClient client);
}
