/*
 * Loads the comments of one soapbox entry. The template for polls or for posts is filled with the
 * current locale's content host and the entry id. The answer is parsed, flattened, filtered for
 * the entry's comment type, stored in CommentsManager, and returned to the listener. Empty or
 * failing responses give null and onError.
 */
package com.elnovik.tasks;

import android.content.Context;
import android.util.Log;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.elnovik.locale.LocaleManager;
import com.elnovik.model.SoapboxComments;
import com.elnovik.model.SoapboxEntry;
import com.elnovik.social.CommentsManager;

public class GetSoapboxCommentsTask extends RetryNetworkTask<SoapboxEntry, Void, SoapboxComments> {

    private TaskListener<SoapboxComments> listener;
    private Context context;

    public GetSoapboxCommentsTask(Context context, TaskListener<SoapboxComments> listener) {
        super(context);
        this.context = context;
        this.listener = listener;
    }

    @Override
    protected SoapboxComments doInBackground(SoapboxEntry... params) {
        // At least one entry parameter is required.
        SoapboxEntry entry = params[0];
        String URL;

        if (entry.isPoll()) {
            // The second placeholder is a %d, so the entry id must be an integral number.
            URL = "%1$sapi/poll_get_comments/%2$d.json";
        } else {
            URL = "%1$sapi/post_get_comments/%2$d.json";
        }

        String webService = String.format(URL, LocaleManager.getInstance().getCurrentLocale().getContentHost(), entry.getId());

        String data = execute(webService);
        try {
            if (!TextUtils.isEmpty(data)) {
                SoapboxComments comments = new Gson().fromJson(data, SoapboxComments.class);
                CommentsManager commentsManager = CommentsManager.getInstance(context);
                // Flattening comes before filtering, and what CommentsManager stores is the
                // filtered set.
                comments.assureFlatten();
                comments.filter(commentsManager, entry.getCommentType());
                commentsManager.addSoapboxComments(comments, entry.getId(), entry.getCommentType());
                return comments;
            }
        } catch (Exception e) {
            // Any failure while parsing, filtering or storing is logged, and null is returned.
            Log.e("GetSoapboxCommentsTask", "Failed to load comments", e);
        }

        return null;
    }

    @Override
    protected void onPostExecute(SoapboxComments comments) {
        if (listener != null && !isCancelled()) {
            if (comments == null) {
                listener.onError();
            } else {
                listener.onSuccess(comments);
            }
        }
    }
}
