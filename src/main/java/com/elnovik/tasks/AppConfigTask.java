package com.elnovik.tasks;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.elnovik.connection.HTTPSConnection;
import com.elnovik.utilities.LogUtils;

/**
 * Performs asynchronous task to make the web API call
 */

public class AppConfigTask extends AsyncTask<String, String, String> {

    /**
     * Passed to HTTPSConnection for the request.
     */
    private Context mContext;
    private AppConfigTask.AppConfigResult mResult;

    /**
     * Constructor
     * @param callback Result object to pass the JSON response to the app config singleton
     * @param context
     */
    public AppConfigTask(AppConfigResult callback, Context context) {
        mResult = callback;
        mContext = context;
    }

    /**
     * Notifies the result object when the web request has been processed
     */
    public interface AppConfigResult {
        /**
         * Called on the UI thread with the raw response; an empty string still counts as a result.
         */
        void onReceiveResult(String result);
        /**
         * Called when the request threw or returned null.
         */
        void onReceiveError();
    }

    @Override
    protected String doInBackground(String... mParams) {
        String result = null;
        // Any exception is logged and leaves result null, which onPostExecute turns into
        // onReceiveError.
        try {
            String jsonResponseFromServer = "";
            // params[0] must be the config URL; with no params this throws and is treated as an
            // error.
            String appConfigApiURL  = mParams[0];
            LogUtils.LOGI("Api url :", mParams[0]);
            HTTPSConnection httpsConnection = new HTTPSConnection(mContext);
            jsonResponseFromServer = httpsConnection.getDataFromServer(appConfigApiURL);
            result = jsonResponseFromServer;
        } catch (Exception e) {
            Log.e("AppConfigTask", "App config request failed", e);
        }
        return result;
    }

    @Override
    protected void onPostExecute(String result) {
        if (result != null) {
            mResult.onReceiveResult(result);
        }
        else {
            mResult.onReceiveError();
        }
        super.onPostExecute(result);
    }
}
