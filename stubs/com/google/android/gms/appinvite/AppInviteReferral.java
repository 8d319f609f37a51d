// Stand-in for Google Play services' AppInviteReferral (not served by any registry): reads the deep
// link, invitation id and Play Store flag that an invitation Intent carries as extras.
package com.google.android.gms.appinvite;

import android.content.Intent;
import android.net.Uri;

public final class AppInviteReferral {
    public static final String EXTRA_DEEP_LINK = AppInviteInvitation.EXTRA_DEEP_LINK;
    public static final String EXTRA_INVITATION_ID = "com.google.android.gms.appinvite.INVITATION_ID";
    public static final String EXTRA_OPENED_FROM_PLAY_STORE = "com.google.android.gms.appinvite.OPENED_FROM_PLAY_STORE";

    private AppInviteReferral() {
    }

    public static String getDeepLink(Intent intent) {
        if (intent == null) {
            return null;
        }
        Object link = intent.getExtras() == null ? null : intent.getExtras().get(EXTRA_DEEP_LINK);
        if (link instanceof Uri || link instanceof String) {
            return link.toString();
        }
        return intent.getData() == null ? null : intent.getData().toString();
    }

    public static String getInvitationId(Intent intent) {
        return intent == null ? null : intent.getStringExtra(EXTRA_INVITATION_ID);
    }

    public static boolean isOpenedFromPlayStore(Intent intent) {
        return intent != null && intent.getBooleanExtra(EXTRA_OPENED_FROM_PLAY_STORE, false);
    }
}
