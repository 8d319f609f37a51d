/*
 * Checks each request on the shared client and, when a request to the current locale's content
 * host comes back 403 and its body mentions serverKey or its path is a comments login, tries to
 * restore the session. For the Google network it asks the comments manager to revive that login;
 * for any other network it posts a fresh login, saves the returned user name and server key, and
 * replays the original request as a PUT carrying the new key. A static flag, claimed under a lock,
 * allows one attempt until onLocaleChanged clears it, and failures are reported as bad
 * credentials.
 */
package com.elnovik.connection;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.elnovik.locale.LocaleManager;
import com.elnovik.social.CommentsManager;
import com.elnovik.utilities.LogUtils;
import com.squareup.okhttp.Interceptor;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;

import okio.Buffer;

public class ServerKeyRecoveryInterceptor implements Interceptor {

    private static final String TAG = ServerKeyRecoveryInterceptor.class.getCanonicalName();
    private final CommentsManager commentsManager;
    private final Context context;
    // Ensures recovery is attempted only once until the locale changes
    static volatile boolean reportedError = false;

    /**
     * Built inside HTTPSConnection.initClient, so the manager and context come from the first
     * Context that created the shared client.
     */
    public ServerKeyRecoveryInterceptor(Context context) {
        commentsManager = CommentsManager.getInstance(context);
        this.context = context;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        // The body is read before proceeding because the replay needs the original JSON to add the
        // new server key.
        String body = bodyToString(request);

        boolean isRecoverableRequest = isRecoverableRequest(body, request.httpUrl().encodedPath());
        // The host check uses contains, so the request host only has to appear somewhere in the
        // locale's content host string.
        boolean isRequestFromCurrentHost = isRequestFromCurrentHost(request.url().getHost());
        Response response = chain.proceed(request);
        int code = response.code();
        if (code == 403) {
            LogUtils.LOGI(TAG, String.format("Bad request intercepted: URL: %s \n isRecoverable %b \nisRequestFromCurrentHost %b \nreportedError %b",
                    request.httpUrl().toString(), isRecoverableRequest, isRequestFromCurrentHost, reportedError));
        }

        // claimRecovery comes last in the condition, so the flag is consumed only when the other
        // three conditions already hold.
        if (isRecoverableRequest && isRequestFromCurrentHost && code == 403 && claimRecovery()) {
            try {
                // claimRecovery set the flag before any attempt; it is not reset on success or
                // failure. Later 403s therefore skip recovery until onLocaleChanged().

                if ("Google".equals(CommentsManager.getNetworkName())) {
                    // Revival is delegated to the manager; the 403 response itself is returned
                    // unchanged.
                    commentsManager.reviveGoogleLogin();

                } else {
                    Request loginRequest = getLoginRequest(request);
                    // Sent through chain.proceed, the login call goes to the later interceptors
                    // and the network but not back through this interceptor.
                    Response reLoginResponse = chain.proceed(loginRequest);

                    if (reLoginResponse.isSuccessful()) {
                        final String networkName = CommentsManager.getNetworkName();
                        final String accessToken = CommentsManager.getAccessToken();
                        final String secretToken = CommentsManager.getAccessSecret();
                        final String bodyString = reLoginResponse.body().string();
                        // Expects a JSON object with string userName and serverKey; a missing
                        // field or a body that is not JSON throws and lands in the catch below.
                        JsonObject responseBody = new JsonParser().parse(bodyString).getAsJsonObject();
                        final String userName = responseBody.get("userName").getAsString();
                        final String serverKey = responseBody.get("serverKey").getAsString();
                        commentsManager.saveNetworkFieldsOnLogin(userName, serverKey, networkName, accessToken, secretToken, false);

                        // The replay keeps the original URL and headers but is sent as PUT
                        // whatever the original method was.
                        request = getRetryRequest(request, body, serverKey);
                        Response retryResponse = chain.proceed(request);
                        // Once the retry returns, the unread 403 body is closed and the retry
                        // response becomes the result.
                        response.body().close();
                        response = retryResponse;
                    } else {
                        reLoginResponse.body().close();
                        commentsManager.dispatchBadCredentials();
                    }
                }
            } catch (Exception e) {
                // Any exception, including an IOException from the login or retry call, ends here
                // and the original 403 response is returned.
                LogUtils.LOGD("Can not recover from login error");
                commentsManager.dispatchBadCredentials();
            }
        }
        return response;
    }

    /**
     * Test-and-set on the class lock: of several concurrent 403s only the first caller gets true,
     * and the rest get false until onLocaleChanged.
     */
    private static synchronized boolean claimRecovery() {
        if (reportedError) {
            return false;
        }
        reportedError = true;
        return true;
    }

    private Request getLoginRequest(Request request) {
        JsonObject object = commentsManager.getLoginJsonObject(CommentsManager.getNetworkName(),
                CommentsManager.getAccessToken(), CommentsManager.getAccessSecret());
        RequestBody loginBody = RequestBody.create(
                MediaType.parse("application/json; charset=utf-8"), object.toString());

        return new Request.Builder().url(CommentsManager.URL_LOGIN).post(loginBody).build();
    }

    /**
     * Sets serverKey on the parsed original body, overwriting any existing value; a body that is
     * not a JSON object throws, which intercept catches.
     */
    private Request getRetryRequest(Request request, String body, String serverKey) {
        JsonObject jsonObject = new JsonParser().parse(body).getAsJsonObject();
        jsonObject.addProperty("serverKey", serverKey);
        RequestBody requestBody = RequestBody.create(
                MediaType.parse("application/json; charset=utf-8"), jsonObject.toString());

        return request.newBuilder().put(requestBody).build();
    }

    /**
     * Both body and path must be non-empty; then serverKey anywhere in the body text or
     * login_for_comments in the path qualifies. A request without a body is never recoverable,
     * since bodyToString returns an empty string for it.
     */
    private static boolean isRecoverableRequest(String body, String path) {
        return (!TextUtils.isEmpty(body) && !TextUtils.isEmpty(path))
                && (body.contains("serverKey") || path.contains("login_for_comments"));
    }

    private static boolean isRequestFromCurrentHost(String host) {
        return LocaleManager.getInstance().getCurrentLocale().getContentHost().contains(host);
    }

    /**
     * Writes the body into an okio Buffer and decodes it as UTF-8; gives an empty string when
     * there is no body or writing it fails.
     */
    private static String bodyToString(final Request request) {
        String result = "";
        if (request.body() == null) {
            return result;
        }

        try {
            final Request copy = request.newBuilder().build();
            final Buffer buffer = new Buffer();
            copy.body().writeTo(buffer);
            result = buffer.readUtf8();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    public static void onLocaleChanged() {
        LogUtils.LOGI(TAG, "Locale changed resetting reportedError to false");
        // Cleared without the class lock; the next qualifying 403 may attempt recovery again.
        reportedError = false;
    }
}
