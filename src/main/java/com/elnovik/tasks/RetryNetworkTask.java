package com.elnovik.tasks;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.elnovik.connection.HTTPSConnection;
import com.elnovik.utilities.LogUtils;
import com.google.gson.JsonObject;
import com.squareup.okhttp.Response;

import java.io.IOException;

/**
 * Base of the network tasks: blocking requests through the app's HTTPSConnection, tried again a
 * few times while they fail and the task is not cancelled. Call them from doInBackground.
 */
public abstract class RetryNetworkTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {

    private static final String TAG = RetryNetworkTask.class.getSimpleName();
    private static final int MAX_TRIES = 3;
    private static final long RETRY_DELAY_MS = 500;

    protected Context context;

    public RetryNetworkTask(Context context) {
        this.context = context;
    }

    /**
     * GET. Returns the body of the first successful answer, or "" when every try failed.
     */
    protected String execute(String url) {
        HTTPSConnection connection = new HTTPSConnection(context);
        String result = "";
        for (int i = 0; i < MAX_TRIES && !isCancelled(); i++) {
            result = connection.getDataFromServer(url);
            if (!TextUtils.isEmpty(result)) {
                break;
            }
            LogUtils.LOGW(TAG, "GET failed (" + (i + 1) + "/" + MAX_TRIES + ") " + url);
            waitBeforeRetry(i);
        }
        return result;
    }

    /**
     * POST of a JSON body (over https). Returns the body of the first 2xx answer, or null when
     * every try failed.
     */
    protected String execute(String url, JsonObject body) {
        HTTPSConnection connection = new HTTPSConnection(context);
        for (int i = 0; i < MAX_TRIES && !isCancelled(); i++) {
            try {
                Response response = connection.post(url, body.toString());
                if (response.isSuccessful()) {
                    return response.body().string();
                }
                response.body().close();
                LogUtils.LOGW(TAG, "POST answered " + response.code() + " (" + (i + 1) + "/" + MAX_TRIES + ") " + url);
            } catch (IOException e) {
                LogUtils.LOGW(TAG, "POST failed (" + (i + 1) + "/" + MAX_TRIES + ") " + url + " " + e.getMessage());
            }
            waitBeforeRetry(i);
        }
        return null;
    }

    private void waitBeforeRetry(int attempt) {
        if (attempt < MAX_TRIES - 1 && !isCancelled()) {
            try {
                Thread.sleep(RETRY_DELAY_MS * (attempt + 1));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }
}
