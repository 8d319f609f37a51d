/*
 * Refreshes a poll entry with its current results in the background and reports it to a
 * TaskListener. The entry passed as the first parameter is looked up in SoapboxManager's metadata
 * by id. A stored read token selects the token-bearing results URL; otherwise the plain one is
 * used. The parsed response's votes and poll fields are copied onto that same entry object, which
 * is then returned. A missing parameter or an unparsable response yields null, which reaches
 * onError.
 */
package com.elnovik.tasks;

import android.content.Context;
import android.text.TextUtils;

import com.elnovik.model.PollResult;
import com.elnovik.model.SoapboxEntry;
import com.elnovik.model.SoapboxMetadata;
import com.elnovik.social.SoapboxManager;
import com.elnovik.utilities.LogUtils;

import java.util.HashMap;

public class GetPollResultsTask extends RetryNetworkTask<Object, Object, SoapboxEntry> {

    private static String TAG = GetPollResultsTask.class.getCanonicalName();

    private final TaskListener<SoapboxEntry> listener;

    public GetPollResultsTask(TaskListener<SoapboxEntry> listener, Context context) {
        super(context);
        this.listener = listener;
    }

    @Override
    protected SoapboxEntry doInBackground(Object... params) {
        SoapboxEntry poll = null;
        // With no parameter there is no poll id, so the task returns null without a request.
        if (params == null || params.length == 0) {
            LogUtils.LOGW("Warning", "Must provide SoapboxEntry when using GetSoapboxPostTask");
            return poll;
        }

        // The first parameter must be a SoapboxEntry; any other type fails the cast.
        poll = (SoapboxEntry) params[0];
        SoapboxManager mgr = SoapboxManager.getInstance(context);
        SoapboxMetadata metadata = mgr.getMetadata(poll.getId());
        boolean hasExpirationData = poll.hasExpirationData();
        boolean expired = poll.isPollExpired();
        // Only logged: a live poll with an expiry but no read token still goes on to the plain
        // results URL.
        if (!expired && hasExpirationData && (metadata == null || TextUtils.isEmpty(metadata.readToken))) {
            LogUtils.LOGI(TAG, "Calling get_poll_results api without a valid readToken");
        }

        String URL;
        // Missing metadata and a missing token both end up empty, because TextUtils.isEmpty also
        // treats null as empty.
        String token = metadata == null ? "" : metadata.readToken;
        if (!TextUtils.isEmpty(token)) {
            URL = String.format(SoapboxManager.URL_GET_POLL_RESULTS_WITH_TOKEN, poll.getId(), token);
        } else {
            URL = String.format(SoapboxManager.URL_GET_POLL_RESULTS, poll.getId());
        }
        String response = execute(URL);
        PollResultResponse pollResultResponse = mgr.parsePollResultsResponse(response);

        // The parsed response needs a poll object; without one, the local result becomes null and
        // the listener gets onError. The caller's entry is left with its earlier values.
        if (pollResultResponse == null || pollResultResponse.poll == null) {
            poll = null;
        } else {
            // The poll result object is created on first use, so an entry that never had results
            // can still receive votes.
            if (poll.pollResult == null) {
                poll.pollResult = new PollResult();
            }
            // The vote map and the poll fields replace the entry's values wholesale, including any
            // nulls in the response.
            poll.pollResult.votes = pollResultResponse.votes;
            poll.pollResult.success = pollResultResponse.success;
            poll.authorNetwork = pollResultResponse.poll.authorNetwork;
            poll.authorNetworkID = pollResultResponse.poll.authorNetworkID;
            poll.badges = pollResultResponse.poll.badges;
            poll.updateTime = pollResultResponse.poll.updateTime;
            poll.postTime = pollResultResponse.poll.postTime;
            poll.options = pollResultResponse.poll.options;
            poll.title = pollResultResponse.poll.title;
            poll.upVotes = pollResultResponse.poll.upVotes;
            poll.downVotes = pollResultResponse.poll.downVotes;
            poll.commentsCount = pollResultResponse.poll.commentsCount;
            poll.displayName = pollResultResponse.poll.displayName;
            poll.totalVotes = pollResultResponse.poll.totalVotes;
            poll.expirationDate = pollResultResponse.poll.expirationDate;
        }
        return poll;
    }

    @Override
    protected void onPostExecute(SoapboxEntry result) {
        // A cancelled task calls neither listener method.
        if (!isCancelled() && listener != null) {
            if (result == null) {
                listener.onError();
            } else {
                listener.onSuccess(result);
            }
        }
    }

    /**
     * Shape of the parsed results answer: a success flag, the poll's current fields and the vote
     * counts keyed by string.
     */
    public static class PollResultResponse {
        public boolean success;
        public SoapboxEntry poll;
        public HashMap<String, Integer> votes;
    }
}
