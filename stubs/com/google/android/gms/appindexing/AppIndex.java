// Stand-in for Google Play services' AppIndex (not served by any registry): there is no App Indexing
// service here, so start/end index nothing and answer API_NOT_CONNECTED (the app only logs the outcome).
package com.google.android.gms.appindexing;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public final class AppIndex {
    public static final AppIndexApi AppIndexApi = new AppIndexApi() {
        @Override
        public PendingResult<Status> start(GoogleApiClient client, Action action) {
            return new PendingResult<>(new Status(CommonStatusCodes.API_NOT_CONNECTED, "App Indexing is not available"));
        }

        @Override
        public PendingResult<Status> end(GoogleApiClient client, Action action) {
            return new PendingResult<>(new Status(CommonStatusCodes.API_NOT_CONNECTED, "App Indexing is not available"));
        }
    };

    private AppIndex() {
    }
}
