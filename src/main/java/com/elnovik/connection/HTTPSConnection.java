/*
 * Wraps one shared OkHttp client for blocking and queued GET, POST, PUT and DELETE calls, adding a
 * Basic Authorization header to each request it builds. The client is created lazily by the
 * constructor or getClient with 8-second connect and read timeouts, a 5 MB disk cache under the
 * app cache directory and the server-key recovery interceptor, so every call made on it passes
 * through that interceptor. The POST and DELETE helpers upgrade plain http URLs to https and
 * reject any other scheme, while the GET and PUT helpers send the URL unchanged.
 */
package com.elnovik.connection;

import android.content.Context;
import android.text.TextUtils;

import com.elnovik.utilities.LogUtils;
import com.squareup.okhttp.Cache;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class HTTPSConnection {

    // Connection timeout
    private static final int CONNECTION_TIMEOUT = 8 * 1000;

    /**
     * Read timeout in milliseconds, 8 * 1000 = 8000, applied in initClient alongside the connect
     * timeout.
     */
    private static final int READ_TIMEOUT = 8 * 1000;
    /**
     * Shared by all instances and built only while null, so the first Context passed decides the
     * cache directory and the interceptor's context.
     */
    private static OkHttpClient client;
    /**
     * Media type used by postDataToServer; the other builders parse the same string inline.
     */
    public static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    private String response = "";
    /**
     * Limit in bytes, 5 * 1024 * 1024 = 5,242,880; as a public non-final field, a new value only
     * matters if set before the client is first built.
     */
    public static int cacheSize = 5 * 1024 * 1024;


    /**
     * Instances hold no client of their own; constructing one makes sure the shared client exists
     * before any request method dereferences it.
     */
    public HTTPSConnection(Context context) {
        if (client == null) {
            initClient(context);
        }
    }

    private static void initClient(Context context) {
        client = new OkHttpClient();
        // Added as an application interceptor, so it sees each request before the network and can
        // issue its own re-login and retry calls within the same call.
        client.interceptors().add(new ServerKeyRecoveryInterceptor(context));
        client.setConnectTimeout(CONNECTION_TIMEOUT, TimeUnit.MILLISECONDS);

        client.setReadTimeout(READ_TIMEOUT, TimeUnit.MILLISECONDS);
        File cacheDir = new File(context.getCacheDir().getAbsolutePath(), "HttpCache");

        // If the Cache constructor throws IllegalArgumentException, the stack trace is printed and
        // the client keeps working without a cache.
        try {
            Cache cache = new Cache(cacheDir, cacheSize);
            client.setCache(cache);
        } catch (IllegalArgumentException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Gives callers outside this class the same configured client (timeouts, cache, interceptor)
     * without creating an instance.
     */
    public static OkHttpClient getClient(Context context) {
        if (client == null) {
            initClient(context);
        }
        return client;
    }

    /**
     * Blocking GET, so it belongs on a background thread. The body text is returned only for a 2xx
     * status; a non-2xx response has its body closed and, like an IOException, yields the empty
     * string.
     */
    public String getDataFromServer(final String webService) {
        String responseStr = "";

        try {
            Request request = new Request.Builder()
                    .url(webService)
                    .header("Authorization", "Basic <BASIC_AUTH_CREDENTIALS>")
                    .build();

            Response response = client.newCall(request).execute();

            if (response.isSuccessful()) {
                responseStr = response.body().string();
            } else {
                response.body().close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return responseStr;
    }

    /**
     * Same GET as getDataFromServer but queued on OkHttp's dispatcher; the callback receives
     * failures and non-2xx responses alike.
     */
    public void getDataAsync(final String webService, final Callback callback) {
        Request request = new Request.Builder()
                .url(webService)
                .header("Authorization", "Basic <BASIC_AUTH_CREDENTIALS>")
                .build();

        client.newCall(request).enqueue(callback);
    }

    /**
     * Request comes from getBaseBuilder, so the https rule and custom headers apply; with an empty
     * body the request is sent as a GET.
     */
    public void postDataAsync(final String webService, final String body, final Callback callback,
                              Map<String, String> customHeaders) {
        Request.Builder builder = getBaseBuilder(webService, body, customHeaders);
        client.newCall(builder.build()).enqueue(callback);
    }

    public void postDataAsync(final String webService, final String body, final Callback callback) {
        postDataAsync(webService, body, callback, null);
    }

    /**
     * Blocking; the caller owns the returned Response and its body. IOException propagates here
     * instead of being caught as in the other blocking helpers.
     */
    public Response post(String webService, String body) throws IOException {
        Request.Builder builder = getBaseBuilder(webService, body, null);
        return client.newCall(builder.build()).execute();
    }

    public Request.Builder getBaseBuilder(String webService, String body, Map<String, String> customHeaders) {

        if (!webService.startsWith("https://")
                && webService.startsWith("http://")) {
            webService = "https://" + webService.substring("http://".length());
        }

        if (!webService.startsWith("https://")) {
            throw new RuntimeException(
                    "when posting to examplecorp/exampleapi must use SSL");
        }

        // header() replaces an earlier value of the same name, so a custom Authorization entry
        // overrides the default one.
        Request.Builder builder = new Request.Builder().url(webService)
                .header("Authorization", "Basic <BASIC_AUTH_CREDENTIALS>");
        if (customHeaders != null && !customHeaders.isEmpty()) {
            for (Map.Entry<String, String> entry : customHeaders.entrySet()) {
                builder.header(entry.getKey(), entry.getValue());
            }
        }

        // TextUtils.isEmpty treats null and "" alike; only a non-empty body makes this a POST,
        // otherwise the builder keeps its default GET.
        if (!TextUtils.isEmpty(body)) {
            RequestBody requestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), body);
            builder.post(requestBody);
        }

        return builder;
    }

    /**
     * Queued PUT with an empty JSON body, sent to the URL as given without the https upgrade; the
     * outcome is only logged.
     */
    public void putAsync(final String webService) {
        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), "");

        final Request.Builder builder = new Request.Builder().url(webService)
                .header("Authorization", "Basic <BASIC_AUTH_CREDENTIALS>")
                .put(requestBody);
        client.newCall(builder.build()).enqueue(new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                LogUtils.LOGE("putAsync failed", e.getMessage());
            }

            @Override
            public void onResponse(Response response) throws IOException {
                // Closing the unread body releases the connection; onResponse runs for any HTTP
                // status.
                response.body().close();
                LogUtils.LOGI("putAsync succeeded", webService);
            }
        });
    }

    /**
     * Blocking DELETE with the same scheme upgrade and https check as getBaseBuilder. Returns null
     * if the call throws IOException; otherwise the Response is returned whatever its status.
     */
    public Response delete(String webService, String body) {

        if (!webService.startsWith("https://")
                && webService.startsWith("http://")) {
            webService = "https://" + webService.substring("http://".length());
        }

        if (!webService.startsWith("https://")) {
            throw new RuntimeException(
                    "when posting to examplecorp/exampleapi must use SSL");
        }

        Response response = null;

        Request.Builder builder = new Request.Builder().url(webService)
                .header("Authorization", "Basic <BASIC_AUTH_CREDENTIALS>");

        // An empty body sends a DELETE with no body; otherwise the JSON text is sent with it.
        if (!TextUtils.isEmpty(body)) {
            RequestBody requestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), body);
            builder.delete(requestBody);
        } else {
            builder.delete();
        }

        try {
            response = client.newCall(builder.build()).execute();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return response;
    }

    /**
     * Blocking POST that returns the raw body text for any status, or null when the call throws
     * IOException.
     */
    public String postDataToServer(String strServiceUrl, String bodyEntity, Map<String, String> headers) {

        if (!strServiceUrl.startsWith("https://")
                && strServiceUrl.startsWith("http://")) {
            strServiceUrl = "https://" + strServiceUrl.substring("http://".length());
        }
        if (!strServiceUrl.startsWith("https://")) {
            throw new RuntimeException(
                    "when posting to examplecorp/exampleapi must use SSL");
        }

        String strResult = null;
        // Starting with an empty JSON body makes this a POST even when bodyEntity is empty.
        Request.Builder builder = new Request.Builder()
                .post(RequestBody.create(JSON, ""))
                .url(strServiceUrl)
                .header("Content-Type", "application/json")
                .header("Authorization", "Basic <BASIC_AUTH_CREDENTIALS>")
                .header("Accept", "text/mobile,text/html,text/plain,application/json");

        // Caller headers are applied after the defaults and replace any with the same name, e.g. a
        // custom Accept.
        if (headers != null) {
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                builder.header(entry.getKey(), entry.getValue());
            }
        }

        // A non-empty entity replaces the empty placeholder body set above.
        if (!TextUtils.isEmpty(bodyEntity)) {
            RequestBody body = RequestBody.create(JSON, bodyEntity);
            builder.post(body);
        }

        Request request = builder.build();

        try {
            strResult = client.newCall(request).execute().body().string();
        } catch (IOException e) {
            // Logged only when the exception has a message; either way the method returns null.
            if (e.getMessage() != null) {
                LogUtils.LOGE("postDataToServer->Exception", e.getMessage());
            }
        }

        return strResult;
    }
}
