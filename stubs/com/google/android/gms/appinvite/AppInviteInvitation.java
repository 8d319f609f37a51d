// Stand-in for Google Play services' AppInviteInvitation (not served by any registry): builds the
// Intent that opens the invite screen (title, message, deep link, image, call to action as extras) and
// reads the ids of the invitations sent from that screen's result Intent.
package com.google.android.gms.appinvite;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

public final class AppInviteInvitation {
    public static final String ACTION_APP_INVITE = "com.google.android.gms.appinvite.ACTION_APP_INVITE";
    public static final String EXTRA_TITLE = "com.google.android.gms.appinvite.TITLE";
    public static final String EXTRA_MESSAGE = "com.google.android.gms.appinvite.MESSAGE";
    public static final String EXTRA_DEEP_LINK = "com.google.android.gms.appinvite.DEEP_LINK";
    public static final String EXTRA_CUSTOM_IMAGE = "com.google.android.gms.appinvite.CUSTOM_IMAGE";
    public static final String EXTRA_CALL_TO_ACTION = "com.google.android.gms.appinvite.CALL_TO_ACTION";
    public static final String EXTRA_INVITATION_IDS = "com.google.android.gms.appinvite.RESULT_INVITATION_IDS";

    private AppInviteInvitation() {
    }

    /** The ids of the invitations sent, or null when the invite screen did not finish with RESULT_OK. */
    public static String[] getInvitationIds(int resultCode, Intent result) {
        if (resultCode != Activity.RESULT_OK || result == null) {
            return null;
        }
        return result.getStringArrayExtra(EXTRA_INVITATION_IDS);
    }

    public static final class IntentBuilder {
        private final Intent intent;

        public IntentBuilder(CharSequence title) {
            intent = new Intent(ACTION_APP_INVITE).setPackage("com.google.android.gms");
            intent.putExtra(EXTRA_TITLE, title);
        }

        public IntentBuilder setMessage(CharSequence message) {
            intent.putExtra(EXTRA_MESSAGE, message);
            return this;
        }

        public IntentBuilder setDeepLink(Uri deepLink) {
            intent.putExtra(EXTRA_DEEP_LINK, deepLink);
            return this;
        }

        public IntentBuilder setCustomImage(Uri imageUri) {
            intent.putExtra(EXTRA_CUSTOM_IMAGE, imageUri);
            return this;
        }

        public IntentBuilder setCallToActionText(CharSequence text) {
            intent.putExtra(EXTRA_CALL_TO_ACTION, text);
            return this;
        }

        public Intent build() {
            return new Intent(intent);
        }
    }
}
