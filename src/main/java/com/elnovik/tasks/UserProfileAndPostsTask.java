/*
 * Fetches a user's profile and then that user's posts in two requests that send the same JSON
 * body, caches every returned post through DataManager, and hands the combined result to an
 * optional listener. The identity in the body is fixed at construction: it is either passed in
 * explicitly or taken from CommentsManager, using the logged-in identity when there is one and the
 * silent identity otherwise. doInBackground produces the result, which is null unless both parsed
 * responses are non-null. onPostExecute then reports success or failure to the listener.
 */
package com.elnovik.tasks;

import android.content.Context;
import android.support.annotation.Nullable;

import com.google.gson.JsonObject;
import com.elnovik.data.DataManager;
import com.elnovik.locale.LocaleManager;
import com.elnovik.model.SoapboxEntry;
import com.elnovik.model.UserProfile;
import com.elnovik.social.CommentsManager;
import com.elnovik.social.SoapboxManager;
import com.elnovik.social.UserProfileManager;

import java.util.List;

/**
 * The three identity fields are final and are read only by getResponse, so a task always queries
 * the identity it was built with.
 */
public class UserProfileAndPostsTask extends RetryNetworkTask<Void, Void, UserProfileAndPostsTask.Response> {
    protected final String networkName;
    protected final String serverKey;
    protected final String userName;
    private TaskListener<Response> listener;

    public void setListener(TaskListener<Response> listener) {
        this.listener = listener;
    }

    public static class Response {
        public UserProfile userProfile;
        public List<SoapboxEntry> posts;
    }

    /**
     * With this constructor the listener stays null until setListener is called, and onPostExecute
     * reports nothing without one.
     */
    public UserProfileAndPostsTask(Context context) {
        super(context);
        if (CommentsManager.isLoggedIn()) {
            networkName = CommentsManager.getNetworkName();
            serverKey = CommentsManager.getServerKey();
            userName = CommentsManager.getUserName();
        } else {
            networkName = CommentsManager.getSilentNetworkName();
            serverKey = CommentsManager.getSilentServerKey();
            userName = CommentsManager.getSilentUserName();
        }
    }

    public UserProfileAndPostsTask(Context context, String networkName, String serverKey, String userName, TaskListener<Response> listener) {
        super(context);
        this.networkName = networkName;
        this.serverKey = serverKey;
        this.userName = userName;
        this.listener = listener;
    }

    @Override
    protected Response doInBackground(Void... params) {
        return getResponse();
    }

    @Nullable
    protected Response getResponse() {
        Response taskResponse = null;
        UserProfileManager mgr = UserProfileManager.getInstance(context);
        String url = UserProfileManager.URL_PERSONAL_PROFILE_SUBSYSTEM;
        JsonObject jsonObject = mgr.getUserProfileJsonObject(networkName, serverKey, userName);
        String response = execute(url, jsonObject);
        UserProfile profile = mgr.parseUserProfileResponse(response);
        if (!isCancelled()) {
            SoapboxManager soapboxManager = SoapboxManager.getInstance(context);
            // The posts URL is filled in with the current locale's subsystem, so the posts come
            // from whichever locale is active when the task runs.
            url = String.format(SoapboxManager.URL_GET_USER_GENERATED_CONTENT_UP, LocaleManager.getInstance().getCurrentLocale().getSubsystem());
            response = execute(url, jsonObject);
            List<SoapboxEntry> entries = soapboxManager.parseGetUserGeneratedContentResponse(response);
            if (entries != null && profile != null) {
                for (SoapboxEntry entry: entries) {
                    // Each entry is stored under its own mailbox value before the listener sees
                    // the list.
                    DataManager.getInstance().storeSoapboxEntry(entry.mailbox,entry);
                }
                taskResponse = new Response();
                taskResponse.userProfile = profile;
                taskResponse.posts = entries;
            }
        }
        return taskResponse;
    }

    @Override
    protected void onPostExecute(Response response) {
        if (listener != null) {
            if (response != null && !isCancelled()) {
                listener.onSuccess(response);
            } else {
                listener.onError();
            }
        }
    }
}
