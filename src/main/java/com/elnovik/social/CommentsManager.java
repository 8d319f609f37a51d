/*
 * Singleton client for a comments server. It logs the user in with a social network, an anonymous
 * device account, or a background "silent" device account, and posts, replies to, deletes, votes
 * on and reports comments. Credentials live in SharedPreference keys; the comments_* keys hold the
 * full login and the tags_* keys hold the silent login, while the static flags mLoggedIn and
 * isLoggedInSilently mirror them in memory. Loaded cluster and soapbox comment models,
 * latest-comment summaries and per-comment metadata are cached here, and filterComments strips
 * reported, blocked and deleted comments from them. An action attempted before login is kept in
 * retryRunnable, and setLoginIdentity replays it. Every result reaches CommentsListener objects
 * through a Handler on the main looper.
 */
package com.elnovik.social;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.WorkerThread;
import android.support.v4.util.LongSparseArray;
import android.text.TextUtils;
import android.util.SparseArray;

import com.google.android.gms.auth.api.credentials.Credential;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.elnovik.connection.HTTPSConnection;
import com.elnovik.database.CommentDBAdapter;
import com.elnovik.extras.TagsManager;
import com.elnovik.grow.AnalyticsManager;
import com.elnovik.grow.EventParameter;
import com.elnovik.locale.LocaleManager;
import com.elnovik.model.BaseCommentsModel;
import com.elnovik.model.ClusterComments;
import com.elnovik.model.Comment;
import com.elnovik.model.CommentMetadata;
import com.elnovik.model.LatestComment;
import com.elnovik.model.LoginIdentity;
import com.elnovik.model.RelatedItems;
import com.elnovik.model.SoapboxComments;
import com.elnovik.model.SoapboxEntry;
import com.elnovik.model.Tag;
import com.elnovik.tasks.RegisterNotificationIdTaskV7;
import com.elnovik.tasks.SilentLoginTask;
import com.elnovik.tasks.TaskListener;
import com.elnovik.utilities.AdsRemovalHelper;
import com.elnovik.utilities.CommonUtilities;
import com.elnovik.utilities.DateTimeUtil;
import com.elnovik.utilities.SharedPreference;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.HttpUrl;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.TimeZone;

import static com.elnovik.utilities.LogUtils.LOGD;
import static com.elnovik.utilities.LogUtils.LOGE;
import static com.elnovik.utilities.LogUtils.LOGI;
import static com.elnovik.utilities.LogUtils.LOGW;

/**
 * Network responses arrive in Callback objects, and listener notification is always posted through
 * mHandler. Listeners therefore see results on the main thread whichever thread produced them.
 */
public class CommentsManager {

    // Network names
    public static final String NETWORK_GOOGLE = "Google";
    public static final String NETWORK_TWITTER = "Twitter";
    public static final String NETWORK_FACEBOOK = "Facebook";
    /**
     * Network name sent for device-based anonymous accounts. The silent login stores it under
     * tags_nn, and saveNetworkFieldsOnLogin treats it specially when saving a nickname.
     */
    public static final String NETWORK_ANONYMOUS = "AndroidDevice";

    /** Errors */
    public static final int ERROR_NOT_LOGGED_IN = 0;
    public static final int ERROR_TOS_NOT_ACCEPTED = 1;
    /**
     * Dispatched by checkBan with the ban-until value from the response header as a Long extra
     * argument.
     */
    public static final int ERROR_USER_BANNED = 2;
    public static final int ERROR_BAD_WORDS = 3;
    public static final int ERROR_FREQUENT_LOGIN = 4;
    public static final int ERROR_UNKNOWN = 5;
    /**
     * Dispatched by migrate with the target SocialNetwork as the extra argument, so listeners know
     * which migration failed.
     */
    public static final int ERROR_MIGRATE = 6;
    /**
     * Dispatched through dispatchOnError(String, args) with the display name that was tried as the
     * extra argument.
     */
    public static final int ERROR_DUPLICATE_DISPLAY_NAME = 7;
    /**
     * Dispatched by dispatchBadCredentials after a rejected user login or a failed Google token
     * refresh.
     */
    public static final int ERROR_BAD_CREDENTIALS = 8;

    /**
     * Filled lazily by getInstance and also assigned inside the constructor before the connection
     * is built.
     */
    public static CommentsManager mInstance;
    public static final String TAG = CommentsManager.class.getSimpleName();

    /**
     * Content host of the current locale. updateURLs fills this and every other URL field, so they
     * stay null until the first instance is constructed or updateURLs is called.
     */
    private static String URL_BASE;
    private static String URL_BASE_HTTPS;
    /**
     * Shared by the full login, the silent login, anonymous identity creation, migration and
     * anonymous linking. They differ only in the JSON body they send.
     */
    public static String URL_LOGIN;
    /** The URL for posting a comment */
    private static String URL_POST_COMMENT;
    /** The URL for updating the display name */
    private static String URL_UPDATE_DISPLAY_NAME;
    /** The URL for posting a reply to comment */
    private static String URL_POST_REPLY;
    /** The URL for posting upVote/downVote */
    private static String URL_UPVOTE;
    /**
     * Format template whose %1$d is filled with the comment id, like URL_UPVOTE.
     */
    private static String URL_DOWNVOTE;
    /** The URL for posting report abuse*/
    private static String URL_REPORT;
    /** The URL for delete a comment */
    private static String URL_DELETE;
    /** The URL for undo delete a comment */
    private static String URL_UNDO_DELETE;
    /**
     * Used only by unregisterForReplyNotification. Its path includes the locale subsystem read in
     * updateURLs.
     */
    private static String URL_DELETE_DEVICE_TOKEN;

    /** URL for fetching the latest comments of clusters */
    private static String URL_GET_LATEST_COMMENT;
    /** URL for fetching the comments of a cluster */
    private static String URL_GET_CLUSTER_COMMENT;

    /**
     * Target of linkIdentity, which sends a {from, to} pair of identities.
     */
    private static String URL_LINK_IDENTITY;
    /**
     * Target of the second, blocking request in migrate, sent after the target network login
     * succeeds.
     */
    private static String URL_MIGRATE;

    /**
     * Written from network callbacks and read from the UI, hence volatile. It is set true after a
     * successful login or migration and set false by logout, login failures and login parse
     * errors.
     */
    private static volatile boolean mLoggedIn;
    /**
     * True after a successful silent device login stored in the tags_* keys. The public
     * isLoggedInSilently() also requires that no full login is active.
     */
    private static volatile boolean isLoggedInSilently;
    /**
     * Matched case-insensitively against server error text, after line separators are removed, to
     * map it to ERROR_BAD_WORDS.
     */
    private static String SERVER_ERROR_BAD_LANGUAGE = "Comment body contains bad words";
    private static String SERVER_ERROR_DUPLICATE_DISPLAY_NAME = "Duplicate display name";
    /**
     * Loaded from preferences once at construction. It may be null, which is why every use checks
     * it, and it is written back whole on each change.
     */
    private final List<String> blockedUsers;
    /**
     * Touched only inside synchronized blocks, and only from runnables posted to mHandler.
     */
    private final List<CommentsListener> mListeners;
    /**
     * Bound to the main looper. Listener add and remove requests and all dispatches are posted
     * here, so they run in the order they were posted.
     */
    private final Handler mHandler;

    /**
     * Holds at most one pending action. A later action that fails assertLogin overwrites an
     * earlier one, and executePendingRetries clears it after posting it.
     */
    private Runnable retryRunnable;

    /**
     * Cluster comment models keyed by cluster id; type 0 comments live here.
     */
    private LongSparseArray<ClusterComments> clusterCommentsMap;
    /**
     * Soapbox comment models keyed by soapbox entry id; comment types 1 and 2 live here.
     */
    private LongSparseArray<SoapboxComments> soapboxCommentsMap;
    /**
     * Latest-comment summaries keyed by cluster id, filled by fetchLatestComments and adjusted by
     * post, reply, delete and report.
     */
    private LongSparseArray<LatestComment> mLatestComments;
    /**
     * Application context, so the long-lived singleton does not hold an Activity.
     */
    private Context mCon;
    private HTTPSConnection client;
    /**
     * Outer index is the comment type and inner key is the comment id. getMetadata, vote,
     * generateMetadatas and filterComments call metadatas.get(type) without a null check, so each
     * type they are given needs an inner array.
     */
    private SparseArray<LongSparseArray<CommentMetadata>> metadatas;

    /**
     * Comments confirmed deleted by the server, with all their replies from flatten. Models loaded
     * later are cleaned against this list, and isDeleted checks it.
     */
    private List<Comment> mRemovedComments;

    static {
        // Runs once when the class loads, before any instance exists. A full login counts only
        // when the user name, network name and server key are all non-empty.
        mLoggedIn =
                !TextUtils.isEmpty(getUserName()) &&
                !TextUtils.isEmpty(getNetworkName()) &&
                !TextUtils.isEmpty(getServerKey());

        // The silent login uses the same three-field rule over the tags_* keys.
        isLoggedInSilently =
                !TextUtils.isEmpty(getSilentUserName()) &&
                !TextUtils.isEmpty(getSilentNetworkName()) &&
                !TextUtils.isEmpty(getSilentServerKey());
    }

    /**
     * The context is used only on the first call; later calls return the existing instance and
     * ignore con.
     */
    public static CommentsManager getInstance(Context con) {
        if (mInstance == null) {
            mInstance = new CommentsManager(con);
        }
        return mInstance;
    }

    private CommentsManager(Context con) {
        mCon = con.getApplicationContext();
        // Builds the static URL templates from the current locale before any request of this
        // instance can use them.
        updateURLs();
        clusterCommentsMap = new LongSparseArray<>();
        soapboxCommentsMap = new LongSparseArray<>();
        mLatestComments = new LongSparseArray<>();
        // Must exist before addSoapboxComments or addClusterComments runs, because both remove
        // these comments from every newly loaded model.
        mRemovedComments = new ArrayList<>();
        // Set before the first HTTPSConnection, whose interceptor asks getInstance for this manager.
        mInstance = this;
        client = new HTTPSConnection(mCon);
        // All stored comment metadata is read once here. After that, vote and report update both
        // this in-memory copy and the database.
        metadatas = CommentDBAdapter.getInstance(mCon).getAll();
        mListeners = new ArrayList<>();
        // Recomputed with the same rule as the static initializer, so credentials saved between
        // class loading and construction are taken into account.
        mLoggedIn = !TextUtils.isEmpty(getUserName()) &&
                !TextUtils.isEmpty(getNetworkName()) &&
                !TextUtils.isEmpty(getServerKey());
        mHandler = new Handler(Looper.getMainLooper());

        // May be null; blockUser, isCommentingUserBlocked and clearBlockedUsersList all treat null
        // as "no list".
        blockedUsers = SharedPreference.readStringList("blocked_commenting_users");
    }

    /**
     * Logs in to the comments server
     * @param networkName the network name
     * @param accessToken the access token
     * @param accessSecret the access secret
     */
    public void login(final String networkName,
                      final String accessToken,
                      final String accessSecret) {
        // Treated as a user-initiated login, so the request carries auto_name=false, and a
        // rejection also logs out the social network and reports bad credentials.
        login(true, networkName, accessToken, accessSecret);
    }

    /**
     * Logs in to the comments server
     * @param networkName the network name
     * @param accessToken the access token
     * @param accessSecret the access secret
     * @param isUserLogin indicates if a reLogin request was done by the user
     */
    public void login(final boolean isUserLogin,
                      final String networkName,
                      final String accessToken,
                      final String accessSecret) {

        // The body carries the network credentials plus the device timezone and language added by
        // addTZAndLocale.
        final JsonObject jsonObject = getLoginJsonObject(networkName, accessToken, accessSecret);

        HttpUrl httpUrl = HttpUrl.parse(URL_LOGIN);

        // Only user logins add auto_name=false. reLogin(false), and through it reviveGoogleLogin,
        // send the plain login URL.
        if (isUserLogin) {
            // When user actually wants to login we set auto_name to false.
            httpUrl = httpUrl.newBuilder()
                    .addQueryParameter("auto_name", "false")
                    .build();
        }

        client.postDataAsync(httpUrl.toString(), jsonObject.toString(), new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                // A network failure clears the login flag even if a previous session was active,
                // and listeners get ERROR_UNKNOWN.
                mLoggedIn = false;
                dispatchOnError(ERROR_UNKNOWN);
            }

            @Override
            public void onResponse(Response response) throws IOException {
                try {
                    if (response.isSuccessful()) {
                        String responseStr = response.body().string();
                        final JsonObject jsonResponse = new JsonParser().parse(responseStr).getAsJsonObject();
                        String userName = jsonResponse.get("userName").getAsString();
                        String serverKey = jsonResponse.get("serverKey").getAsString();
                        // Credentials are persisted before mLoggedIn is set, so every getter reads
                        // the new identity once the flag turns true.
                        saveNetworkFieldsOnLogin(userName, serverKey, networkName, accessToken, accessSecret, false);

                        mLoggedIn = true;

                        JsonArray linkedIdentitiesJsonArray = null;
                        // linkedIdentities is optional. Without it the identity list starts empty
                        // and holds only the logged-in identity added below.
                        if (jsonResponse.has("linkedIdentities")) {
                            linkedIdentitiesJsonArray = jsonResponse.get("linkedIdentities").getAsJsonArray();
                        }

                        ArrayList<LoginIdentity> loginIdentities = new ArrayList<>();

                        if (linkedIdentitiesJsonArray != null) {
                            Type listType = new TypeToken<ArrayList<LoginIdentity>>() {
                            }.getType();
                            loginIdentities = new Gson().fromJson(linkedIdentitiesJsonArray, listType);
                        }

                        // The first identity is always the logged in identity
                        LoginIdentity loggedInIdentity = new LoginIdentity();
                        // The display name is read after saveNetworkFieldsOnLogin, so it comes
                        // from the network just saved.
                        loggedInIdentity.displayName = getCurrentDisplayName();
                        loggedInIdentity.userName = userName;
                        loggedInIdentity.serverKey = serverKey;
                        loggedInIdentity.networkName = networkName;
                        loggedInIdentity.rootIdentity = true;

                        // Index 0 is the root identity. Its network name and server key equal the
                        // login's, so the filter in createLoginIdentities never removes it.
                        loginIdentities.add(0, loggedInIdentity);

                        // A full login supersedes the silent device session, so the silent flag
                        // and the tags_* keys are cleared.
                        logoutSilentLogin();

                        // Listeners receive the filtered list with isSilentLogin false. The list
                        // may be null only if Gson returned null for the array.
                        dispatchOnLogin(false, isUserLogin, createLoginIdentities(loginIdentities, networkName, serverKey));
                        TagsManager.getInstance(mCon).getUserTags();
                    } else {
                        // For a rejected user login, listeners get ERROR_UNKNOWN first and then
                        // ERROR_BAD_CREDENTIALS. The matching social network session is logged
                        // out, if SocialManager has one.
                        dispatchOnError(ERROR_UNKNOWN);
                        if (isUserLogin) {
                            SocialManager socialManager = SocialManager.getInstance();
                            SocialNetwork socialNetwork = socialManager.getSocialWithNetworkName(networkName);
                            if (socialNetwork != null){
                                socialNetwork.logout(mCon);
                            }
                            dispatchBadCredentials();
                        }
                    }
                } catch (RuntimeException e) {
                    // Malformed JSON or missing userName or serverKey fields end here: the flag is
                    // cleared and only a stack trace is printed.
                    mLoggedIn = false;
                    e.printStackTrace();
                }
            }

            // Optionally appends an anonymous identity, then keeps anonymous identities and those
            // whose network name and server key match this login. Example: a Google login with key
            // K and list [root Google/K, Facebook/K2, anonymous] adds nothing because the size is
            // not 1 and an anonymous entry exists, then removes Facebook/K2, giving [root,
            // anonymous]. getAnonymousIdentity may make a blocking request here when no silent
            // identity exists.
            @Nullable
            private ArrayList<LoginIdentity> createLoginIdentities(ArrayList<LoginIdentity> loginIdentities, String loginNetworkName, String serverKey) {
                if (loginIdentities == null) {
                    return null;
                }

                final boolean shouldAddAnonymousIdentity = shouldAddAnonymousIdentity(loginIdentities);
                if (shouldAddAnonymousIdentity) {
                    LoginIdentity loginIdentity = getAnonymousIdentity();
                    if (loginIdentity != null) {
                        loginIdentities.add(loginIdentity);
                    }
                }

                Iterator<LoginIdentity> loginIdentityIterator = loginIdentities.iterator();
                while (loginIdentityIterator.hasNext()) {
                    LoginIdentity loginIdentity = loginIdentityIterator.next();

                    if (loginIdentity.isAnonymous()) {
                        // Anonymous identities are always kept.
                        continue;
                    }
                    // loginNetworkName and serverKey are the receivers of equals, so they must be
                    // non-null; identity fields may be null.
                    if (!loginNetworkName.equals(loginIdentity.networkName) || !serverKey.equals(loginIdentity.serverKey)) {
                        loginIdentityIterator.remove();
                    }
                }
                return loginIdentities;
            }

            // A list of exactly one entry always gets an anonymous identity added. A longer list
            // gets one only when none of its entries reports isAnonymous(). Example: size 3 with
            // one anonymous entry returns false.
            private boolean shouldAddAnonymousIdentity(ArrayList<LoginIdentity> loginIdentities) {
                boolean shouldAddAnonymousIdentity = true;
                if (loginIdentities.size() != 1) {
                    for (LoginIdentity loginIdentity : loginIdentities) {
                        if (loginIdentity.isAnonymous()) {
                            shouldAddAnonymousIdentity = false;
                        }
                    }
                }
                return shouldAddAnonymousIdentity;
            }
        });
    }

    /**
     * Shared builder for social login bodies, so other callers send the same fields as login.
     */
    @NonNull
    public JsonObject getLoginJsonObject(String networkName, String accessToken, String accessSecret) {
        final JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("networkName", networkName);
        jsonObject.addProperty("accessToken", accessToken);
        jsonObject.addProperty("accessSecret", accessSecret);
        addTZAndLocale(jsonObject);
        return jsonObject;
    }

    /**
     * Synchronous: reuses the stored silent identity or makes a blocking device login with
     * client.post, so it must not run on the main thread. Returns null only when that request
     * throws IOException.
     */
    @Nullable
    private LoginIdentity getAnonymousIdentity() {
        LoginIdentity res = new LoginIdentity();

        if (isLoggedInSilently()) {
            res.userName = getSilentUserName();
            res.serverKey = getSilentServerKey();
            res.networkName = getSilentNetworkName();
        }
        else {
            HTTPSConnection client = new HTTPSConnection(mCon);
            // The device unique id serves as the secret, so the same device keeps mapping to the
            // same anonymous server account.
            String uniqueName = CommonUtilities.getAndroidUniqueID(mCon);
            JsonObject jsonObject = new JsonObject();
            jsonObject.addProperty("networkName", NETWORK_ANONYMOUS);
            jsonObject.addProperty("accessToken", "Anonymous");
            jsonObject.addProperty("accessSecret", uniqueName);

            try {
                Response response = client.post(URL_LOGIN, jsonObject.toString());
                String responseStr = response.body().string();
                final JsonObject jsonResponse = new JsonParser().parse(responseStr).getAsJsonObject();
                String userName = jsonResponse.get("userName").getAsString();
                String serverKey = jsonResponse.get("serverKey").getAsString();
                res.networkName = NETWORK_ANONYMOUS;
                res.serverKey = serverKey;
                res.userName = userName;
            } catch (IOException e) {
                e.printStackTrace();
                res = null;
            }
        }

        return res;
    }

    /**
     * When a silent identity exists, the listener gets it on the calling thread before this method
     * returns. Otherwise the result comes from the asynchronous device login callback.
     */
    @Nullable
    private void getAnonymousIdentityAsync(final TaskListener<LoginIdentity> taskListener) {
        final LoginIdentity res = new LoginIdentity();

        if (isLoggedInSilently()) {
            res.userName = getSilentUserName();
            res.serverKey = getSilentServerKey();
            res.networkName = getSilentNetworkName();
            taskListener.onSuccess(res);
            return;
        }

        String uniqueName = CommonUtilities.getAndroidUniqueID(mCon);
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("networkName", NETWORK_ANONYMOUS);
        jsonObject.addProperty("accessToken", "Anonymous");
        jsonObject.addProperty("accessSecret", uniqueName);

        client.postDataAsync(URL_LOGIN, jsonObject.toString(), new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {

            }

            @Override
            public void onResponse(Response response) throws IOException {
                try {
                    if (response.isSuccessful()) {
                        String responseStr = response.body().string();
                        final JsonObject jsonResponse = new JsonParser().parse(responseStr).getAsJsonObject();
                        String userName = jsonResponse.get("userName").getAsString();
                        String serverKey = jsonResponse.get("serverKey").getAsString();
                        res.networkName = NETWORK_ANONYMOUS;
                        res.serverKey = serverKey;
                        res.userName = userName;
                        taskListener.onSuccess(res);
                        return;
                    }
                    // A non-2xx response reports onError. Only IOException from reading the body
                    // is caught below.
                    taskListener.onError();
                } catch (IOException e) {
                    e.printStackTrace();
                    taskListener.onError();
                }
            }
        });
    }

    /**
     * Maps the three social network names to SocialManager objects; the anonymous name and unknown
     * names give null.
     */
    @Nullable
    public SocialNetwork getSocialNetwork(String networkName) {
        return NETWORK_FACEBOOK.equals(networkName) ? SocialManager.getInstance().getFacebookSocial() :
               NETWORK_TWITTER.equals(networkName) ? SocialManager.getInstance().getTwitterSocial() :
               NETWORK_GOOGLE.equals(networkName) ? SocialManager.getInstance().getGoogleSocial() : null;
    }

    /**
     * Empties the tags_* keys as well as the flag, so the static initializer also sees no silent
     * login on the next process start.
     */
    private void logoutSilentLogin() {
        isLoggedInSilently = false;
        SharedPreference.writeString("tags_nn", "");
        SharedPreference.writeString("tags_sk", "");
        SharedPreference.writeString("tags_un", "");
    }

    /**
     * Persists a full login. It writes the comments_* credentials and the per-network user name,
     * stores a first anonymous nickname, registers for notifications and sets analytics user
     * properties.
     */
    public void saveNetworkFieldsOnLogin(String userName,
                                         String serverKey,
                                         String networkName,
                                         String accessToken,
                                         String accessSecret,
                                         boolean isAutoLogin) {

        SharedPreference.writeString("comments_nn", networkName);
        SharedPreference.writeString("comments_at", accessToken);
        SharedPreference.writeString("comments_as", accessSecret);

        SharedPreference.writeString("comments_un", userName);
        SharedPreference.writeString("comments_sk", serverKey);
        saveUserNameByNetwork(networkName, userName);
        // For the anonymous network, accessToken carries the nickname (see getAccessToken). It is
        // saved as the nickname only when none exists, so later anonymous logins keep the user's
        // chosen name.
        if (networkName.equals(NETWORK_ANONYMOUS) && TextUtils.isEmpty(SharedPreference.readString("comments_an", ""))) {
            SharedPreference.writeString("comments_an", accessToken);
            changeDisplayName(accessToken);
        }
        // Notification registration runs after every credential save, including migration and
        // identity switches.
        new RegisterNotificationIdTaskV7(mCon).execute(new String[0]);

        // The analytics id is "network:userName", for example "Google:u123".
        AnalyticsManager.setUserProperty("Sign in info", networkName.concat(":").concat(userName));
        AnalyticsManager.setUserId(networkName.concat(":").concat(userName));
        AnalyticsManager.setUserProperty("Display name", getCurrentDisplayName());
        // Only the three social networks update the sign-in flags; an anonymous login leaves the
        // previous values untouched.
        if (networkName.equals(NETWORK_FACEBOOK)) {
            AnalyticsManager.setUserProperty("Signed in to FB ", true);
            AnalyticsManager.setUserProperty("Signed in to Google ", false);
            AnalyticsManager.setUserProperty("Signed in to Twitter ", false);
        } else if (networkName.equals(NETWORK_TWITTER)) {
            AnalyticsManager.setUserProperty("Signed in to FB ", false);
            AnalyticsManager.setUserProperty("Signed in to Google ", false);
            AnalyticsManager.setUserProperty("Signed in to Twitter ", true);
        } else if (networkName.equals(NETWORK_GOOGLE)) {
            AnalyticsManager.setUserProperty("Signed in to Google ", true);
            AnalyticsManager.setUserProperty("Signed in to FB ", false);
            AnalyticsManager.setUserProperty("Signed in to Twitter ", false);
        }
    }

    /**
     * Returns at once for an empty name, or when no identity is given and no full login is active.
     * Otherwise it posts the new name with the identity produced by getAnonymousIdentityAsync, and
     * the result reaches listeners through dispatchOnDisplayNamedChanged or dispatchOnError.
     */
    public void changeDisplayName(final String name, final LoginIdentity loginIdentity) {
        if (!(loginIdentity != null || isLoggedIn()) || TextUtils.isEmpty(name)) {
            return;
        }

        getAnonymousIdentityAsync(new TaskListener<LoginIdentity>() {

            @Override
            public void onSuccess(LoginIdentity result) {
                if (result == null) {
                    LOGW(TAG, "Can not change display name, loginIdentity is NULL");
                    dispatchOnError(ERROR_UNKNOWN);
                    return;
                }
                JsonObject jsonObject = result.toJsonObject();

                jsonObject.addProperty("displayName", name);

                HttpUrl httpUrl = HttpUrl.parse(URL_UPDATE_DISPLAY_NAME).newBuilder()
                        .addQueryParameter("auto_name", "false")
                        .build();

                client.postDataAsync(httpUrl.toString(), jsonObject.toString(), new Callback() {
                    @Override
                    public void onFailure(Request request, IOException e) {
                        dispatchOnError(ERROR_UNKNOWN);
                    }

                    @Override
                    public void onResponse(Response response) throws IOException {
                        try {
                            if (response.isSuccessful()) {
                                final String responseStr = response.body().string();
                                JsonObject jsonResponse = new JsonParser().parse(responseStr).getAsJsonObject();
                                // success true stores the name as the anonymous nickname. success
                                // false passes the server text together with the attempted name,
                                // so a duplicate name becomes ERROR_DUPLICATE_DISPLAY_NAME
                                // carrying that name.
                                if (jsonResponse.get("success").getAsBoolean()) {
                                    SharedPreference.writeString("comments_an", name);
                                    dispatchOnDisplayNamedChanged(name);
                                } else {
                                    String error = jsonResponse.get("error").getAsString();
                                    // The attempted name is passed along with the error
                                    dispatchOnError(error, name);
                                }
                                // This return skips the trailing ERROR_UNKNOWN. A non-2xx response
                                // falls through to it after checkBan, so a banned user receives
                                // ERROR_USER_BANNED and then ERROR_UNKNOWN.
                                return;
                            } else {
                                checkBan(response);
                            }
                        } catch (RuntimeException e) {
                            // JSON and body errors are only printed and then fall through to
                            // ERROR_UNKNOWN below.
                            e.printStackTrace();
                        }

                        dispatchOnError(ERROR_UNKNOWN);
                    }
                });
            }

            @Override
            public void onError() {
                LOGW(TAG, "Can not change display name");
            }
        });
    }

    public void changeDisplayName(final String name) {
        changeDisplayName(name, null);
    }

    public void post(String comment, RelatedItems item) {
        // Article comments are addressed by the item's cluster id and item id through
        // CommentPostData.createForArticle.
        post(CommentPostData.createForArticle(comment, item.clusters.clusterID, item.itemID));
    }

    public void post(String comment, SoapboxEntry entry) {
        post(CommentPostData.createForSoapbox(comment, entry));
    }

    /**
     * When assertLogin fails, it has already dispatched the login or terms error. The call is kept
     * in retryRunnable, so setLoginIdentity can run it after a successful identity choice.
     */
    public void post(final CommentPostData data) {
        if (!assertLogin()) {
            retryRunnable = new Runnable() {
                @Override
                public void run() {
                    LOGI(TAG, "Retrying post");
                    post(data);
                }
            };
            return;
        }
        // Uses the full-login credentials directly rather than getBaseJsonObject, which
        // assertLogin makes equivalent here.
        final JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("networkName", getNetworkName());
        jsonObject.addProperty("userName", getUserName());
        jsonObject.addProperty("serverKey", getServerKey());
        jsonObject.addProperty("body", data.comment);
        jsonObject.addProperty("forArticle", data.id);
        String URL = URL_POST_COMMENT;
        // The type query parameter is added only when CommentPostData gives a non-empty type
        // string.
        URL = getURLWithTypeParam(URL, data.getStringType());

        AnalyticsManager.log("User posted a new comment",
                EventParameter.from("reply", false),
                EventParameter.from("Is Soapbox", data.type != 0));

        client.postDataAsync(URL, jsonObject.toString(), new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                LOGI(TAG, "Error posting " + e.getMessage());
                dispatchOnError(ERROR_UNKNOWN);
            }

            @Override
            public void onResponse(Response response) throws IOException {
                if (response.isSuccessful()) {
                    String responseStr = response.body().string();
                    LOGI(TAG, "Posted successfully " + responseStr);
                    try {
                        final JsonObject jsonResponse = new JsonParser().parse(responseStr).getAsJsonObject();
                        // Only when success is true is the comment parsed and inserted locally.
                        // Otherwise the server error text is mapped by dispatchOnError(String).
                        if (jsonResponse.get("success").getAsBoolean()) {
                            JsonObject post = jsonResponse.getAsJsonObject("comment");
                            Gson gson = new Gson();
                            Comment newComment = gson.fromJson(post, Comment.class);
                            // The position returned by the model is passed to listeners so they
                            // can insert the row without reloading.
                            int position = updateComments(newComment, data);
                            dispatchOnPosted(newComment, position, data.id);
                        } else {
                            String error = jsonResponse.get("error").getAsString();
                            dispatchOnError(error);
                        }
                    } catch (Exception e) {
                        // Parse failures are only logged, and listeners get no callback for this
                        // post.
                        LOGI(TAG, "Error parsing comment " + e.getMessage());
                    }
                } else {
                    // For a non-2xx response only a ban is reported; any other HTTP error produces
                    // no listener callback.
                    checkBan(response);
                }
            }

            // Type 0 requires the cluster model to be cached already, since getClusterComments may
            // return null. A soapbox model is created on demand instead.
            private int updateComments(Comment newComment, CommentPostData data) {
                int position;
                if (data.type == 0) {
                    ClusterComments clusterComments = getClusterComments(data.clusterId);
                    position = clusterComments.addUserComment(newComment, data.id);
                    // Filtering again after the insert removes reported, blocked and deleted
                    // comments that the model may still hold.
                    clusterComments.filter(CommentsManager.this, 0);

                    // Keeps the cached latest-comment count for the cluster in step with the new
                    // comment.
                    incLatestComment(newComment);
                }
                else {
                    SoapboxComments soapboxComments = getSoapboxComments(data.id);
                    if (soapboxComments == null) {
                        soapboxComments = new SoapboxComments();
                        // A fresh empty model finds no existing entry in addSoapboxComments, so
                        // this same instance is stored and then receives the comment.
                        addSoapboxComments(soapboxComments, data.id, data.type);
                    }
                    position = soapboxComments.addUserComment(newComment);
                    soapboxComments.filter(CommentsManager.this, data.type);
                }
                return position;
            }
        });
    }

    /**
     * Adds type as a query parameter when typeStr is non-empty. Example: ".../post_comment.json"
     * with "x" becomes ".../post_comment.json?type=x". An empty type returns the URL unchanged.
     */
    public String getURLWithTypeParam(String URL, String typeStr) {
        if (!TextUtils.isEmpty(typeStr)) {
            URL = HttpUrl.parse(URL).newBuilder()
                    .addQueryParameter("type", typeStr).toString();
        }
        return URL;
    }

    /**
     * Same flow as post, but the URL carries the parent comment id. A network failure is only
     * logged, with no listener error.
     */
    public void reply(final CommentPostData data) {
        if (!assertLogin()) {

            retryRunnable = new Runnable() {
                @Override
                public void run() {
                    LOGI(TAG, "Retrying reply");
                    reply(data);
                }
            };
            return;
        }
        final JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("networkName", getNetworkName());
        jsonObject.addProperty("userName", getUserName());
        jsonObject.addProperty("serverKey", getServerKey());
        jsonObject.addProperty("body", data.comment);
        jsonObject.addProperty("forArticle", data.id);
        // %1$d needs an integral id, which getId() supplies.
        String URL = String.format(URL_POST_REPLY, data.parent.getId());
        URL = getURLWithTypeParam(URL, data.getStringType());

        AnalyticsManager.log("User posted a new comment",
                EventParameter.from("Is Soapbox", data.type != 0),
                EventParameter.from("reply", true));

        client.postDataAsync(URL, jsonObject.toString(), new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                LOGI(TAG, "Error posting " + e.getMessage());
            }

            @Override
            public void onResponse(Response response) throws IOException {
                if (response.isSuccessful()) {
                    String responseStr = response.body().string();
                    LOGI(TAG, "Posted succesfully " + responseStr);
                    try {
                        final JsonObject jsonResponse = new JsonParser().parse(responseStr).getAsJsonObject();
                        if (jsonResponse.get("success").getAsBoolean()) {
                            JsonObject post = jsonResponse.getAsJsonObject("comment");
                            Gson gson = new Gson();
                            Comment newComment = gson.fromJson(post, Comment.class);
                            int position = updateComments(newComment, data);

                            dispatchOnReply(newComment, position, data.id);
                        } else {
                            String error = jsonResponse.get("error").getAsString();
                            dispatchOnError(error);
                        }
                    } catch (Exception e) {
                        LOGI(TAG, "Error parsing comment " + e.getMessage());
                    }
                } else {
                    checkBan(response);
                }
            }

            // Unlike post, the soapbox model must already be cached; no model is created here.
            private int updateComments(Comment newComment, CommentPostData data) {
                int position;
                if (data.type == 0) {
                    ClusterComments clusterComments = getClusterComments(data.clusterId);
                    position = clusterComments.addUserReply(newComment, data.parent, data.id);
                    clusterComments.filter(CommentsManager.this, 0);

                    incLatestComment(newComment);
                }
                else {
                    SoapboxComments soapboxComments = getSoapboxComments(data.id);
                    position = soapboxComments.addUserReply(newComment, data.parent);
                    soapboxComments.filter(CommentsManager.this, data.type);
                }
                return position;
            }
        });
    }

    /**
     * Returns false, without changes, unless the user is logged in with accepted terms and owns
     * the comment under the current network's user name. The local removal happens before the
     * request and stays in place whatever the server answers.
     */
    public boolean delete(final Comment comment, final CommentPostData data) {
        boolean res =  false;
        if (assertLogin() && isCommentOwner(comment)) {
            if (data.type == 0) {
                ClusterComments clusterComments = getClusterComments(data.clusterId);
                clusterComments.remove(comment);
                // The latest-comment count becomes the model's filtered size after the removal.
                updateLatestComment(comment.getClusterId(), clusterComments.getFilteredSize());
                LatestComment latestComment = mLatestComments.get(data.clusterId);
                // If the cached summary shows this very comment as the cluster's last comment, the
                // whole summary is dropped so the deleted text is not shown.
                if (latestComment != null
                        && latestComment.getLastComment() != null
                        && latestComment.getLastComment().getId() == comment.getId())
                {
                    mLatestComments.remove(comment.getClusterId());
                }
            } else {
                SoapboxComments soapboxComments = getSoapboxComments(data.id);
                soapboxComments.remove(comment);
            }

            JsonObject jsonObject = getBaseJsonObject();
            String URL = String.format(URL_DELETE, comment.getId());
            URL = getURLWithTypeParam(URL, data.getStringType());

            client.postDataAsync(URL, jsonObject.toString(), new Callback() {
                @Override
                public void onFailure(Request request, IOException e) {
                    LOGI(TAG, "Error deleting " + e.getMessage());
                }

                @Override
                public void onResponse(Response response) throws IOException {
                    if (response.isSuccessful()) {
                        LOGI(TAG, "Deleted successfully " + response.body().string());
                        AnalyticsManager.log("User deleted own comment",
                                EventParameter.from("Is Soapbox", data.type != 0));
                        // Only after the server confirms is the comment recorded, with its
                        // replies, as removed, so models loaded later drop them too.
                        List<Comment> flattenList = comment.flatten();
                        mRemovedComments.addAll(flattenList);
                    }
                }
            });
            res = true;
        }
        return res;
    }

    /**
     * Blocking GET, so it must run off the main thread. Ids are joined with "/": [12, 34, 56]
     * gives "12/34/56" in the URL. Every exception, including parse errors and missing fields, is
     * swallowed, and the caches keep whatever was stored before the failure.
     */
    public void fetchLatestComments(long[] ids) {
        TagsManager tagsMgr = TagsManager.getInstance(mCon);
        List<Tag> tags = new ArrayList<>();
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < ids.length; i++) {
            builder.append(ids[i]);
            if (i < ids.length - 1) {
                builder.append("/");
            }
        }

        String URL = String.format(URL_GET_LATEST_COMMENT, builder.toString());
        try {
            String data = client.getDataFromServer(URL);
            if (!TextUtils.isEmpty(data))
            {
                if (!TextUtils.isEmpty(data)) {
                    JsonElement element = new JsonParser().parse(data);
                    JsonArray jsonArray = element.getAsJsonObject().getAsJsonArray("clusters");
                    Type listType = new TypeToken<List<LatestComment>>() {
                    }.getType();
                    List<LatestComment> latestComments = new Gson().fromJson(jsonArray, listType);

                    for (LatestComment comment : latestComments) {
                        // A later entry for the same cluster id replaces an earlier one.
                        mLatestComments.put(comment.getClusterID(), comment);
                    }

                    // The items array is read only when tags may be shown. Each item's tags are
                    // stored under its cluster and item ids.
                    if (TagsManager.canShowTags()) {
                        JsonArray itemsJsonArray = element.getAsJsonObject().getAsJsonArray("items");
                        for (JsonElement jsonElement : itemsJsonArray) {
                            JsonArray tagsJsonArray = jsonElement.getAsJsonObject().get("tags").getAsJsonArray();
                            Type listType2 = new TypeToken<List<Tag>>() {
                            }.getType();
                            tags = new Gson().fromJson(tagsJsonArray, listType2);

                            long itemID = jsonElement.getAsJsonObject().get("itemID").getAsLong();
                            long clusterID = jsonElement.getAsJsonObject().get("clusterID").getAsLong();

                            tagsMgr.setTags(clusterID, itemID, tags);
                        }


                    }
                }
            }
        } catch (Exception ignored) {

        }
    }

    /**
     * Checks run in this order: login and terms (storing a retry on failure), then authorship
     * under any saved network identity, then an existing vote in the same direction. Counts change
     * locally first, metadata is saved locally, and the server's counts replace the local ones
     * when the response reports success.
     */
    public void vote(final Comment comment, final int type, final boolean upvote, final long itemId) {

        if (!assertLogin()) {
            retryRunnable = new Runnable() {
                @Override
                public void run() {
                    LOGI(TAG, "Retrying vote");
                    vote(comment, type, upvote, itemId);
                }
            };
            return;
        }
        // We are owner of the comment. we can't vote.
        if (isCommentOwnerOfAnyNetwork(comment)) {
            return;
        }

        // Metadata is keyed by comment type as well as id, so the same id can carry separate state
        // for clusters and soapboxes.
        final CommentMetadata metadata = getMetadata(type, comment.getId());
        if (metadata != null) {
            if (metadata.isUpVoted() && upvote ||
                    (metadata.isDownVoted() && !upvote)) {
                // Already voted.
                return;
            }
        }

        // Votes in the same direction already returned above. So a stored upvote here means the
        // new vote is a downvote, and the reverse.
        int status = upvote ? CommentMetadata.STATUS_UPVOTED : CommentMetadata.STATUS_DOWNVOTED;
        CommentMetadata newMetadata;
        if (metadata == null) {
            newMetadata = new CommentMetadata(comment.getId(), type, status);
        } else {
            // Unwind previous votes.
            if (metadata.isUpVoted()) {
                // The earlier vote is removed from the count, and dowvote() records the new
                // direction on the existing metadata.
                comment.decUpvote();
                metadata.dowvote();
            }
            else if (metadata.isDownVoted()) {
                comment.decDownvote();
                metadata.upvote();
            }
            newMetadata = metadata;
        }

        AnalyticsManager.log("User voted a comment",
                EventParameter.from("upVote", upvote),
                EventParameter.from("Is Soapbox", type != 0));

        // Requires an inner array for this type; the in-memory cache is updated before the request
        // is sent.
        metadatas.get(type).put(comment.getId(), newMetadata);

        final JsonObject jsonObject = getBaseJsonObject();
        final RequestBody jsonBody = RequestBody.create(HTTPSConnection.JSON, jsonObject.toString());
        String URL;
        if (upvote) {
            URL = URL_UPVOTE;
        }
        else {
            URL = URL_DOWNVOTE;
        }
        URL = String.format(URL, comment.getId());
        // Uses the static type-to-string mapping, since votes receive a raw type instead of
        // CommentPostData.
        URL = getURLWithTypeParam(URL, CommentPostData.getStringType(type));
        // Counted locally before the request, so that the server's counts, which may come back
        // at once, replace them and are not counted again.
        if (upvote) comment.incUpvote();
        else comment.incDownvote();

        client.postDataAsync(URL, jsonObject.toString(), new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                LOGI(TAG, "Error Upvote " + e.getMessage());
            }

            @Override
            public void onResponse(Response response) throws IOException {
                if (response.isSuccessful()) {
                    String responseStr = response.body().string();
                    // Server counts replace the local ones only when success is true.
                    // dispatchOnVote below runs for any 2xx response.
                    updateVoteResponse(responseStr, comment);
                    dispatchOnVote(comment, upvote, itemId);
                } else {
                    checkBan(response);
                }
            }
        });
        // The vote is persisted right after the request is queued and does not wait for the
        // server's answer.
        CommentDBAdapter.getInstance(mCon).updateOrInsert(newMetadata);
    }

    /**
     * Needs both the GCM registration id and the notification device hash. Only the hash is
     * cleared, and only on a 2xx response.
     */
    public void unregisterForReplyNotification() {

        String gcmRegistrationId = SharedPreference.readString("gcm_reg_id", "");
        String notiDeviceHash = SharedPreference.readString("noti_dev_hash", "");

        if (TextUtils.isEmpty(notiDeviceHash) || TextUtils.isEmpty(gcmRegistrationId)) {
            LOGE(TAG,"Could not register for reply notification");
            return;
        }

        JsonObject payload = new JsonObject();
        payload.addProperty("deviceHash", notiDeviceHash);
        payload.addProperty("deviceToken", gcmRegistrationId);
        client.postDataAsync(URL_DELETE_DEVICE_TOKEN, payload.toString(), new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                LOGI(TAG, "Error un-registering for reply " + e.getMessage());
            }

            @Override
            public void onResponse(Response response) throws IOException {
                // The body is closed without being read, because only the status code matters.
                response.body().close();
                if (response.isSuccessful()) {
                    SharedPreference.writeString("noti_dev_hash", "");
                }
            }
        });
    }

    /**
     * An existing summary is incremented and takes this comment as last comment only when it had
     * none. Without a summary, one is created with count 1 and this comment.
     */
    private void incLatestComment(Comment newComment) {
        LatestComment latestComment = mLatestComments.get(newComment.getClusterId());
        if (latestComment != null) {
            latestComment.inc();
            if (latestComment.getLastComment() == null) {
                latestComment.setLastComment(newComment);
            }
            LOGI(TAG, "Increased latest comment " + newComment.getClusterId());
        }
        else {
            latestComment = new LatestComment();
            latestComment.setLastComment(newComment);
            latestComment.setMaxCommentsInCluster(1);
            latestComment.setRequestedItemID(newComment.getArticleId());
            latestComment.setClusterID(newComment.getClusterId());
            mLatestComments.put(newComment.getClusterId(), latestComment);
            LOGW(TAG, "Could not increase latest comment  " + newComment.getClusterId());
        }
    }

    /**
     * Sets the count to an absolute value, for example the model's filtered size. It does nothing
     * when the cluster has no summary.
     */
    private void updateLatestComment(long clusterId, int count) {
        LatestComment latestComment = mLatestComments.get(clusterId);
        if (latestComment != null) {
            latestComment.setMaxCommentsInCluster(count);
        }
    }

    /**
     * Subtracts count from an existing summary; a missing summary is only logged.
     */
    private void decLatestComment(long clusterId, int count) {
        LatestComment latestComment = mLatestComments.get(clusterId);
        if (latestComment != null) {
            latestComment.dec(count);
            LOGI(TAG, "Decreased latest comment " + clusterId);
        }
        else {
            LOGW(TAG, "Could not decrease latest comment  " + clusterId);
        }
    }

    /**
     * Both errors can be dispatched on one call. Example: logged in but terms not accepted
     * dispatches only ERROR_TOS_NOT_ACCEPTED and returns false.
     */
    public boolean assertLogin() {
        if (!isLoggedIn()) {
            dispatchOnError(ERROR_NOT_LOGGED_IN);
        }
        if (!isTOSAccepted()) {
            dispatchOnError(ERROR_TOS_NOT_ACCEPTED);
        }
        return isLoggedIn() && isTOSAccepted();
    }

    /**
     * All three fields are read before success is checked, so a response missing either count
     * leaves the local counts untouched even if success is true.
     */
    private void updateVoteResponse(String responseStr, Comment comment) {
        try {

            JsonElement jelement = new JsonParser().parse(responseStr);
            boolean success = jelement.getAsJsonObject().getAsJsonPrimitive("success").getAsBoolean();
            int upVotes = jelement.getAsJsonObject().getAsJsonPrimitive("upVotes").getAsInt();
            int downVotes = jelement.getAsJsonObject().getAsJsonPrimitive("downVotes").getAsInt();

            if (success) {
                comment.setUpVotes(upVotes);
                comment.setDownVotes(downVotes);
            }
        } catch (Exception e) {
            LOGE(TAG, "Error parsing server vote response");
        }
    }

    public static String getNetworkName() {
        return SharedPreference.readString("comments_nn", "");
    }

    /**
     * Written by logout and compared by canLoginToNetwork.
     */
    public static String getLastNetworkName() {
        return SharedPreference.readString("last_network", "");
    }

    /**
     * Returns 0 when no logout has been recorded.
     */
    public static long getLastLogoutTime() {
        return SharedPreference.readLong("last_logout", 0L);
    }

    public static String getAccessToken() {
        return SharedPreference.readString("comments_at", "");
    }

    public static String getAccessSecret() {
        return SharedPreference.readString("comments_as", "");
    }

    public static String getUserName() {
        return SharedPreference.readString("comments_un", "");
    }
    /**
     * These per-network user names are written by saveUserNameByNetwork and are not cleared by
     * logout. isCurrentUser relies on them to recognise the user's own comments from earlier
     * networks.
     */
    public static String getUserNameFacebook() { return SharedPreference.readString("comments_un_fb", "");}
    public static String getUserNameTwitter() { return SharedPreference.readString("comments_un_tw", "");}
    public static String getUserNameGoogle() { return SharedPreference.readString("comments_un_go", ""); }
    public static String getUserNameAnonymous() { return SharedPreference.readString("comments_un_anon", ""); }

    public static String getServerKey() {
        return SharedPreference.readString("comments_sk", "");
    }

    /**
     * The anonymous nickname, written on the first anonymous login and after a successful display
     * name change.
     */
    public static String getAnonymousNickname() {
        return SharedPreference.readString("comments_an", "");
    }

    /**
     * Silent-login credentials, written by loginSilently and emptied by logoutSilentLogin.
     */
    public static String getSilentNetworkName() {
        return SharedPreference.readString("tags_nn", "");
    }

    public static String getSilentServerKey() {
        return SharedPreference.readString("tags_sk", "");
    }

    public static String getSilentUserName() {
        return SharedPreference.readString("tags_un", "");
    }

    /**
     * Social networks give the SocialManager account user name and the anonymous network gives the
     * stored nickname. No network, or an unknown one, gives "".
     */
    public static String getCurrentDisplayName() {
        String currentNetwork = getNetworkName();

        if (currentNetwork.equals(NETWORK_FACEBOOK)) {
            return SocialManager.getInstance().getFacebookSocial().getUsername();
        }
        else if (currentNetwork.equals(NETWORK_TWITTER)) {
            return SocialManager.getInstance().getTwitterSocial().getUsername();
        }
        else if (currentNetwork.equals(NETWORK_GOOGLE)) {
            return SocialManager.getInstance().getGoogleSocial().getUsername();
        }
        else if (currentNetwork.equals(NETWORK_ANONYMOUS)) {
            return getAnonymousNickname();
        }

        return "";
    }

    /**
     * Identity fields for write requests. With no full login it falls back to the silent identity,
     * whose fields are "" when no silent login exists either.
     */
    public static JsonObject getBaseJsonObject() {
        if (mLoggedIn) {
            JsonObject jsonObject = new JsonObject();
            jsonObject.addProperty("networkName", getNetworkName());
            jsonObject.addProperty("userName", getUserName());
            jsonObject.addProperty("serverKey", getServerKey());
            return jsonObject;
        }
        else {
            return getSilentBaseObject();
        }
    }

    public static JsonObject getSilentBaseObject() {
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("networkName", getSilentNetworkName());
        jsonObject.addProperty("userName", getSilentUserName());
        jsonObject.addProperty("serverKey", getSilentServerKey());
        return jsonObject;
    }

    /**
     * Adds the default timezone id, such as "Europe/Paris", and the language code, such as "en".
     */
    public static void addTZAndLocale(JsonObject jsonObject) {
        TimeZone tz = TimeZone.getDefault();
        jsonObject.addProperty("timezone", tz.getID());
        Locale locale = Locale.getDefault();
        jsonObject.addProperty("locale", locale.getLanguage());
    }

    /**
     * Compares only the current network's user name, so delete is allowed only for comments
     * written under the active identity.
     */
    public static boolean isCommentOwner(Comment comment) {
        return getUserName().equals(comment.getAuthorNetworkID());
    }

    /**
     * Matches any saved per-network user name, so vote refuses comments the user wrote under a
     * previous network too.
     */
    public static boolean isCommentOwnerOfAnyNetwork(Comment comment) {
        return isCurrentUser(comment.getAuthorNetworkID());
    }

    /**
     * An empty or null author never matches, even when some saved user names are empty.
     */
    public static boolean isCurrentUser(String authorUserName) {
        return !TextUtils.isEmpty(authorUserName) && (
                authorUserName.equals(getUserNameFacebook()) ||
                        authorUserName.equals(getUserNameTwitter()) ||
                        authorUserName.equals(getUserNameGoogle()) ||
                        authorUserName.equals(getUserNameAnonymous()));
    }

    /**
     * Requires a non-zero item id and 1 to 1023 characters; comment must not be null.
     */
    public boolean isValidComment(String comment, long currentItemId) {
        return currentItemId != 0 &&
                !comment.isEmpty() && comment.length() < 1024;
    }

    public LatestComment getLatestComment(long clusterId) {
        return mLatestComments.get(clusterId);
    }

    public static boolean isTOSAccepted() {
        return SharedPreference.readBoolean("comments_tos", false);
    }

    public static boolean isLoggedIn() {
        return mLoggedIn;
    }

    /**
     * True only for a full login whose network is the anonymous device network.
     */
    public static boolean isLoggedInAnonymously() {
        final String networkName = getNetworkName();
        return mLoggedIn && networkName.equals(CommentsManager.NETWORK_ANONYMOUS);
    }

    /**
     * Returns false when login or terms fail, keeping a retry, and true once the request is
     * queued. The local effects happen only after a 2xx response.
     */
    public boolean report(Comment comment, int type, final CommentPostData data) {
        if (!assertLogin()) {
            retryRunnable = new Runnable() {
                @Override
                public void run() {
                    LOGI(TAG, "Retrying report");
                    report(comment, type, data);
                }
            };
            return false;
        }
        final JsonObject jsonObject = getBaseJsonObject();
        String URL = URL_REPORT;
        // The comment id is formatted into the template first, then the type parameter is
        // appended.
        URL= getURLWithTypeParam(String.format(URL, comment.getId()), CommentPostData.getStringType(type));

        AnalyticsManager.log("User reported abuse a comment",
                EventParameter.from("Is Soapbox", type != 0));

        client.postDataAsync(URL, jsonObject.toString(), new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                LOGI(TAG, "Error reporting comment " + e.getMessage());
            }

            @Override
            public void onResponse(Response response) throws IOException {
                if (response.isSuccessful()) {
                    LOGI(TAG, String.format("Reported comment %d", comment.getId()));

                    String responseStr = response.body().string();
                    JsonElement jsonElement = new JsonParser().parse(responseStr);
                    boolean success = jsonElement.getAsJsonObject().getAsJsonPrimitive("success").getAsBoolean();
                    // A success false is only logged; the local removal and metadata marking below
                    // still run for any 2xx response.
                    if (!success) {
                        String error = jsonElement.getAsJsonObject().getAsJsonPrimitive("error").getAsString();
                        LOGE(TAG, error);
                    }

                    // After reporting a comment we want to filter it out from the comments model.
                    BaseCommentsModel baseCommentsModel = getBaseCommentModel(type, type == 0 ? data.clusterId : data.id);
                    // The model is looked up by cluster id for type 0 and by the soapbox entry id
                    // for other types. It may be absent if it was never loaded.
                    if (baseCommentsModel != null) {
                        int removed = baseCommentsModel.remove(comment);
                        if (removed > 0) {
                            // didFilter only ever turns true here, and it lets
                            // hasAnyFilteredComments tell the UI that comments were hidden.
                            baseCommentsModel.didFilter = baseCommentsModel.didFilter || removed > 0;
                        }
                        if (type == 0) {
                            // Only clusters keep latest-comment summaries, so only type 0 updates
                            // the count.
                            updateLatestComment(data.clusterId, baseCommentsModel.getFilteredSize());
                        }
                    }

                    // The comment and all its replies are marked reported in memory and in the
                    // database, so filterComments hides them in models loaded later.
                    List<CommentMetadata> newMetadatas = generateMetadatas(comment, type, CommentMetadata.STATUS_REPORTED);
                    CommentDBAdapter.getInstance(mCon).updateOrInsertAll(newMetadatas);
                    dispatchOnReport(comment, data.id);
                }
            }
        });
        return true;
    }

    /**
     * Existing metadata is returned with the given status. Only comments without metadata get a
     * new entry with the given status, which is also cached in memory.
     */
    private List<CommentMetadata> generateMetadatas(Comment comment, int type, int status) {
        // Entries follow flatten order. An inner metadata array for type must exist, because new
        // entries are put into it.
        List<Comment> flattened = comment.flatten();
        List<CommentMetadata> ans = new ArrayList<>();
        for (Comment cmt : flattened) {
            CommentMetadata metadata = getMetadata(type, cmt.getId());
            if (metadata == null) {
                metadata = new CommentMetadata(cmt.getId(), type, status);
                metadatas.get(type).put(cmt.getId(), metadata);
            } else {
                metadata.setStatus(status);
            }
            ans.add(metadata);
        }
        return ans;
    }

    /**
     * The value is turned into text with String.valueOf, so a missing header becomes "null". That
     * fails the digits check and nothing is dispatched.
     */
    private void checkBan(Response response) {
        String bannedUntil = response.headers().get("X-Riversip-Banned-Until");
        bannedUntil = String.valueOf(bannedUntil);
        if (!TextUtils.isEmpty(bannedUntil) && TextUtils.isDigitsOnly(bannedUntil)) {
            long bannedMills = Long.valueOf(bannedUntil);
            // The header value is passed on as a Long in milliseconds to listeners handling
            // ERROR_USER_BANNED.
            dispatchOnError(ERROR_USER_BANNED, bannedMills);
        }
    }

    /**
     * Deleted comments are removed first, using Comment equality. When a model for the entry is
     * cached, its instance is refilled in place, so code holding that instance sees the new
     * comments; otherwise the new model is stored.
     */
    public void addSoapboxComments(SoapboxComments comments, long soapboxEntryId, int type) {
        // In case we loaded the comments after deleting some comments
        boolean hasRemovedCache = comments.getAllComments().removeAll(mRemovedComments);
        if (hasRemovedCache) {
            LOGI(TAG, " Modified after deletion !");
        }
        SoapboxComments existingComments = soapboxCommentsMap.get(soapboxEntryId);
        if (existingComments != null) {
            addCachedComments(comments, existingComments, type);
        }
        else {
            soapboxCommentsMap.put(soapboxEntryId, comments);
        }
    }

    /**
     * Same merge rule as addSoapboxComments, keyed by the model's own cluster id and always
     * filtered as type 0.
     */
    public void addClusterComments(ClusterComments comments) {

        // In case we loaded the comments after deleting some comments
        boolean hasRemovedCache = comments.getAllComments().removeAll(mRemovedComments);
        if (hasRemovedCache) {
            LOGI(TAG, " Modified after deletion !");
        }

        ClusterComments existingComments = clusterCommentsMap.get(comments.getClusterID());
        if (existingComments != null) {
            addCachedComments(comments, existingComments, 0);
        }
        else {
            clusterCommentsMap.put(comments.getClusterID(), comments);
        }
    }

    /**
     * The existing list is cleared, the existing model's user comments are handed to the new
     * model, and the new model's full list is copied into the existing instance. filter then
     * removes reported, blocked and deleted comments for the given type.
     */
    private void addCachedComments(BaseCommentsModel newComments, BaseCommentsModel existingComments, int type) {
        // Clean out all existing comments (but keep the user's comments),
        // then add the new ones and call filter to filter out reported, blocked
        // and deleted comments.
        existingComments.getAllComments().clear();
        List<Comment> allUserComments = existingComments.getUserComments();

        newComments.addCachedUserComments(allUserComments);
        existingComments.getAllComments().addAll(newComments.getAllComments());
        existingComments.filter(this, type);
    }

    /**
     * Returns null for clusters that were never loaded; several callers here do not check for
     * null.
     */
    public ClusterComments getClusterComments(long clusterID) {
        return clusterCommentsMap.get(clusterID);
    }

    public SoapboxComments getSoapboxComments(long soapboxEntryId) {
        return soapboxCommentsMap.get(soapboxEntryId);
    }

    /**
     * Returns null when the cluster is not cached; otherwise ClusterComments resolves the item.
     */
    public synchronized ClusterComments.ItemComments getItemComments(long clusterID, long itemID) {
        ClusterComments clusterComments = clusterCommentsMap.get(clusterID);
        return clusterComments != null ? clusterComments.getItemComments(itemID) : null;
    }

    /**
     * Returns null when the comment has no metadata, and throws NullPointerException when the type
     * has no inner array.
     */
    @Nullable
    public CommentMetadata getMetadata(int type, long commentId) {
        return metadatas.get(type).get(commentId);
    }

    /**
     * Chooses the social object by the comment's author network; anonymous comments give null.
     */
    public SocialNetwork getSocialNetwork(Comment comment) {
        return comment.isFacebook() ? SocialManager.getInstance().getFacebookSocial() :
                comment.isTwitter() ? SocialManager.getInstance().getTwitterSocial() :
                comment.isGoogle() ? SocialManager.getInstance().getGoogleSocial() : null;
    }

    /**
     * The add is posted to the main thread, so a dispatch posted before it never reaches this
     * listener. Null listeners are ignored.
     */
    public void addListener(final CommentsListener listener) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    synchronized (mListeners) {
                        mListeners.add(listener);
                    }
                }
            }
        });
    }

    /**
     * The removal is also posted, so dispatches posted earlier may still reach the listener.
     */
    public void removeListener(final CommentsListener listener) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    synchronized (mListeners) {
                        mListeners.remove(listener);
                    }
                }
            }
        });
    }

    /**
     * The system line separator is removed before the case-insensitive comparison; for example
     * "Duplicate display name" plus a trailing separator still maps to
     * ERROR_DUPLICATE_DISPLAY_NAME. Unknown text becomes ERROR_UNKNOWN, and a null or empty error
     * dispatches nothing. Only the duplicate-name case forwards args.
     */
    private void dispatchOnError(String error, final Object... args) {
        if (!TextUtils.isEmpty(error)) {
            String errorTrimmed = error.replace(System.getProperty("line.separator"), "");
            if (errorTrimmed.equalsIgnoreCase(SERVER_ERROR_BAD_LANGUAGE)) {
                dispatchOnError(ERROR_BAD_WORDS);
            }
            else if(errorTrimmed.equalsIgnoreCase(SERVER_ERROR_DUPLICATE_DISPLAY_NAME)) {
                dispatchOnError(ERROR_DUPLICATE_DISPLAY_NAME, args);
            }
            else {
                dispatchOnError(ERROR_UNKNOWN);
            }
        }
    }

    /**
     * The code is logged on the calling thread, while listeners are called later on the main
     * thread with the same args array.
     */
    private void dispatchOnError(final int error, final  Object... args) {
        LOGI(TAG, String.format("Dispatching on error %d", error));
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (mListeners) {
                    for (int i = 0; i < mListeners.size(); i++) {
                        if (mListeners.get(i) != null) {
                            mListeners.get(i).onError(error, args);
                        }
                    }
                }
            }
        });
    }

    private void dispatchOnPosted(final Comment comment, final int position, final long itemId) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (mListeners) {
                    for (int i = 0; i < mListeners.size(); i++) {
                        if (mListeners.get(i) != null) {
                            mListeners.get(i).onPosted(comment, position, itemId);
                        }
                    }
                }
            }
        });
    }

    private void dispatchOnReply(final Comment comment, final int position, final long itemId) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (mListeners) {
                    for (int i = 0; i < mListeners.size(); i++) {
                        if (mListeners.get(i) != null) {
                            mListeners.get(i).onReplied(comment, position, itemId);
                        }
                    }
                }
            }
        });
    }

    private void dispatchOnLogout() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (mListeners) {
                    for (int i = 0; i < mListeners.size(); i++) {
                        if (mListeners.get(i) != null) {
                            mListeners.get(i).onLogout();
                        }
                    }
                }
            }
        });
    }

    /**
     * loginIdentities is null for silent logins and may be null for full logins when no identity
     * list could be built.
     */
    private void dispatchOnLogin(final boolean isSilentLogin, final boolean isUserLogin, @Nullable final ArrayList<LoginIdentity> loginIdentities) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (mListeners) {
                    for (int i = 0; i < mListeners.size(); i++) {
                        if (mListeners.get(i) != null) {
                            mListeners.get(i).onLogin(isSilentLogin, isUserLogin, loginIdentities);
                        }
                    }
                }
            }
        });
    }

    private void dispatchOnDisplayNamedChanged(final String name) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (mListeners) {
                    for (int i = 0; i < mListeners.size(); i++) {
                        if (mListeners.get(i) != null) {
                            mListeners.get(i).onDisplayNameChanged(name);
                        }
                    }
                }
            }
        });
    }

    private void dispatchOnMigrate(final SocialNetwork migratedNetwork) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (mListeners) {
                    for (int i = 0; i < mListeners.size(); i++) {
                        if (mListeners.get(i) != null) {
                            mListeners.get(i).onMigrate(migratedNetwork);
                        }
                    }
                }
            }
        });
    }

    private void dispatchOnVote(final Comment comment, final boolean upVote, final long itemId) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (mListeners) {
                    for (int i = 0; i < mListeners.size(); i++) {
                        if (mListeners.get(i) != null) {
                            mListeners.get(i).onVoted(comment, upVote, itemId);
                        }
                    }
                }
            }
        });
    }

    private void dispatchOnReport(final Comment comment, final long itemId) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (mListeners) {
                    for (int i = 0; i < mListeners.size(); i++) {
                        if (mListeners.get(i) != null) {
                            mListeners.get(i).onReported(comment, itemId);
                        }
                    }
                }
            }
        });
    }

    private void dispatchOnIdentityLinked(final String fromNetwork, final String toNetwork) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (mListeners) {
                    for (int i = 0; i < mListeners.size(); i++) {
                        if (mListeners.get(i) != null) {
                            mListeners.get(i).onIdentityLinked(fromNetwork, toNetwork);
                        }
                    }
                }
            }
        });
    }

    private void dispatchOnUserBlocked(final String authorNetworkId) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (mListeners) {
                    for (int i = 0; i < mListeners.size(); i++) {
                        if (mListeners.get(i) != null) {
                            mListeners.get(i).onUserBlocked(authorNetworkId);
                        }
                    }
                }
            }
        });
    }

    private void dispatchOnIdentityChosen(final LoginIdentity loginIdentity, final boolean usingSmartLock) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (mListeners) {
                    for (int i = 0; i < mListeners.size(); i++) {
                        if (mListeners.get(i) != null) {
                            mListeners.get(i).onLoginIdentityChosen(loginIdentity, usingSmartLock);
                        }
                    }
                }
            }
        });
    }

    /**
     * Unknown network names write nothing, so no previous per-network name is overwritten.
     */
    private void saveUserNameByNetwork(String network, String userName) {
        if (network.equals(NETWORK_FACEBOOK)) {
            SharedPreference.writeString("comments_un_fb", userName);
        }
        if (network.equals(NETWORK_TWITTER)) {
            SharedPreference.writeString("comments_un_tw", userName);
        }
        if (network.equals(NETWORK_GOOGLE)) {
            SharedPreference.writeString("comments_un_go", userName);
        }
        if (network.equals(NETWORK_ANONYMOUS)) {
            SharedPreference.writeString("comments_un_anon", userName);
        }
    }

    /**
     * No-op adapter for CommentsListener, so subclasses override only the callbacks they need.
     */
    public static class BaseCommentListener implements CommentsListener {

        @Override
        public void onLogin(boolean isSilentLogin, boolean isUserLogin, ArrayList<LoginIdentity> loginIdentities) {
        }

        @Override
        public void onLogout() {
        }

        @Override
        public void onReplied(Comment comment, int itemPosition, long itemId) {
        }

        @Override
        public void onPosted(Comment comment, int itemPosition, long itemId) {
        }

        @Override
        public void onDisplayNameChanged(String name) {
        }

        @Override
        public void onError(int errorCode, Object... args) {
        }

        @Override
        public void onMigrate(SocialNetwork migratedNetwork) {
        }

        @Override
        public void onVoted(Comment comment, boolean upVote, long itemId) {
        }

        @Override
        public void onReported(Comment comment, long itemId) {

        }

        @Override
        public void onIdentityLinked(String fromNetwork, String toNetwork) {

        }

        @Override
        public void onUserBlocked(String authorNetworkID) {

        }

        @Override
        public void onLoginIdentityChosen(@NonNull LoginIdentity loginIdentity, boolean usingSmartLock) {

        }
    }

    /**
     * Every method is called on the main thread through mHandler, in the order the events were
     * dispatched.
     */
    public interface CommentsListener {
        void onLogin(boolean isSilentLogin, boolean isUserLogin, @Nullable ArrayList<LoginIdentity> loginIdentities);
        void onLogout();
        void onReplied(Comment comment, int position, long itemId);
        void onError(int errorCode, Object... args);
        void onPosted(Comment comment, int position, long itemId);
        void onMigrate(SocialNetwork migratedNetwork);
        void onDisplayNameChanged(String name);
        void onVoted(Comment comment, boolean upVote, long itemId);
        void onReported(Comment comment, long itemId);
        void onIdentityLinked(String fromNetwork, String toNetwork);
        void onUserBlocked(String authorNetworkID);
        void onLoginIdentityChosen(@NonNull LoginIdentity loginIdentity, boolean usingSmartLock);
    }

    /**
     * Commenting counts as enabled until the comments_ena preference is set to false.
     */
    public static boolean isEnabled() {
        return SharedPreference.readBoolean("comments_ena", true);
    }

    /**
     * Static and callable without an instance, for example after the locale changes. Templates
     * with %1$d take a comment or cluster id, and the latest-comment template uses %1$s for the
     * "/"-joined id list.
     */
    public static void updateURLs() {

        URL_BASE = LocaleManager.getInstance().getCurrentLocale().getContentHost();
        URL_BASE_HTTPS = LocaleManager.getInstance().getCurrentLocale().getContentHost().replace("http", "https");

        URL_LOGIN = URL_BASE_HTTPS + "api2/login_for_comments.json";
        URL_POST_COMMENT = URL_BASE_HTTPS + "api/post_comment.json";
        URL_POST_REPLY = URL_BASE_HTTPS + "api/post_reply/%1$d.json";
        URL_UPVOTE = URL_BASE_HTTPS + "api/up_vote/%1$d.json";
        URL_DOWNVOTE = URL_BASE_HTTPS + "api/down_vote/%1$d.json";
        URL_REPORT = URL_BASE_HTTPS + "api/report_abuse/%1$d.json";
        URL_DELETE = URL_BASE_HTTPS + "api/delete_comment/%1$d.json";
        URL_UNDO_DELETE = URL_BASE_HTTPS + "api/undo_delete_comment/%1$d.json";
        URL_UPDATE_DISPLAY_NAME = URL_BASE_HTTPS + "api/update_display_name.json";
        URL_GET_CLUSTER_COMMENT = URL_BASE + "api3/get_cluster_comments/%1$d.json";

        URL_GET_LATEST_COMMENT = URL_BASE + "api3/get_clusters_latest_comment/%1$s.json";
        URL_LINK_IDENTITY = URL_BASE_HTTPS + "api/link_identity.json";
        URL_MIGRATE = URL_BASE_HTTPS + "api/migrate_user_data.json";
        URL_UNDO_DELETE = URL_BASE_HTTPS + "api/undo_delete_comment/%1$d.json";
        URL_GET_CLUSTER_COMMENT = URL_BASE + "api3/get_cluster_comments/%1$d.json";
        URL_DELETE_DEVICE_TOKEN = URL_BASE_HTTPS + "api7/" + LocaleManager.getInstance().getCurrentLocale().getSubsystem() + "/delete_android_device_token.do";
    }

    /**
     * Does nothing unless a full login is active. comments_un and comments_sk stay stored, but
     * with comments_nn empty the login rule in the static initializer and the constructor
     * evaluates to false.
     */
    public void logout() {
        if (!mLoggedIn) {
            return;
        }
        // Disables automatic sign-in before the credential is deleted, so the saved identity is
        // not used again without the user.
        SmartLockHelper.disableAutoSignIn(mCon);

        final String linkedNetworkName;

        // For an anonymous login, the social network it was linked to owns the saved credential,
        // so that network's name is used.
        if (NETWORK_ANONYMOUS.equals(getNetworkName())) {
            linkedNetworkName = SharedPreference.readString("linked_network_name", "");
        }
        else {
            linkedNetworkName = getNetworkName();
        }

        if (!TextUtils.isEmpty(linkedNetworkName)) {
            SocialNetwork socialNetwork = SocialManager.getInstance().getSocialWithNetworkName(linkedNetworkName);

            if (socialNetwork != null) {
                LoginIdentity loginIdentity = new LoginIdentity();
                loginIdentity.userName = getUserName();
                loginIdentity.displayName = getCurrentDisplayName();
                loginIdentity.networkName = getNetworkName();
                SmartLockHelper.deleteCredential(mCon, socialNetwork.getCredential(loginIdentity));
            }
        }

        SocialManager.getInstance().logout(mCon, getNetworkName());
        SharedPreference.writeLong("last_logout", System.currentTimeMillis());
        // Written before comments_nn is cleared below, because getNetworkName reads that key.
        SharedPreference.writeString("last_network", getNetworkName());
        mLoggedIn = false;
        SharedPreference.writeString("comments_nn", "");
        SharedPreference.writeString("comments_at", "");
        SharedPreference.writeString("comments_as", "");
        SharedPreference.writeBoolean("anonymous_linked", false);
        SharedPreference.removeKey("linked_network_name");
        dispatchOnLogout();
    }

    /**
     * Switching networks is blocked for 15 minutes after logout, unless the user returns to the
     * last network. Example: a Facebook logout at 10:00 blocks Google at 10:10 (10 ≤ 15), allows
     * it at 10:16, and allows Facebook at any time.
     */
    public boolean canLoginToNetwork(String networkName) {
        return networkName.equals(getLastNetworkName()) ||
                !(DateTimeUtil.minsSince(getLastLogoutTime()) <= 15.0);
    }

    /**
     * Clears the anonymous-linked flag first. A full login is replayed from the saved credentials;
     * otherwise an active silent login is renewed.
     */
    public void reLogin(boolean isUserLogin) {
        SharedPreference.writeBoolean("anonymous_linked", false);
        if (isLoggedIn()) {
            LOGI(TAG, "re login");
            login(isUserLogin, getNetworkName(), getAccessToken(), getAccessSecret());
        }
        else if (isLoggedInSilently()) {
            LOGI(TAG, "re login silently");
            loginSilently(null);
        }
    }

    public void login(SocialNetwork network) {
        login(true, network);
    }

    /**
     * Credentials are read from the network object at call time and passed to the four-argument
     * login.
     */
    public void login(boolean isUserLogin, SocialNetwork network) {

        String networkName = network.getNetworkName();
        String accessSecret = network.getAccessSecret();
        String accessToken = network.getAccessToken();
        login(isUserLogin, networkName, accessToken, accessSecret);
    }

    /**
     * Device login whose result goes to the tags_* keys and not to the comments_* keys, so
     * mLoggedIn is not changed. A non-2xx response changes nothing and does not call callback.
     */
    public void loginSilently(@Nullable final Callback callback) {

        LOGI(TAG, "Logging in silently");
        String uniqueName = CommonUtilities.getAndroidUniqueID(mCon);
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("networkName", "AndroidDevice");
        jsonObject.addProperty("accessToken", "Anonymous");
        jsonObject.addProperty("accessSecret", uniqueName);

        client.postDataAsync(URL_LOGIN, jsonObject.toString(), new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                isLoggedInSilently = false;
                if (callback != null) callback.onFailure(request, e);
            }

            @Override
            public void onResponse(Response response) throws IOException {
                if (response.isSuccessful()) {
                    try {
                        // The flag is set before parsing and reset by the catch below if parsing
                        // fails.
                        isLoggedInSilently = true;
                        String res = response.body().string();
                        final JsonObject jsonResponse = new JsonParser().parse(res).getAsJsonObject();
                        String userName = jsonResponse.get("userName").getAsString();
                        String serverKey = jsonResponse.get("serverKey").getAsString();
                        SharedPreference.writeString("tags_nn", NETWORK_ANONYMOUS);
                        SharedPreference.writeString("tags_un", userName);
                        SharedPreference.writeString("tags_sk", serverKey);
                        new RegisterNotificationIdTaskV7(mCon).execute(new String[0]);
                        if (callback != null) callback.onResponse(response);
                        AdsRemovalHelper.getInstance(mCon).checkAdRemovalStatus();

                        // Listeners get isSilentLogin true and no identity list.
                        dispatchOnLogin(true, false, null);
                    } catch (Exception e) {
                        isLoggedInSilently = false;
                    }
                }
            }
        });
    }

    /**
     * A full login hides the silent one, even while the tags_* keys are still set.
     */
    public static boolean isLoggedInSilently() {
        return !isLoggedIn() && isLoggedInSilently;
    }

    /**
     * Logs in to the target network first. Inside that response it makes a blocking migrate
     * request from the current identity to the target, and then switches the stored login to the
     * target. It returns early unless the target network is logged in.
     */
    public void migrate(final SocialNetwork newSocialNetwork) {

        HTTPSConnection client = new HTTPSConnection(mCon);
        final String networkDestToken = newSocialNetwork.getAccessToken();
        final String networkDestSecret = newSocialNetwork.getAccessSecret();

        LOGI(TAG, "Migrating to " + newSocialNetwork.getNetworkName());
        if (!newSocialNetwork.isLoggedIn()) {
            LOGI(TAG, "Migration requires to be logged in to the social network");
            return;
        }

        client.postDataAsync(URL_LOGIN, getNetworkFields(newSocialNetwork).toString(), new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                LOGI(TAG, "Could not perform migration");
            }

            @Override
            public void onResponse(Response response) throws IOException {
                if (response.isSuccessful()) {
                    String responseStr = response.body().string();
                    final JsonObject jsonResponse = new JsonParser().parse(responseStr).getAsJsonObject();
                    String userNameDest = jsonResponse.get("userName").getAsString();
                    String serverKeyDest = jsonResponse.get("serverKey").getAsString();
                    String networkNameDest = newSocialNetwork.getNetworkName();

                    JsonObject toObj = new JsonObject();
                    toObj.addProperty("userName", userNameDest);
                    toObj.addProperty("networkName", networkNameDest);
                    toObj.addProperty("serverKey", serverKeyDest);

                    // Taken when the response arrives, so it is the full identity if logged in and
                    // the silent identity otherwise.
                    JsonObject fromObj = getBaseJsonObject();
                    JsonObject payload = new JsonObject();
                    payload.add("from", fromObj);
                    payload.add("to", toObj);
                    payload.addProperty("migrateAchievements", true);
                    payload.addProperty("migrateInviteChallenge", true);

                    LOGD(TAG, "Migration payload prepared for " + networkNameDest);
                    // Blocking request made from inside the login callback; its body is closed
                    // because only the status matters.
                    Response migrateResponse = client.post(URL_MIGRATE, payload.toString());
                    migrateResponse.body().close();
                    if (migrateResponse.isSuccessful()) {
                        LOGI(TAG, "Successfully migrated");
                        // After migration the silent session is dropped and the target credentials
                        // become the full login.
                        logoutSilentLogin();
                        mLoggedIn = true;
                        saveNetworkFieldsOnLogin(userNameDest, serverKeyDest, networkNameDest, networkDestToken, networkDestSecret, false);
                        dispatchOnMigrate(newSocialNetwork);
                    } else {
                        LOGI(TAG, "Could not perform migration");
                        dispatchOnError(ERROR_MIGRATE, newSocialNetwork);
                    }
                } else {
                    LOGI(TAG, "Could not perform migration");
                    dispatchOnError(ERROR_MIGRATE, newSocialNetwork);
                }
            }
        });
    }

    /**
     * Links an anonymous identity to a social network identity.
     *
     * @param fromNetwork the network to move from
     * @param fromUserName the user name to move from
     * @param fromServerKey the server key to move from
     * @param toNetwork the network to move to
     * @param toUserName the user name to move to
     * @param toServerKey the server key to move to
     */
    public void linkIdentity(final String fromNetwork,
                             final String fromUserName,
                             final String fromServerKey,
                             final String toNetwork,
                             final String toUserName,
                             final String toServerKey) {

        // Only an anonymous identity may be linked to a non-anonymous one; any other pair is
        // rejected and only logged.
        if (toNetwork.equals(NETWORK_ANONYMOUS) ||
                !fromNetwork.equals(NETWORK_ANONYMOUS)) {
            LOGW(TAG, "toNetwork must be social network and fromNetwork has to be anonymous");
            return;
        }

        JsonObject payload = new JsonObject();
        JsonObject fromObj = new JsonObject();
        fromObj.addProperty("networkName", fromNetwork);
        fromObj.addProperty("userName", fromUserName);
        fromObj.addProperty("serverKey", fromServerKey);
        JsonObject toObj = new JsonObject();
        toObj.addProperty("networkName", toNetwork);
        toObj.addProperty("userName", toUserName);
        toObj.addProperty("serverKey", toServerKey);
        payload.add("from", fromObj);
        payload.add("to", toObj);

        HTTPSConnection client = new HTTPSConnection(mCon);
        client.postDataAsync(URL_LINK_IDENTITY, payload.toString(), new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                LOGE(TAG, "Could not link identities");
                // The anonymous_linked flag is set false on every failure path and true only on
                // success.
                SharedPreference.writeBoolean("anonymous_linked", false);
            }

            @Override
            public void onResponse(Response response) throws IOException {
                if (response.isSuccessful()) {
                    String responseStr = response.body().string();
                    JsonParser parser = new JsonParser();
                    JsonObject object = parser.parse(responseStr).getAsJsonObject();
                    boolean success = object.get("success").getAsBoolean();
                    if (success) {
                        LOGI(TAG, "Identities linked successfully");
                        SharedPreference.writeBoolean("anonymous_linked", true);
                        dispatchOnIdentityLinked(fromNetwork, toNetwork);
                        return;
                    }
                }
                dispatchOnError(ERROR_UNKNOWN);
                SharedPreference.writeBoolean("anonymous_linked", false);
                LOGE(TAG, "Could not link identities");
            }
        });
    }

    /**
     * Same three credential fields as getLoginJsonObject, without timezone and locale.
     */
    public JsonObject getNetworkFields(SocialNetwork newSocialNetwork) {
        JsonObject payload = new JsonObject();
        String networkNameDest = newSocialNetwork.getNetworkName();
        String networkDestAccessSecret = newSocialNetwork.getAccessSecret();
        String networkDestAccessToken = newSocialNetwork.getAccessToken();
        payload.addProperty("networkName", networkNameDest);
        payload.addProperty("accessToken", networkDestAccessToken);
        payload.addProperty("accessSecret", networkDestAccessSecret);
        return payload;
    }

    @Nullable
    public Comment getComment(CommentPostData data, long commentId) {
        // Type 0 requires a cached cluster model and types 1 and 2 a cached soapbox model; other
        // types return null.
        if (data.type == 0) {
            ClusterComments clusterComments = getClusterComments(data.clusterId);
            return clusterComments.getComment(commentId);
        }
        if (data.type == 2 || data.type == 1) {
            SoapboxComments soapboxComments = getSoapboxComments(data.id);
            return soapboxComments.getComment(commentId);
        }
        return null;
    }

    /**
     * Returns null for types other than 0, 1 and 2, and for models not yet loaded.
     */
    @Nullable
    public BaseCommentsModel getBaseCommentModel(int type, long id) {
        if (type == 0) {
            return getClusterComments(id);
        }
        if (type == 2 || type == 1) {
            return getSoapboxComments(id);
        }
        return null;
    }

    /**
     * Links an anonymous identity to a social network identity.
     *
     * @param from Sign in information for linking (i.e anonymous user).
     * @param to Sign in information for linking (i.e social user).
     */
    public void linkIdentity(LoginIdentity from,
                             LoginIdentity to) {
        // Passes the fields through to the six-argument overload, which checks their network
        // names.
        linkIdentity(from.networkName, from.userName, from.serverKey, to.networkName, to.userName, to.serverKey);
    }

    /**
     * Sets the identity to log in with.
     * @param loginIdentity the identity information of the social network
     *                      to log in with (i.e Twitter/Facebook).
     * @param linkedNetworkName the network linked to the anonymous identity. Saved only if not empty.
     */
    public void setLoginIdentity(LoginIdentity loginIdentity, String linkedNetworkName, boolean smartLock) {
        LOGD(TAG, "Setting logging identity %s", loginIdentity.networkName);
        // Choosing an anonymous identity marks it as linked. The linked network name is stored
        // only when one is given, so logout can later find that network's credential.
        if (loginIdentity.isAnonymous()) {
            SharedPreference.writeBoolean("anonymous_linked", true);

            if (!TextUtils.isEmpty(linkedNetworkName)) {
                SharedPreference.writeString("linked_network_name", linkedNetworkName);
            }
        }
        // Access token and secret are not in the identity, so they come from the network's
        // SocialManager object or, for anonymous identities, from the display name and the device
        // id.
        saveNetworkFieldsOnLogin(loginIdentity.userName, loginIdentity.serverKey, loginIdentity.networkName,
                getAccessToken(loginIdentity), getAccessSecret(loginIdentity), false);

        // Pending actions are posted to the main thread and run after this method returns; the
        // soapbox manager replays its own pending actions too.
        executePendingRetries();
        SoapboxManager.getInstance(mCon).executePendingRetries();
        AdsRemovalHelper.getInstance(mCon).checkAdRemovalStatus();

        dispatchOnIdentityChosen(loginIdentity, smartLock);
    }

    /**
     * Posts the stored action once and clears it, so each pending action runs at most once.
     */
    public void executePendingRetries() {
        if (retryRunnable != null) {
            mHandler.post(retryRunnable);
            retryRunnable = null;
        }
    }

    /**
     * Anonymous identities use the device unique id, the same secret sent by the device logins
     * above; unknown networks give "".
     */
    private String getAccessSecret(LoginIdentity loginIdentity) {
        String secret = "";
        SocialManager socialManager = SocialManager.getInstance();
        if (NETWORK_GOOGLE.equals(loginIdentity.networkName)) {
            secret = socialManager.getGoogleSocial().getAccessSecret();
        }
        else if (NETWORK_FACEBOOK.equals(loginIdentity.networkName)) {
            secret = socialManager.getFacebookSocial().getAccessSecret();
        }
        else if (NETWORK_TWITTER.equals(loginIdentity.networkName)) {
            secret = socialManager.getTwitterSocial().getAccessSecret();
        }
        else if (NETWORK_ANONYMOUS.equals(loginIdentity.networkName)) {
            secret =  CommonUtilities.getAndroidUniqueID(mCon);
        }

        return secret;
    }

    /**
     * For anonymous identities the token is the display name, which saveNetworkFieldsOnLogin
     * stores as the nickname when none exists yet.
     */
    private String getAccessToken(LoginIdentity loginIdentity) {
        String token = "";
        SocialManager socialManager = SocialManager.getInstance();
        if (NETWORK_GOOGLE.equals(loginIdentity.networkName)) {
            token = socialManager.getGoogleSocial().getAccessToken();
        }
        else if (NETWORK_FACEBOOK.equals(loginIdentity.networkName)) {
            token = socialManager.getFacebookSocial().getAccessToken();
        }
        else if (NETWORK_TWITTER.equals(loginIdentity.networkName)) {
            token = socialManager.getTwitterSocial().getAccessToken();
        }
        else if (NETWORK_ANONYMOUS.equals(loginIdentity.networkName)) {
            token = loginIdentity.displayName;
        }
        return token;
    }

    /**
     * True only for a full login through a social network.
     */
    public static boolean isLoggedInToSocialNetwork() {
        return mLoggedIn && !isLoggedInAnonymously();
    }

    public static boolean isAnonymousLinkedToSocial() {
        return SharedPreference.readBoolean("anonymous_linked", false);
    }

    /**
     * Returns the model's didFilter flag, or false when the model is not cached.
     */
    public boolean hasAnyFilteredComments(int type, long id, int originalCount) {
        BaseCommentsModel baseCommentsModel = getBaseCommentModel(type, id);
        if (baseCommentsModel == null) {
            return false;
        }
        return baseCommentsModel.didFilter;
    }

    /**
     * On a new token, stores it as the access token only if Google is the current network, then
     * replays the login without auto_name. On failure, logs out of Google and reports bad
     * credentials.
     */
    @WorkerThread
    public void reviveGoogleLogin() {
        GoogleSocial googleSocial = SocialManager.getInstance().getGoogleSocial();
        LOGI(TAG, "Reviving google login");
        googleSocial.refreshToken(mCon, new TaskListener<String>() {
            @Override
            public void onSuccess(String result) {
                LOGI(TAG, "Google login got new token, doing re-login");
                if (getNetworkName().equals(NETWORK_GOOGLE)) {
                    SharedPreference.writeString("comments_at", result);
                }
                reLogin(false);
            }

            @Override
            public void onError() {
                googleSocial.logout(mCon);
                dispatchBadCredentials();
            }
        });
    }

    /**
     * Requires a logged-in social network and an anonymous full login. It logs in to the social
     * network to learn its server user name and key, then links the current anonymous identity to
     * that social identity.
     */
    public void linkAnonymousIdentity(final SocialNetwork network) {
        if (!network.isLoggedIn()) {
            LOGW(TAG, "Trying to link with non logged in social network, aborting anonymous link");
            return;
        }
        if (!isLoggedInAnonymously()) {
            LOGW(TAG, "Must be logged in anonymously, aborting anonymous link");
            return;
        }
        LOGI(TAG, String.format("Linking anonymous identity to %s", network.getNetworkName()));
        LOGI(TAG, String.format("Logging in to %s", network.getNetworkName()));
        JsonObject jsonObject = getNetworkFields(network);
        client.postDataAsync(URL_LOGIN, jsonObject.toString(), new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
            }

            @Override
            public void onResponse(Response response) throws IOException {
                String responseStr = response.body().string();
                final JsonObject jsonResponse = new JsonParser().parse(responseStr).getAsJsonObject();
                String userName = jsonResponse.get("userName").getAsString();
                String serverKey = jsonResponse.get("serverKey").getAsString();
                LoginIdentity fromIdentity = new LoginIdentity();
                fromIdentity.userName = userName;
                fromIdentity.serverKey = serverKey;
                fromIdentity.networkName = network.getNetworkName();

                LoginIdentity toIdentity = new LoginIdentity();
                toIdentity.displayName = getAnonymousNickname();
                toIdentity.userName = getUserName();
                toIdentity.serverKey = getServerKey();
                toIdentity.networkName = NETWORK_ANONYMOUS;
                // The anonymous identity goes first and the social one second, which matches the
                // from/to order that linkIdentity's guard accepts.
                linkIdentity(toIdentity, fromIdentity);
            }
        });
    }

    public void dispatchBadCredentials() {
        dispatchOnError(ERROR_BAD_CREDENTIALS);
    }

    /**
     * Runs SilentLoginTask on the shared thread pool with an empty credential array.
     */
    public void doInitialSilentLogin(Activity activity) {
        new SilentLoginTask(activity).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Credential[0]);
    }

    /**
     * True only when stored metadata for this type and comment id is marked reported.
     */
    public boolean isCommentReported(final Comment comment, int type) {
        CommentMetadata metadata = metadatas.get(type).get(comment.getId());
        return metadata != null && metadata.isReported();
    }

    public boolean isCommentingUserBlocked(String authorNetworkID) {
        return blockedUsers != null && !blockedUsers.isEmpty() &&
                blockedUsers.contains(authorNetworkID);
    }

    /**
     * Removes the author's comments from the cached model, if one is cached, then adds the author
     * to the persisted block list.
     */
    public boolean blockUser(String authorNetworkId, long id, int type, String displayName) {
        BaseCommentsModel baseCommentsModel = getBaseCommentModel(type, id);
        if (baseCommentsModel != null) {
            List<Comment> filtered = baseCommentsModel.filterWithAuthorNetworkId(authorNetworkId);
            for (Comment cmt : filtered) {
                baseCommentsModel.remove(cmt);
            }
            baseCommentsModel.didFilter = baseCommentsModel.didFilter || filtered.size() > 0;
        }

        return blockUser(authorNetworkId, displayName);
    }

    /**
     * An author is added only once, but analytics and listener dispatch run on every call. Returns
     * false only when the block list is null.
     */
    public boolean blockUser(String authorNetworkId, String displayName) {
        if (blockedUsers != null) {
            if (!blockedUsers.contains(authorNetworkId)) {
                blockedUsers.add(authorNetworkId);
                SharedPreference.writeStringList("blocked_commenting_users", blockedUsers);
            }
            AnalyticsManager.log("User blocked a user",
                    EventParameter.from("Name", displayName),
                    EventParameter.from("By", CommentsManager.getCurrentDisplayName()));
            dispatchOnUserBlocked(authorNetworkId);
            return true;
        }
        return false;
    }

    /**
     * Clears the list in memory and in preferences; models already cached are not refiltered.
     */
    public void clearBlockedUsersList() {
        if (blockedUsers != null) {
            blockedUsers.clear();
            SharedPreference.removeKey("blocked_commenting_users");
        }
    }

    /**
     * A comment that is reported, written by a blocked author, or deleted is removed together with
     * all its replies from flatten. Removal waits until after the loop so the iterator stays
     * valid. Example: [A with reply A1, B] with A reported removes A and A1 and returns true.
     */
    public boolean filterComments(List<Comment> comments, int type) {
        Iterator<Comment> commentIterator = comments.iterator();
        List<Comment> toRemove = new ArrayList<>();
        while (commentIterator.hasNext()) {
            Comment cmt = commentIterator.next();

            CommentMetadata metadata = metadatas.get(type).get(cmt.getId());
            if (metadata != null && metadata.isReported()) {
                toRemove.addAll(cmt.flatten());
            }
            else if (isCommentingUserBlocked(cmt.getAuthorNetworkID())) {
                toRemove.addAll(cmt.flatten());
            }
            if (isDeleted(cmt)) {
                toRemove.addAll(cmt.flatten());
            }
        }
        comments.removeAll(toRemove);
        return  toRemove != null && toRemove.size() > 0;
    }

    private boolean isDeleted(Comment comment) {
        // Relies on Comment equality, the same comparison used to clean newly loaded models.
        return mRemovedComments.contains(comment);
    }

    /**
     * Builds a comment locally, never sent to the server, with the current user as author and a
     * random id from 0 to 999999, for display testing.
     */
    public Comment getDebugComment(CommentPostData data) {
        Comment comment = new Comment();
        comment.setTime(System.currentTimeMillis());
        comment.setDisplayName("sampleuser");
        comment.setParent(data.parent);
        comment.setClusterId(data.clusterId);
        comment.setBody(data.comment);
        comment.setArticleId(data.id);
        comment.setAuthorNetwork(getNetworkName());
        comment.setAuthorNetworkID(getUserName());
        comment.setId(new Random().nextInt(1000000));
        return comment;
    }
}
