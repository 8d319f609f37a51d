/*
 * Loads the data behind the notifications screen in the background: first the user's profile and
 * engagement data, then the notifications feed. The feed's clusters get their read state set and
 * blocked sources removed. Both results go to a caller-supplied Mapper, and the mapped value goes
 * to the TaskListener. The account used for the profile requests is fixed once in the constructor,
 * as either the logged-in account or the silent one. A null mapped value, or a cancelled task, is
 * reported through onError.
 */
package com.elnovik.tasks;

import android.content.Context;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.flurry.android.FlurryAgent;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;
import com.elnovik.R;
import com.elnovik.locale.LocaleManager;
import com.elnovik.model.Clusters;
import com.elnovik.model.InFeed;
import com.elnovik.model.LatestNewsResultModel;
import com.elnovik.model.UserEngagement;
import com.elnovik.model.UserProfile;
import com.elnovik.social.CommentsManager;
import com.elnovik.social.UserProfileManager;
import com.squareup.okhttp.HttpUrl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class GetNotificationDataTask<T> extends RetryNetworkTask<Void, Void, T> {


    private TaskListener<T> listener;
    private Mapper<T> mapper;

    /**
     * Set only in the constructor, so a login or logout after the task is built does not change
     * which account the requests use.
     */
    final protected String serverKey, networkName, userName;


    public GetNotificationDataTask(Context context, TaskListener<T> listener, Mapper<T> mapper) {
        super(context);
        this.mapper = mapper;
        this.listener = listener;

        // When no user is logged in, the silent account's network, key and name are used, so the
        // profile requests still carry credentials.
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

    @Override
    protected T doInBackground(Void... params) {
        GetUserProfileTask.Response userProfileResponse = getUserProfileResponse();

        // Cancellation is checked after the profile requests, so a cancelled task skips the feed
        // request and returns null.
        if (isCancelled()) return null;

        List<Clusters> clusters = new ArrayList<>();

        // Kept only for the error report in the catch block; the request itself builds the same
        // URL again with the same arguments.
        String URL = LocaleManager.getInstance().getNotificationsURL(0, 10);

        try {
            String response = execute(LocaleManager.getInstance().getNotificationsURL(0, 10));

            // An empty response leaves clusters as the empty list, and the mapper is still called
            // with it.
            if (!TextUtils.isEmpty(response)) {
                LatestNewsResultModel results = new Gson().fromJson(response, LatestNewsResultModel.class);
                // set read clusters
                clusters = GetClustersTask.getUpdatedClusterList(results.getClusters(), context, context.getString(R.string.notifications));
                GetClustersTask.filterBlockedSources(clusters, context);
            }
        } catch (JsonSyntaxException e) {
            HashMap<String, String> errorParams = new HashMap<>();
            errorParams.put("URLPath", HttpUrl.parse(URL).encodedPath());
            errorParams.put("ErrorMessage", e.getMessage());
            FlurryAgent.logEvent("Server response parsing error", errorParams);

        }

        // The profile response may be null here (see getUserProfileResponse), so Mapper
        // implementations must accept a null first argument.
        return mapper.map(userProfileResponse, clusters);

    }


    @Override
    protected void onPostExecute(T response) {
        if (listener != null) {
            // A null mapped value counts as a failure, the same as cancellation.
            if (response == null || isCancelled()) {
                listener.onError();
            } else {
                listener.onSuccess(response);
            }
        }
    }

    @Nullable
    protected GetUserProfileTask.Response getUserProfileResponse() {
        // Get User Engagement
        GetUserProfileTask.Response res = null;
        UserProfileManager mgr = UserProfileManager.getInstance(context);

        String url = UserProfileManager.URL_PERSONAL_PROFILE_SUBSYSTEM;
        JsonObject jsonObject = mgr.getUserProfileJsonObject(networkName, serverKey, userName);

        // The profile is parsed before cancellation is checked, but it is only used if the
        // engagement request also runs.
        String response = execute(url, jsonObject);
        UserProfile profile = mgr.parseUserProfileResponse(response);

        if (!isCancelled()) {
            // The same JSON object sent for the profile is passed to addTZAndLocale and then sent
            // to the engagement URL.
            CommentsManager.addTZAndLocale(jsonObject);
            url = UserProfileManager.URL_PERSONAL_ENG;
            response = execute(url, jsonObject);
            // One engagement response is parsed twice, once for engagements and once for in-feed
            // items.
            ArrayList<UserEngagement> engagements = mgr.parseUserEngagementResponse(response);
            ArrayList<InFeed> inFeeds = mgr.parseInFeedsResponse(response);

            // The result is built only when both the profile and the engagements parsed. The
            // in-feed list is attached even when it is null.
            if (engagements != null && profile != null) {
                res = new GetUserProfileTask.Response();
                res.engagements = engagements;
                res.userProfile = profile;
                res.inFeeds = inFeeds;
            }

        }

        return res;
    }

    /**
     * Profile response plus a cluster list; a Mapper can use it to return both results as one
     * object.
     */
    public static class NotificationsResponse extends GetUserProfileTask.Response {
        public List<Clusters> clusters;
    }


    /**
     * Turns the profile response (possibly null) and the filtered cluster list into the task's
     * result type.
     */
    public interface Mapper<T> {
        T map(GetUserProfileTask.Response engagementResponse, List<Clusters> clusters);
    }
}
