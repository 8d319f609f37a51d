/*
 * Fetches the user's soapbox entries for one mailbox, passed as an optional first parameter, and
 * the list of available mailboxes. Both come from a single request built from the current locale's
 * subsystem. The entries are stored in DataManager under the mailbox key and returned, wrapped,
 * with the mailbox list. A null entry list gives onError.
 */
package com.elnovik.tasks;

import android.content.Context;
import android.text.TextUtils;

import com.elnovik.data.DataManager;
import com.elnovik.data.cache.CachedDataWrapper;
import com.elnovik.locale.LocaleManager;
import com.elnovik.model.SoapboxEntry;
import com.elnovik.social.SoapboxManager;
import com.elnovik.utilities.CommonUtilities;

import java.util.List;

public class GetUserGeneratedContentTask extends RetryNetworkTask<Object, Object, GetUserGeneratedContentTask.Response> {

    private final TaskListener<Response> listener;

    public GetUserGeneratedContentTask(TaskListener<Response> listener, Context context) {
        super(context);
        this.listener = listener;
    }

    @Override
    protected Response doInBackground(Object... params) {
        // With no parameter the request is sent with an empty mailbox value.
        String mailbox = "";
        if (params != null && params.length > 0) {
            // The first parameter, when present, must be a String.
            mailbox = (String) params[0];
        }
        SoapboxManager mgr = SoapboxManager.getInstance(context);

        String url = CommonUtilities.addURLParameter(
                String.format(
                        SoapboxManager.URL_GET_USER_GENERATED_CONTENT,
                        LocaleManager.getInstance().getCurrentLocale().getSubsystem()),
                "mailbox",
                mailbox);

        String response = execute(url);

        List<SoapboxEntry> entries = mgr.parseGetUserGeneratedContentResponseV2(response);
        // The mailbox list is parsed from the same response as the entries and may be null.
        List<String> mailboxes = mgr.parseMailboxes(response);
        // A missing or bad answer gives no entries: null reaches the listener's onError.
        if (entries == null) {
            return null;
        }
        Response res = new Response();
        res.entries = new CachedDataWrapper<>(entries);
        res.mailboxes = mailboxes;
        // With no mailbox requested, the entries are stored under the first returned mailbox: a
        // request with "" and mailboxes ["a", "b"] stores them under "a". With no mailboxes, the
        // empty key is kept.
        if (TextUtils.isEmpty(mailbox) && mailboxes != null && !mailboxes.isEmpty()) {
            mailbox = mailboxes.get(0);
        }
        DataManager.getInstance().storeSoapboxEntries(mailbox, entries);
        return res;
    }

    @Override
    protected void onPostExecute(Response result) {
        if (!isCancelled() && listener != null) {
            if (result == null) {
                listener.onError();
            } else {
                listener.onSuccess(result);
            }
        }
    }

    /**
     * Result for the listener: the entries in a CachedDataWrapper and the mailbox names, which may
     * be null.
     */
    public static class Response {
        public CachedDataWrapper<List<SoapboxEntry>> entries;
        public List<String> mailboxes;
    }
}
