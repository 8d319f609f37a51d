// Stand-in for Google Play services' CredentialRequest (not served by any registry): which kinds of
// stored credentials a request asks for.
package com.google.android.gms.auth.api.credentials;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Keeps the password-login flag and the account types; build() accepts a request with neither,
 * where the library's builder throws IllegalStateException.
 */
public final class CredentialRequest {
    private final boolean passwordLoginSupported;
    private final List<String> accountTypes;

    private CredentialRequest(boolean passwordLoginSupported, List<String> accountTypes) {
        this.passwordLoginSupported = passwordLoginSupported;
        this.accountTypes = accountTypes;
    }

    public static final class Builder {
        private boolean passwordLoginSupported;
        private List<String> accountTypes = Collections.emptyList();

        public Builder setPasswordLoginSupported(boolean supported) {
            this.passwordLoginSupported = supported;
            return this;
        }

        public Builder setAccountTypes(String... accountTypes) {
            this.accountTypes = Collections.unmodifiableList(Arrays.asList(accountTypes.clone()));
            return this;
        }

        public CredentialRequest build() {
            return new CredentialRequest(passwordLoginSupported, accountTypes);
        }
    }
}
