// Stand-in for Google Play services' CredentialRequestResult (not served by any registry): the answer
// to a credential request, its Status and the credential found (null when none).
package com.google.android.gms.auth.api.credentials;

import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

public class CredentialRequestResult implements Result {
    private final Credential credential;
    private final Status status;

    public CredentialRequestResult(Credential credential, Status status) {
        this.credential = credential;
        this.status = status;
    }

    public Credential getCredential() {
        return credential;
    }

    @Override
    public Status getStatus() {
        return status;
    }
}
