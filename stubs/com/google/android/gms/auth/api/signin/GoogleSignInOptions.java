// Stand-in for Google Play services' GoogleSignInOptions (not served by any registry): what a Google
// sign-in asks for (ID token for a server client id, e-mail, a preselected account).
package com.google.android.gms.auth.api.signin;

/**
 * Keeps only a server client id, an e-mail flag and an account name; DEFAULT_SIGN_IN requests
 * nothing, unlike the library's, which requests the user's ID and profile.
 */
public class GoogleSignInOptions {
    public static final GoogleSignInOptions DEFAULT_SIGN_IN = new GoogleSignInOptions(null, false, null);

    private final String serverClientId;
    private final boolean emailRequested;
    private final String accountName;

    GoogleSignInOptions(String serverClientId, boolean emailRequested, String accountName) {
        this.serverClientId = serverClientId;
        this.emailRequested = emailRequested;
        this.accountName = accountName;
    }

    public static final class Builder {
        private String serverClientId;
        private boolean emailRequested;
        private String accountName;

        public Builder(GoogleSignInOptions options) {
            this.serverClientId = options.serverClientId;
            this.emailRequested = options.emailRequested;
            this.accountName = options.accountName;
        }

        public Builder requestIdToken(String serverClientId) {
            this.serverClientId = serverClientId;
            return this;
        }

        public Builder requestEmail() {
            this.emailRequested = true;
            return this;
        }

        public Builder setAccountName(String accountName) {
            this.accountName = accountName;
            return this;
        }

        public GoogleSignInOptions build() {
            return new GoogleSignInOptions(serverClientId, emailRequested, accountName);
        }
    }
}
