// Stand-in for Google Play services' AppInvite (not served by any registry): no invitation ever
// reaches this device, so getInvitation answers an unsuccessful result without an invitation Intent.
package com.google.android.gms.appinvite;

import android.app.Activity;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public final class AppInvite {
    public static final Api<Void> API = new Api<>("AppInvite.API");

    public static final AppInviteApi AppInviteApi = new AppInviteApi() {
        @Override
        public PendingResult<AppInviteInvitationResult> getInvitation(GoogleApiClient client, Activity currentActivity,
                                                                      boolean launchDeepLink) {
            return new PendingResult<>(new AppInviteInvitationResult(
                    new Status(CommonStatusCodes.CANCELED, "no invitation"), null));
        }
    };

    private AppInvite() {
    }
}
