// Stand-in for Google Play services' api.Api (not served by any registry): names an API that a
// GoogleApiClient is built with (Auth.GOOGLE_SIGN_IN_API, Auth.CREDENTIALS_API, ...).
package com.google.android.gms.common.api;

public final class Api<O> {
    private final String name;

    public Api(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }
}
