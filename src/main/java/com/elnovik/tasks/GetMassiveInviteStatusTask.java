/*
 * Two blocking, retried requests run one after the other in doInBackground, each with a fresh base
 * JSON body. Only the status answer decides the result, so a failed config request does not make
 * the task fail. The listener may be null.
 */
package com.elnovik.tasks;

import android.content.Context;

import com.elnovik.grow.massiveinvite.MassiveInviteManager;
import com.elnovik.social.CommentsManager;
import com.elnovik.social.UserProfileManager;

/**
 * Fetches the invite challenge config (from the engagements answer) and the user's challenge
 * status (invite_friends.json) into MassiveInviteManager. Succeeds when the status came back.
 */
public class GetMassiveInviteStatusTask extends RetryNetworkTask<Void, Void, Boolean> {

    private final EmptyTaskListener listener;

    public GetMassiveInviteStatusTask(Context context, EmptyTaskListener listener) {
        super(context);
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        MassiveInviteManager mgr = MassiveInviteManager.getInstance(context);

        String response = execute(UserProfileManager.URL_PERSONAL_ENG, CommentsManager.getBaseJsonObject());
        mgr.parseMassiveInviteResponse(response);
        // Once the task is cancelled, the status request is skipped.
        if (isCancelled()) return false;

        response = execute(MassiveInviteManager.URL_INVITE_FRIENDS, CommentsManager.getBaseJsonObject());
        return mgr.parseInviteFriendsResponse(response) != null;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        if (listener != null) {
            // The listener gets onError whenever the status answer is missing or could not be
            // parsed.
            if (success != null && success && !isCancelled()) {
                listener.onSuccess();
            } else {
                listener.onError();
            }
        }
    }
}
