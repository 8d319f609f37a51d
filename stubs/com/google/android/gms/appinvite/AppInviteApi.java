// Stand-in for Google Play services' AppInviteApi (not served by any registry): asks whether the app
// was opened from an invitation.
package com.google.android.gms.appinvite;

import android.app.Activity;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;

public interface AppInviteApi {
    PendingResult<AppInviteInvitationResult> getInvitation(GoogleApiClient client, Activity currentActivity,
                                                           boolean launchDeepLink);
}
