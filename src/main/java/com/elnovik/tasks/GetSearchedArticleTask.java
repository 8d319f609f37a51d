/*
 * Searches articles for the first string parameter through the current locale's search URL
 * (URL-encoded), parses the answer into a SearchArticleModel held in a field, and hands it to the
 * GetSearchArticles callback. A missing or unparsable answer leaves the field null and calls
 * onReceiveError instead.
 */
package com.elnovik.tasks;

import android.content.Context;

import com.google.gson.Gson;
import com.elnovik.locale.LocaleManager;
import com.elnovik.locale.SourceLocale;
import com.elnovik.model.SearchArticleModel;
import com.elnovik.utilities.UrlEncoder;

public class GetSearchedArticleTask extends RetryNetworkTask<String, Void, Void> {

    private SearchArticleModel mResultModel;
    private GetSearchArticles mResult;
    /**
     * Set by onCancelled; it only stops a request that has not started yet.
     */
    private boolean isCanceled = false;
private Context mContext;

    public GetSearchedArticleTask(Context mContext, GetSearchArticles mSearchArticles) {
        super(mContext);
        this.mContext = mContext;
        mResult = mSearchArticles;
        this.mContext = mContext;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected Void doInBackground(String... arg0) {
        if (!isCanceled) {
            SourceLocale srcLocale = LocaleManager.getInstance().getCurrentLocale();
            String webService = srcLocale.getStaticContentHost() + "api3/" + srcLocale.getSubsystem() + "/search/" + UrlEncoder.encode(arg0[0]) + ".json";

            String response = execute(webService);
            try {
                // Any exception is swallowed, and mResultModel stays null, which leads to
                // onReceiveError.
                mResultModel = new Gson().fromJson(response, SearchArticleModel.class);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return null;
    }


    @Override
    protected void onPostExecute(Void result) {
        // The callback is called without a null check, so the constructor needs a non-null
        // GetSearchArticles.
        if (mResultModel != null)
            mResult.onReceiveResult(mResultModel);
        else
            mResult.onReceiveError();
        super.onPostExecute(result);
    }

    @Override
    protected void onCancelled() {
        isCanceled = true;
        super.onCancelled();
    }

    /**
     * Receives either the parsed search model or an error signal, never both.
     */
    public interface GetSearchArticles {

        void onReceiveResult(SearchArticleModel resultModel);

        void onReceiveError();
    }
}
