/*
 * Turns user actions on community entries into JSON requests sent through HTTPSConnection, and
 * turns each server answer into exactly one listener event posted to the main looper. Every write
 * first passes assertLogin, which either lets it go on or stores a closure that calls the same
 * public method again, so executePendingRetries can replay it after sign-in. Two pieces of local
 * state are shared across calls: the metadata cache, which saveMetadata mirrors to
 * SoapboxDBAdapter, and the session list of deleted ids. vote, report and delete change this state
 * before their request is sent, and vote and delete roll it back in their failure paths. Endpoints
 * live in static fields that updateURLs rebuilds from the locale, and the parse helpers turn raw
 * feed, post, poll-result and mailbox answers into models, returning null on bad input.
 */
package com.elnovik.social;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.v4.util.LongSparseArray;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.elnovik.R;
import com.elnovik.connection.HTTPSConnection;
import com.elnovik.database.SoapboxDBAdapter;
import com.elnovik.locale.LocaleManager;
import com.elnovik.model.PollResult;
import com.elnovik.model.SoapboxEntry;
import com.elnovik.model.SoapboxMetadata;
import com.elnovik.tasks.GetPollResultsTask;
import com.elnovik.tasks.TaskListener;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.elnovik.viewadapters.v2.SoapboxActionListener;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static com.elnovik.utilities.LogUtils.LOGE;
import static com.elnovik.utilities.LogUtils.LOGI;
import static com.elnovik.utilities.LogUtils.LOGW;

/**
 * Single shared entry point for community (soapbox) posts and polls: creating, editing, voting,
 * poll votes and results, reporting, deleting and blocking. Vote/report/poll state is kept in
 * SoapboxDBAdapter. Every listener event is delivered on the main thread through mHandler.
 *
 * Error codes given to SoapboxListener.onError: 100 own entry, 101 voted twice (args[0] the entry),
 * 103 bad words, 104 connection error, 105 any other error, 106 sign-in required (the action is kept
 * as the single pending retry and runs again from executePendingRetries).
 */
public class SoapboxManager {

    public static final String TAG = SoapboxManager.class.getSimpleName();

    public static final int ERROR_OWN_ENTRY = 100;
    public static final int ERROR_ALREADY_VOTED = 101;
    public static final int ERROR_BAD_WORDS = 103;
    public static final int ERROR_CONNECTION = 104;
    /**
     * Kept private, so outside code meets 105 only as the code passed to onError.
     */
    private static final int ERROR_UNKNOWN = 105;
    public static final int ERROR_NOT_SIGNED_IN = 106;

    /**
     * getServerError compares these case-insensitively after trimming the server's text; any other
     * text maps to 105.
     */
    private static final String SERVER_ERROR_ALREADY_VOTED = "Already voted";
    private static final String SERVER_ERROR_OWN_ENTRY = "Cannot vote own entry";
    private static final String SERVER_ERROR_BAD_WORDS = "Comment body contains bad words";

    /**
     * Created on the first getInstance call and kept from then on; it holds only the application
     * context taken in the constructor.
     */
    private static SoapboxManager mInstance;

    /**
     * Filled by updateURLs from the current locale's content host. Reads use the content host,
     * writes the same host over https.
     */
    public static String URL_GET_USER_GENERATED_CONTENT;
    public static String URL_GET_USER_GENERATED_CONTENT_UP;
    public static String URL_GET_POST;
    public static String URL_GET_POLL_RESULTS;
    /**
     * %1$d takes the poll id and %2$s a read token, such as the one castPollVote stores in the
     * metadata.
     */
    public static String URL_GET_POLL_RESULTS_WITH_TOKEN;
    private static String URL_CREATE_POST;
    private static String URL_CREATE_POLL;
    private static String URL_EDIT_POST;
    private static String URL_VOTE_ENTRY;
    private static String URL_CAST_POLL_VOTE;
    private static String URL_DELETE_ENTRY;
    private static String URL_REPORT_ENTRY;

    /**
     * Application context, so the long-lived singleton does not keep an Activity alive.
     */
    private final Context mCon;
    private final HTTPSConnection client;
    /**
     * Bound to the main looper; every listener change and every dispatch runs through it, so
     * SoapboxListener callbacks happen on the UI thread.
     */
    private final Handler mHandler;
    /**
     * Read and changed only inside synchronized blocks on the list itself, from tasks posted to
     * mHandler.
     */
    private final List<SoapboxListener> mListeners;
    /**
     * Keyed by the entry's server id (post and poll ids never clash).
     */
    private final LongSparseArray<SoapboxMetadata> metadatas;
    /**
     * Ids of entries deleted in this session, so cached feeds leave them out.
     */
    private final List<Long> deletedEntries;

    /**
     * Holds at most one action: assertLogin overwrites it and executePendingRetries posts it and
     * clears it.
     */
    private Runnable retryRunnable;

    /**
     * Only the first call's context is used; contexts passed later are ignored.
     */
    public static SoapboxManager getInstance(Context con) {
        if (mInstance == null) {
            mInstance = new SoapboxManager(con);
        }
        return mInstance;
    }

    /**
     * Order matters: updateURLs fills the static endpoints before any request can be built. The
     * metadata cache is loaded from the database once, here, so later reads stay in memory, and
     * writes go through saveMetadata to keep both copies in step.
     */
    private SoapboxManager(Context con) {
        mCon = con.getApplicationContext();
        updateURLs();
        client = new HTTPSConnection(mCon);
        mHandler = new Handler(Looper.getMainLooper());
        mListeners = new ArrayList<>();
        metadatas = SoapboxDBAdapter.getInstance(mCon).getAll();
        // Wrapped as a synchronized list because delete adds ids on the caller's thread while its
        // network callbacks remove them and isDeleted reads them.
        deletedEntries = Collections.synchronizedList(new ArrayList<Long>());
    }

    /**
     * Must be called again when the locale changes, since the endpoints are static fields.
     */
    public static void updateURLs() {
        // Paths are appended directly, so the content host must already end with its path
        // separator.
        String base = LocaleManager.getInstance().getCurrentLocale().getContentHost();
        String baseHttps = base.replace("http", "https");

        // The %s and %d placeholders are left for String.format by whoever uses these public URLs.
        URL_GET_USER_GENERATED_CONTENT = base + "api/%s/ugc.json";
        URL_GET_USER_GENERATED_CONTENT_UP = baseHttps + "api/%s/ugc_user.json";
        URL_GET_POST = base + "api/ugc/post/%d.json";
        URL_GET_POLL_RESULTS = base + "api/ugc/poll_results/%d.json";
        URL_GET_POLL_RESULTS_WITH_TOKEN = base + "api/ugc/poll_results/%1$d.json?readToken=%2$s";
        URL_CREATE_POST = baseHttps + "api/ugc/create_post.json";
        URL_CREATE_POLL = baseHttps + "api/ugc/create_poll.json";
        URL_EDIT_POST = baseHttps + "api/ugc/edit_post.json";
        URL_VOTE_ENTRY = baseHttps + "api/ugc/vote_entry.json";
        URL_CAST_POLL_VOTE = baseHttps + "api/ugc/cast_poll_vote.json";
        URL_DELETE_ENTRY = baseHttps + "api/ugc/delete_entry.json";
        URL_REPORT_ENTRY = baseHttps + "api/ugc/report_entry.json";
    }

    /**
     * Composing needs a full login; an anonymous login counts only once it is linked to a social
     * network.
     */
    public static boolean isAllowedToCompose() {
        // Example: a social login passes at once, because the anonymous check is false; an
        // anonymous login that is not linked to a network gets false.
        return CommentsManager.isLoggedIn() &&
                (!CommentsManager.isLoggedInAnonymously() || CommentsManager.isAnonymousLinkedToSocial());
    }

    /**
     * A poll runs from one hour up to seven days.
     */
    public static boolean isValidPollLength(long ms) {
        // Both bounds are inclusive. Example: 30 minutes (1,800,000 ms) is rejected, while exactly
        // 7 days (604,800,000 ms) is accepted.
        return ms >= TimeUnit.HOURS.toMillis(1) && ms <= TimeUnit.DAYS.toMillis(7);
    }

    /**
     * Matches the author against the stored user name of every network.
     */
    public static boolean isEntryOwnerOfAnyNetwork(SoapboxEntry entry) {
        return CommentsManager.isCurrentUser(entry.authorNetworkID);
    }

    /**
     * Writes need a full login with accepted terms. Otherwise the action is kept as the single
     * pending retry (replacing any earlier one) and 106 asks the screen to sign the user in.
     */
    private boolean assertLogin(Runnable retry) {
        // Unlike isAllowedToCompose, an unlinked anonymous login passes here, as long as
        // isLoggedIn holds and the terms are accepted.
        if (CommentsManager.isLoggedIn() && CommentsManager.isTOSAccepted()) {
            return true;
        }
        // Stored before the error is dispatched, so a listener that reacts to 106 by signing in
        // will find the action through executePendingRetries.
        retryRunnable = retry;
        dispatchOnError(ERROR_NOT_SIGNED_IN);
        return false;
    }

    /**
     * Posted to the main thread and cleared, so a stored action runs at most once.
     */
    public void executePendingRetries() {
        if (retryRunnable != null) {
            // Posted instead of run directly, so the replay enters the public method again on the
            // main thread. There it passes assertLogin once more and may store itself again if
            // login still fails.
            mHandler.post(retryRunnable);
            retryRunnable = null;
        }
    }

    /**
     * The retry closure captures the same arguments, so a replay sends exactly the request the
     * user composed.
     */
    public void createPost(final String title, final String body, final String mailbox) {
        if (!assertLogin(new Runnable() {
            @Override
            public void run() {
                LOGI(TAG, "Retrying create post");
                createPost(title, body, mailbox);
            }
        })) {
            return;
        }
        // The shared base body is taken first, and each action then adds its own fields to it.
        JsonObject jsonObject = CommentsManager.getBaseJsonObject();
        jsonObject.addProperty("title", title);
        jsonObject.addProperty("body", body);
        jsonObject.addProperty("mailbox", mailbox);
        // "post" is the key under which the server returns the created entry.
        postEntry(URL_CREATE_POST, jsonObject, "post", mailbox);
    }

    /**
     * lengthMs is the poll duration in milliseconds and is sent as "duration".
     */
    public void createPoll(final String title, final ArrayList<String> options, final long lengthMs, final String mailbox) {
        if (!assertLogin(new Runnable() {
            @Override
            public void run() {
                LOGI(TAG, "Retrying create poll");
                createPoll(title, options, lengthMs, mailbox);
            }
        })) {
            return;
        }
        JsonObject jsonObject = CommentsManager.getBaseJsonObject();
        jsonObject.addProperty("title", title);
        // Options keep the caller's order in the JSON array; duplicates and an empty list are sent
        // as given.
        JsonArray optionsArray = new JsonArray();
        for (String option : options) {
            optionsArray.add(option);
        }
        jsonObject.add("options", optionsArray);
        // isValidPollLength is not applied here, so the value is sent unchanged.
        jsonObject.addProperty("duration", lengthMs);
        jsonObject.addProperty("mailbox", mailbox);
        postEntry(URL_CREATE_POLL, jsonObject, "poll", mailbox);
    }

    /**
     * Sends a create request; the answer carries the new entry under entryKey.
     */
    private void postEntry(String url, JsonObject jsonObject, final String entryKey, final String mailbox) {
        // Each outcome ends in exactly one listener event: a connection failure gives 104, a false
        // success flag gives the mapped server error, and a non-2xx status or a parse failure
        // gives 105.
        client.postDataAsync(url, jsonObject.toString(), new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                LOGI(TAG, "Error creating entry " + e.getMessage());
                dispatchOnError(ERROR_CONNECTION);
            }

            @Override
            public void onResponse(Response response) throws IOException {
                try {
                    if (response.isSuccessful()) {
                        // Reading the body as a string consumes it and closes it.
                        JsonObject jsonResponse = new JsonParser().parse(response.body().string()).getAsJsonObject();
                        // A missing success field makes get return null, so getAsBoolean throws a
                        // NullPointerException; that is a RuntimeException, caught below, and the
                        // call ends as 105.
                        if (jsonResponse.get("success").getAsBoolean()) {
                            SoapboxEntry entry = new Gson().fromJson(jsonResponse.get(entryKey), SoapboxEntry.class);
                            // Filled from the request when the server leaves it out, so the entry
                            // always carries the mailbox it was created in.
                            if (entry.mailbox == null) {
                                entry.mailbox = mailbox;
                            }
                            dispatchOnSoapboxEntryCreated(entry);
                        } else {
                            dispatchOnError(getServerError(jsonResponse));
                        }
                        return;
                    }
                } catch (RuntimeException e) {
                    LOGE(TAG, "Error parsing created entry " + e.getMessage());
                }
                dispatchOnError(ERROR_UNKNOWN);
                response.body().close();
            }
        });
    }

    /**
     * On success the entry itself gets the new title and body, so lists holding it show the edit.
     */
    public void editPost(final SoapboxEntry entry, final String title, final String body) {
        if (!assertLogin(new Runnable() {
            @Override
            public void run() {
                LOGI(TAG, "Retrying edit post");
                editPost(entry, title, body);
            }
        })) {
            return;
        }
        JsonObject jsonObject = CommentsManager.getBaseJsonObject();
        // Only postID identifies the target, so the entry must be a post; the bottom sheet offers
        // edit only for posts.
        jsonObject.addProperty("postID", entry.postID);
        jsonObject.addProperty("title", title);
        jsonObject.addProperty("body", body);

        client.postDataAsync(URL_EDIT_POST, jsonObject.toString(), new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                // Errors from an edit pass the entry as args[0], unlike postEntry, which has no
                // entry yet.
                dispatchOnError(ERROR_CONNECTION, entry);
            }

            @Override
            public void onResponse(Response response) throws IOException {
                try {
                    if (response.isSuccessful()) {
                        JsonObject jsonResponse = new JsonParser().parse(response.body().string()).getAsJsonObject();
                        if (jsonResponse.get("success").getAsBoolean()) {
                            // title and body come from the submitted text, not from the server
                            // copy; only previewText and updateTime are taken from the returned
                            // post, and only when it is present.
                            entry.title = title;
                            entry.body = body;
                            if (jsonResponse.has("post")) {
                                SoapboxEntry updated = new Gson().fromJson(jsonResponse.get("post"), SoapboxEntry.class);
                                entry.previewText = updated.previewText;
                                entry.updateTime = updated.updateTime;
                            }
                            dispatchOnPostEdited(entry);
                        } else {
                            dispatchOnError(getServerError(jsonResponse), entry);
                        }
                        return;
                    }
                } catch (RuntimeException e) {
                    LOGE(TAG, "Error parsing edited post " + e.getMessage());
                }
                dispatchOnError(ERROR_UNKNOWN, entry);
                response.body().close();
            }
        });
    }

    /**
     * Applies the vote to the entry's counts and the stored metadata at once, so callers can
     * rebind right away. The server's counts replace the local ones; a refused or failed vote is
     * undone and reported with the entry.
     */
    public void vote(final SoapboxEntry entry, final boolean up) {
        if (!assertLogin(new Runnable() {
            @Override
            public void run() {
                LOGI(TAG, "Retrying vote");
                vote(entry, up);
            }
        })) {
            return;
        }
        // Checked before any state changes, so a vote on the user's own entry never reaches the
        // server.
        if (isEntryOwnerOfAnyNetwork(entry)) {
            dispatchOnError(ERROR_OWN_ENTRY, entry);
            return;
        }

        // Example: up-voting an entry that is already up-voted gives 101, while switching from a
        // down vote to an up vote goes on.
        SoapboxMetadata metadata = getMetadata(entry.getId());
        if (metadata != null && ((metadata.isUpVoted() && up) || (metadata.isDownVoted() && !up))) {
            dispatchOnError(ERROR_ALREADY_VOTED, entry);
            return;
        }

        // previous keeps the state before this vote for undoVote, which reads back only its
        // status.
        final SoapboxMetadata previous = metadata == null ? null : new SoapboxMetadata(metadata);
        final int previousUpVotes = entry.upVotes;
        final int previousDownVotes = entry.downVotes;

        // Switching direction first removes the old vote. Example: an entry at 5 up and 2 down,
        // earlier down-voted, that is now voted up drops to 1 down and then rises to 6 up.
        if (metadata == null) {
            metadata = new SoapboxMetadata(entry.getId(), SoapboxMetadata.typeOf(entry));
        } else if (metadata.isUpVoted()) {
            entry.upVotes--;
        } else if (metadata.isDownVoted()) {
            entry.downVotes--;
        }
        if (up) {
            metadata.upVote();
            entry.upVotes++;
        } else {
            metadata.downVote();
            entry.downVotes++;
        }
        final SoapboxMetadata newMetadata = metadata;
        // Saved before the request, so the new state shows at once and is kept in the database
        // even if no callback arrives.
        saveMetadata(newMetadata);

        JsonObject jsonObject = CommentsManager.getBaseJsonObject();
        jsonObject.addProperty("id", entry.getId());
        // type tells the server whether id is a post id or a poll id.
        jsonObject.addProperty("type", getStringType(entry));
        jsonObject.addProperty("up", up);

        client.postDataAsync(URL_VOTE_ENTRY, jsonObject.toString(), new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                undoVote();
                dispatchOnError(ERROR_CONNECTION, entry);
            }

            @Override
            public void onResponse(Response response) throws IOException {
                try {
                    if (response.isSuccessful()) {
                        JsonObject jsonResponse = new JsonParser().parse(response.body().string()).getAsJsonObject();
                        if (jsonResponse.get("success").getAsBoolean()) {
                            // The server's totals replace the local estimate, which can differ
                            // when others have voted in the meantime.
                            entry.upVotes = jsonResponse.get("upVotes").getAsInt();
                            entry.downVotes = jsonResponse.get("downVotes").getAsInt();
                            dispatchOnPollVoted(entry, up);
                        } else {
                            undoVote();
                            dispatchOnError(getServerError(jsonResponse), entry);
                        }
                        return;
                    }
                } catch (RuntimeException e) {
                    LOGE(TAG, "Error parsing vote response " + e.getMessage());
                }
                undoVote();
                dispatchOnError(ERROR_UNKNOWN, entry);
                response.body().close();
            }

            // Restores the counts and the status only. The metadata object stays in the cache and
            // the database even when none existed before, now with status 0.
            private void undoVote() {
                entry.upVotes = previousUpVotes;
                entry.downVotes = previousDownVotes;
                newMetadata.status = previous == null ? 0 : previous.status;
                saveMetadata(newMetadata);
            }
        });
    }

    /**
     * On success the vote counts become the entry's poll result and the read token and chosen
     * option are stored, so the poll shows its results from then on.
     */
    public void castPollVote(final SoapboxEntry entry, final String optionText) {
        if (!assertLogin(new Runnable() {
            @Override
            public void run() {
                LOGI(TAG, "Retrying poll vote");
                castPollVote(entry, optionText);
            }
        })) {
            return;
        }
        // Only the local record is checked here; a refusal from the server arrives through
        // getServerError.
        if (hasUserCastedVote(entry)) {
            dispatchOnError(ERROR_ALREADY_VOTED, entry);
            return;
        }

        JsonObject jsonObject = CommentsManager.getBaseJsonObject();
        jsonObject.addProperty("pollID", entry.pollID);
        // The option is sent by its text, and on success the same text is stored as votedOption
        // for hasUserVotedOption.
        jsonObject.addProperty("option", optionText);

        client.postDataAsync(URL_CAST_POLL_VOTE, jsonObject.toString(), new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                dispatchOnError(ERROR_CONNECTION, entry);
            }

            @Override
            public void onResponse(Response response) throws IOException {
                try {
                    if (response.isSuccessful()) {
                        JsonObject jsonResponse = new JsonParser().parse(response.body().string()).getAsJsonObject();
                        if (jsonResponse.get("success").getAsBoolean()) {
                            // votes is read as a map from string keys to integer counts.
                            Type votesType = new TypeToken<HashMap<String, Integer>>() {
                            }.getType();
                            HashMap<String, Integer> votes = new Gson().fromJson(jsonResponse.get("votes"), votesType);
                            String readToken = jsonResponse.get("readToken").getAsString();

                            // Unlike vote, nothing is written until the server accepts, so a
                            // failed poll vote leaves nothing to undo.
                            SoapboxMetadata metadata = getMetadata(entry.getId());
                            if (metadata == null) {
                                metadata = new SoapboxMetadata(entry.getId(), SoapboxEntry.TYPE_POLL);
                            }
                            metadata.readToken = readToken;
                            metadata.votedOption = optionText;
                            saveMetadata(metadata);

                            // An existing result object is updated in place, so views that already
                            // hold entry.pollResult see the new counts.
                            PollResult pollResult = entry.pollResult == null ? new PollResult() : entry.pollResult;
                            pollResult.success = true;
                            pollResult.votes = votes;
                            pollResult.readToken = readToken;
                            entry.pollResult = pollResult;
                            entry.totalVotes = pollResult.getTotalVotes();

                            dispatchOnPollVoted(entry, true);
                        } else {
                            dispatchOnError(getServerError(jsonResponse), entry);
                        }
                        return;
                    }
                } catch (RuntimeException e) {
                    LOGE(TAG, "Error parsing poll vote response " + e.getMessage());
                }
                dispatchOnError(ERROR_UNKNOWN, entry);
                response.body().close();
            }
        });
    }

    /**
     * Fetches the poll's results into the entry itself and ends in onPollResultReceived.
     */
    public void getPollResult(SoapboxEntry entry) {
        // Runs on the thread pool, so several polls can load in parallel instead of queueing on
        // AsyncTask's serial default. A failure is only logged and sends no listener event, so
        // screens keep what they show.
        new GetPollResultsTask(new TaskListener<SoapboxEntry>() {
            @Override
            public void onSuccess(SoapboxEntry result) {
                dispatchOnPollResultReceived(result);
            }

            @Override
            public void onError() {
                LOGW(TAG, "Could not fetch poll results");
            }
        }, mCon).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, entry);
    }

    /**
     * Results are shown once the poll is over or the user voted; they are fetched while missing.
     */
    public boolean shouldFetchPollResults(SoapboxEntry entry) {
        // Example: an open poll the user has not voted on gives false even when it has no results;
        // an expired poll whose pollResult exists but has null votes gives true.
        return entry.isPoll()
                && (entry.isPollExpired() || hasUserCastedVote(entry))
                && (entry.pollResult == null || entry.pollResult.votes == null);
    }

    public boolean hasUserCastedVote(SoapboxEntry entry) {
        SoapboxMetadata metadata = getMetadata(entry.getId());
        return metadata != null && metadata.userCastedPollVote();
    }

    /**
     * False for a null option, and also when no votedOption is stored, since equals(null) is
     * false.
     */
    public boolean hasUserVotedOption(SoapboxEntry entry, String option) {
        SoapboxMetadata metadata = getMetadata(entry.getId());
        return metadata != null && option != null && option.equals(metadata.votedOption);
    }

    /**
     * Null when the entry was never voted on, reported or answered.
     */
    @Nullable
    public SoapboxMetadata getMetadata(long id) {
        // Every read and write of the cache locks on metadatas itself, so callback writes and UI
        // reads do not overlap.
        synchronized (metadatas) {
            return metadatas.get(id);
        }
    }

    public boolean isReported(SoapboxEntry entry) {
        SoapboxMetadata metadata = getMetadata(entry.getId());
        return metadata != null && metadata.isReported();
    }

    public boolean isDeleted(SoapboxEntry entry) {
        // contains compares with equals, so the boxed id matches any stored Long of the same
        // value.
        return deletedEntries.contains(entry.getId());
    }

    /**
     * Blocks the author through the comments block list, which also hides their entries.
     */
    public boolean block(SoapboxEntry entry) {
        // Returns whatever blockUser reports; no SoapboxListener event is sent.
        return CommentsManager.getInstance(mCon).blockUser(entry.authorNetworkID, entry.displayName);
    }

    /**
     * Only the signed-in author may delete. The entry counts as deleted at once; a refused or
     * failed delete is reported with the entry and the entry is no longer hidden.
     */
    public boolean delete(final SoapboxEntry entry) {
        if (!assertLogin(new Runnable() {
            @Override
            public void run() {
                LOGI(TAG, "Retrying delete");
                delete(entry);
            }
        })) {
            return false;
        }
        // Checks only the current network's user name, which is stricter than
        // isEntryOwnerOfAnyNetwork, and returns false without sending any event.
        if (!CommentsManager.getUserName().equals(entry.authorNetworkID)) {
            return false;
        }
        // Added before the request, so the entry disappears at once; each failure path below
        // removes it again.
        deletedEntries.add(entry.getId());

        JsonObject jsonObject = CommentsManager.getBaseJsonObject();
        jsonObject.addProperty("id", entry.getId());
        jsonObject.addProperty("type", getStringType(entry));
        client.postDataAsync(URL_DELETE_ENTRY, jsonObject.toString(), new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                // A long id cannot narrow to the int index overload, so the call boxes it and
                // removes by value.
                deletedEntries.remove(entry.getId());
                dispatchOnError(ERROR_CONNECTION, entry);
            }

            @Override
            public void onResponse(Response response) throws IOException {
                try {
                    if (response.isSuccessful()) {
                        JsonObject jsonResponse = new JsonParser().parse(response.body().string()).getAsJsonObject();
                        if (jsonResponse.get("success").getAsBoolean()) {
                            // On success the id stays listed for the rest of the session.
                            LOGI(TAG, String.format("Deleted entry %d", entry.getId()));
                        } else {
                            deletedEntries.remove(entry.getId());
                            dispatchOnError(getServerError(jsonResponse), entry);
                        }
                        return;
                    }
                } catch (RuntimeException e) {
                    LOGE(TAG, "Error parsing delete response " + e.getMessage());
                }
                deletedEntries.remove(entry.getId());
                dispatchOnError(ERROR_UNKNOWN, entry);
                response.body().close();
            }
        });
        // True means the request was sent, not that the server deleted the entry.
        return true;
    }

    /**
     * The entry is marked reported at once and stays hidden; a server-side failure is only logged.
     * Returns true once the request is sent.
     */
    public boolean report(final SoapboxEntry entry) {
        if (!assertLogin(new Runnable() {
            @Override
            public void run() {
                LOGI(TAG, "Retrying report");
                report(entry);
            }
        })) {
            return false;
        }
        // Reporting an entry that has no metadata creates one, so getMetadata no longer returns
        // null for it.
        SoapboxMetadata metadata = getMetadata(entry.getId());
        if (metadata == null) {
            metadata = new SoapboxMetadata(entry.getId(), SoapboxMetadata.typeOf(entry));
        }
        metadata.report();
        saveMetadata(metadata);

        JsonObject jsonObject = CommentsManager.getBaseJsonObject();
        jsonObject.addProperty("id", entry.getId());
        jsonObject.addProperty("type", getStringType(entry));
        client.postDataAsync(URL_REPORT_ENTRY, jsonObject.toString(), new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                LOGI(TAG, "Error reporting entry " + e.getMessage());
            }

            @Override
            public void onResponse(Response response) throws IOException {
                // The body is read only for this log line, and reading it also closes it.
                LOGI(TAG, String.format("Reported entry %d: %s", entry.getId(), response.body().string()));
            }
        });
        return true;
    }

    /**
     * Shows the sheet rows that apply to the entry and wires them to the listener: delete for the
     * signed-in author, edit for the author's posts, block and report for anybody else's entry.
     */
    public void updateBottomSheetVisibilities(LinearLayout sheet, final SoapboxEntry entry, final SoapboxActionListener listener) {
        // isOwner matches any of the user's networks, isCurrentOwner only the signed-in one.
        // Example: an entry written under another of the user's networks gives isOwner true and
        // isCurrentOwner false, so all four rows are hidden.
        boolean isOwner = isEntryOwnerOfAnyNetwork(entry);
        boolean isCurrentOwner = CommentsManager.getUserName().equals(entry.authorNetworkID);

        View block = sheet.findViewById(R.id.action_block);
        View delete = sheet.findViewById(R.id.action_delete);
        View report = sheet.findViewById(R.id.action_report);
        View edit = sheet.findViewById(R.id.action_edit);

        block.setVisibility(isOwner ? View.GONE : View.VISIBLE);
        report.setVisibility(isOwner ? View.GONE : View.VISIBLE);
        delete.setVisibility(isCurrentOwner ? View.VISIBLE : View.GONE);
        edit.setVisibility(isCurrentOwner && entry.isPost() ? View.VISIBLE : View.GONE);

        // setOnClickListener replaces any earlier listener, so a sheet reused for another entry
        // acts on the entry bound last.
        block.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onEntryBlockPressed(entry);
            }
        });
        delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onEntryDeletePressed(entry);
            }
        });
        report.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onEntryReportPressed(entry);
            }
        });
        edit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onEntryEditPressed(entry);
            }
        });
    }

    /**
     * The answer of URL_GET_POST is the entry itself. Null on an empty or malformed answer.
     */
    @Nullable
    public SoapboxEntry parseGetPostResponse(String response) {
        // The whole answer is parsed as one entry, with no success flag checked.
        if (TextUtils.isEmpty(response)) {
            return null;
        }
        try {
            return new Gson().fromJson(response, SoapboxEntry.class);
        } catch (RuntimeException e) {
            LOGE(TAG, "Error parsing post " + e.getMessage());
            return null;
        }
    }

    /**
     * Null on an empty or malformed answer; the expected shape is the one PollResultResponse
     * defines.
     */
    @Nullable
    public GetPollResultsTask.PollResultResponse parsePollResultsResponse(String response) {
        if (TextUtils.isEmpty(response)) {
            return null;
        }
        try {
            return new Gson().fromJson(response, GetPollResultsTask.PollResultResponse.class);
        } catch (RuntimeException e) {
            LOGE(TAG, "Error parsing poll results " + e.getMessage());
            return null;
        }
    }

    /**
     * Entries of a mailbox feed. Null (not an empty list) when the answer is missing or malformed.
     */
    @Nullable
    public List<SoapboxEntry> parseGetUserGeneratedContentResponseV2(String response) {
        // Delegates to parseGetUserGeneratedContentResponse, with the result widened to List.
        return parseGetUserGeneratedContentResponse(response);
    }

    /**
     * Mailbox names in tab order. Null when the answer is missing or malformed.
     */
    @Nullable
    public ArrayList<String> parseMailboxes(String response) {
        if (TextUtils.isEmpty(response)) {
            return null;
        }
        try {
            // A missing mailboxes key gives a null element, which Gson turns into a null list
            // instead of throwing. A top-level value that is not an object throws and ends in the
            // catch below.
            JsonElement mailboxes = new JsonParser().parse(response).getAsJsonObject().get("mailboxes");
            Type listType = new TypeToken<ArrayList<String>>() {
            }.getType();
            return new Gson().fromJson(mailboxes, listType);
        } catch (RuntimeException e) {
            LOGE(TAG, "Error parsing mailboxes " + e.getMessage());
            return null;
        }
    }

    /**
     * The "entries" of an answer. Null when the answer is missing, malformed or not successful.
     */
    @Nullable
    public ArrayList<SoapboxEntry> parseGetUserGeneratedContentResponse(String response) {
        if (TextUtils.isEmpty(response)) {
            return null;
        }
        try {
            JsonObject jsonObject = new JsonParser().parse(response).getAsJsonObject();
            // Only an explicit false fails; an answer with no success field is accepted.
            if (jsonObject.has("success") && !jsonObject.get("success").getAsBoolean()) {
                return null;
            }
            Type listType = new TypeToken<ArrayList<SoapboxEntry>>() {
            }.getType();
            ArrayList<SoapboxEntry> entries = new Gson().fromJson(jsonObject.get("entries"), listType);
            // A successful answer with no entries becomes an empty list, so null only ever means
            // failure.
            return entries == null ? new ArrayList<SoapboxEntry>() : entries;
        } catch (RuntimeException e) {
            LOGE(TAG, "Error parsing entries " + e.getMessage());
            return null;
        }
    }

    /**
     * The cache is updated before the database write. The key is serverId, which matches the entry
     * ids getMetadata is called with.
     */
    private void saveMetadata(SoapboxMetadata metadata) {
        synchronized (metadatas) {
            metadatas.put(metadata.serverId, metadata);
        }
        SoapboxDBAdapter.getInstance(mCon).updateOrInsert(metadata);
    }

    private static String getStringType(SoapboxEntry entry) {
        // Any entry that is not a poll is sent as "post".
        return entry.isPoll() ? "poll" : "post";
    }

    /**
     * Maps the server's error text to an error code.
     */
    private static int getServerError(JsonObject jsonResponse) {
        // A missing field, JSON null or text that matches nothing maps to 105. Example: " already
        // voted " is trimmed, matches ignoring case and gives 101.
        String error = jsonResponse.has("error") && !jsonResponse.get("error").isJsonNull() ?
                jsonResponse.get("error").getAsString().trim() : "";
        if (SERVER_ERROR_ALREADY_VOTED.equalsIgnoreCase(error)) {
            return ERROR_ALREADY_VOTED;
        } else if (SERVER_ERROR_OWN_ENTRY.equalsIgnoreCase(error)) {
            return ERROR_OWN_ENTRY;
        } else if (SERVER_ERROR_BAD_WORDS.equalsIgnoreCase(error)) {
            return ERROR_BAD_WORDS;
        }
        return ERROR_UNKNOWN;
    }

    /**
     * Registration is posted to the main thread, like CommentsManager's.
     */
    public void addListener(final SoapboxListener listener) {
        // Because registration is posted, a listener added from another thread gets only the
        // events dispatched after this task runs. A null listener is ignored.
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

    public void removeListener(final SoapboxListener listener) {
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
     * args are captured at call time and passed unchanged to every listener; for entry actions
     * args[0] is the entry.
     */
    private void dispatchOnError(final int error, final Object... args) {
        LOGI(TAG, String.format("Dispatching on error %d", error));
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (mListeners) {
                    // Index loop under the lock. A listener that calls removeListener here only
                    // posts the removal, so the list does not change during the loop.
                    for (int i = 0; i < mListeners.size(); i++) {
                        if (mListeners.get(i) != null) {
                            mListeners.get(i).onError(error, args);
                        }
                    }
                }
            }
        });
    }

    /**
     * Fired only by postEntry, after the server accepts a new post or poll.
     */
    private void dispatchOnSoapboxEntryCreated(final SoapboxEntry entry) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (mListeners) {
                    for (int i = 0; i < mListeners.size(); i++) {
                        if (mListeners.get(i) != null) {
                            mListeners.get(i).onSoapboxEntryCreated(entry);
                        }
                    }
                }
            }
        });
    }

    /**
     * Fired only by editPost, after the entry has taken the new text.
     */
    private void dispatchOnPostEdited(final SoapboxEntry entry) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (mListeners) {
                    for (int i = 0; i < mListeners.size(); i++) {
                        if (mListeners.get(i) != null) {
                            mListeners.get(i).onPostEdited(entry);
                        }
                    }
                }
            }
        });
    }

    /**
     * Fired only by getPollResult, with the entry that GetPollResultsTask returns.
     */
    private void dispatchOnPollResultReceived(final SoapboxEntry entry) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (mListeners) {
                    for (int i = 0; i < mListeners.size(); i++) {
                        if (mListeners.get(i) != null) {
                            mListeners.get(i).onPollResultReceived(entry);
                        }
                    }
                }
            }
        });
    }

    /**
     * Shared by entry up/down votes and by poll votes.
     */
    private void dispatchOnPollVoted(final SoapboxEntry entry, final boolean isUpVote) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (mListeners) {
                    for (int i = 0; i < mListeners.size(); i++) {
                        if (mListeners.get(i) != null) {
                            mListeners.get(i).onPollVoted(entry, isUpVote);
                        }
                    }
                }
            }
        });
    }

    /**
     * No-op callbacks, so listeners override only what they need. All are called on the main
     * thread.
     */
    public static class SoapboxListener {

        public void onSoapboxEntryCreated(SoapboxEntry entry) {
        }

        public void onPostEdited(SoapboxEntry entry) {
        }

        /**
         * code is one of 100 to 106. args hold the entry for errors of edit, vote, poll vote and
         * delete, and are empty for create errors and sign-in prompts.
         */
        public void onError(int code, Object... args) {
        }

        public void onPollResultReceived(SoapboxEntry entry) {
        }

        /**
         * After a successful up/down vote on an entry (isUpVote its direction) or a poll vote
         * (isUpVote true).
         */
        public void onPollVoted(SoapboxEntry entry, boolean isUpVote) {
        }
    }
}
