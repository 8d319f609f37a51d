/*
 * Refreshes a soapbox post by fetching it by id and copying the fresh fields onto the entry passed
 * as the first parameter. That same object is then returned to the listener.
 */
package com.elnovik.tasks;

import android.content.Context;

import com.elnovik.model.SoapboxEntry;
import com.elnovik.social.SoapboxManager;
import com.elnovik.utilities.LogUtils;

public class GetSoapboxPostTask extends RetryNetworkTask<Object, Object, SoapboxEntry> {

    private final TaskListener<SoapboxEntry> listener;

    public GetSoapboxPostTask(TaskListener<SoapboxEntry> listener, Context context) {
        super(context);
        this.listener = listener;
    }

    @Override
    protected SoapboxEntry doInBackground(Object... params) {
        SoapboxEntry post = null;
        // With no parameter the task returns null, which the listener gets as onError.
        if (params == null || params.length == 0) {
            LogUtils.LOGW("Warning", "Must provide SoapboxEntry when using GetSoapboxPostTask");
            return post;
        }

        post = (SoapboxEntry) params[0];
        SoapboxManager mgr = SoapboxManager.getInstance(context);
        String response = execute(String.format(SoapboxManager.URL_GET_POST, post.getId()));
        SoapboxEntry updated = mgr.parseGetPostResponse(response);

        // If the response cannot be parsed, the original entry comes back unchanged and is still
        // reported through onSuccess.
        if (updated != null) {
            post.title = updated.title;
            post.downVotes = updated.downVotes;
            post.upVotes = updated.upVotes;
            // The body is taken from the fetched entry's preview text, not from its body.
            post.body = updated.previewText;
            post.updateTime = updated.updateTime;
            post.postTime = updated.postTime;
            post.commentsCount = updated.commentsCount;
            post.displayName = updated.displayName;
            post.authorNetworkID = updated.authorNetworkID;
            post.authorNetwork = updated.authorNetwork;
            post.badges = updated.badges;
        }

        return post;
    }

    @Override
    protected void onPostExecute(SoapboxEntry result) {
        if (!isCancelled() && listener != null) {
            if (result == null) {
                listener.onError();
            } else {
                listener.onSuccess(result);
            }
        }
    }
}
