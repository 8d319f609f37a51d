// Stand-in for Google Play services' AppIndex (not served by any registry): the API a GoogleApiClient is
// built with, and start/end of a view action, which answer success as the service does for a connected client.
package com.google.android.gms.appindexing;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public final class AppIndex {
    public static final Api<Void> API = new Api<>("AppIndex.API");

    public static final AppIndexApi AppIndexApi = new AppIndexApi() {
        @Override
        public PendingResult<Status> start(GoogleApiClient client, Action action) {
            return new PendingResult<>(new Status(CommonStatusCodes.SUCCESS));
        }

        @Override
        public PendingResult<Status> end(GoogleApiClient client, Action action) {
            return new PendingResult<>(new Status(CommonStatusCodes.SUCCESS));
        }
    };

    private AppIndex() {
    }
}
