/*
 * Robolectric tests drive the article comments screen the way a user would and check both what the
 * list shows and what the content server stored. Each test starts signed out, and the sign-in
 * helper turns a signed-in Twitter account into a comments login. openFirstArticle goes from the
 * feed to the first article and waits for its cluster comments to load. row, text and shows then
 * read the screen, while server and serverComment ask the server directly, so the same action can
 * be checked on both sides. The ad test needs no screen; it builds comment rows and asks the ad
 * consumer where an ad goes.
 */
package com.elnovik;

import static com.elnovik.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.elnovik.model.Comment;
import com.elnovik.nfa.CommentsAdConsumerV2;
import com.elnovik.social.CommentsManager;
import com.elnovik.social.SocialManager;
import com.elnovik.utilities.SharedPreference;
import com.elnovik.viewadapters.v2.recyclermodels.CommentModel;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.twitter.sdk.android.core.TwitterCore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Scanner;

/** Comments on an article: the list, posting, replying, votes, report, delete, block, the feed card; the errors shown. */
@RunWith(RobolectricTestRunner.class)
public class CommentsTest {

    @Before
    public void setUp() throws Exception {
        AppTestSupport.setUp();
        // Logging out of Twitter here is what lets commentErrorsAreShown meet the sign-in dialog
        // first.
        TwitterCore.getInstance().logOut();
    }

    /** The test plays a signed-in Twitter account; the app logs in to comments with it. */
    static void signInWithTwitter(String user, boolean acceptTerms) throws Exception {
        SignInTest.twitter(user);
        // The stored acceptance must be written before login, because the error test relies on a
        // false value to reach the terms dialog.
        SharedPreference.writeBoolean("comments_tos", acceptTerms);
        CommentsManager.getInstance(RuntimeEnvironment.getApplication()).login(SocialManager.getInstance().getTwitterSocial());
        // Login finishes asynchronously, so callers only continue once the manager reports a
        // session.
        waitFor(CommentsManager::isLoggedIn);
    }

    /** A call to the replacement server (GET without a body), as another user's app would make it. */
    static JsonObject server(String path, String body) throws Exception {
        // The scheme depends on whether a body is sent: plain http for reads and https for posts.
        HttpURLConnection c = (HttpURLConnection) new URL((body == null ? "http" : "https") + "://content.elnovik.example/" + path).openConnection();
        if (body != null) {
            c.setDoOutput(true);
            // Setting doOutput makes the connection send a POST, and the body is written as UTF-8
            // JSON to match this header.
            c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        try (InputStream in = c.getInputStream()) {
            // The "\A" delimiter makes the Scanner return the whole stream as one token. An empty
            // response makes next() throw, and a reply that is not a JSON object makes
            // getAsJsonObject throw.
            return new JsonParser().parse(new Scanner(in, "UTF-8").useDelimiter("\\A").next()).getAsJsonObject();
        }
    }

    /** The server's comment with this body on the item (replies included), or null. */
    static JsonObject serverComment(long itemId, String body) throws Exception {
        // The cluster answer can hold several items, so only the one whose itemID equals the asked
        // id is searched.
        for (JsonElement item : server("api3/get_cluster_comments/" + itemId + ".json", null).getAsJsonArray("items")) {
            if (item.getAsJsonObject().get("itemID").getAsLong() == itemId) {
                for (JsonElement c : item.getAsJsonObject().getAsJsonArray("comments")) {
                    if (c.getAsJsonObject().get("body").getAsString().equals(body)) return c.getAsJsonObject();
                    // Replies are searched one level deep only. If two comments share a body, the
                    // first found wins.
                    for (JsonElement r : c.getAsJsonObject().getAsJsonArray("replies")) {
                        if (r.getAsJsonObject().get("body").getAsString().equals(body)) return r.getAsJsonObject();
                    }
                }
            }
        }
        return null;
    }

    /** Opens the first feed card's article (100101, cluster 1001) as a user would and waits for its comments. */
    static ItemViewActivity openFirstArticle(String[] card) throws Exception {
        MainActivity main = AppTestSupport.launchMain().get();
        final RecyclerView feed = main.findViewById(R.id.recycler_view);
        // The first card's comment text is read asynchronously, so waiting only for a child view
        // would read an empty string.
        waitFor(() -> feed.getChildCount() > 0 && text(feed.getChildAt(0), R.id.comment).length() > 0);
        card[0] = text(feed.getChildAt(0), R.id.comment);
        card[1] = text(feed.getChildAt(0), R.id.text_comments_count);
        feed.getChildAt(0).findViewById(R.id.parent).performClick();
        final ItemViewActivity item = AppTestSupport.follow(main, ItemViewActivity.class).get();
        // The article page is usable only after cluster 1001's comments are cached in the manager.
        waitFor(() -> CommentsManager.getInstance(item).getClusterComments(1001) != null);
        return item;
    }

    /** The shown comment row with this text (the list is scrolled to it), or null. */
    static View row(RecyclerView list, String text) {
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            // Scrolling alone binds no holder under Robolectric. The explicit measure and layout
            // at a fixed 1080 by 1920 size give position i a bound view holder.
            list.scrollToPosition(i);
            list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 1080, 1920);
            RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(i);
            // A position may have no holder, or a holder without a comment view (such as an ad or
            // header row). Both are skipped instead of failing.
            TextView comment = holder == null ? null : (TextView) holder.itemView.findViewById(R.id.comment);
            if (comment != null && comment.getText().toString().equals(text)) return holder.itemView;
        }
        return null;
    }

    static String text(View row, int id) {
        // The id must name a TextView inside the row, or the cast or the null view throws.
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * Only the most recently shown dialog is touched, so it must be an AlertDialog already on
     * screen.
     */
    static void clickDialogButton(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
    }

    /** True when a TextView in the activity's window shows a text that starts so (snackbars included). */
    static boolean shows(Activity activity, String text) {
        return shows(activity.getWindow().getDecorView(), text);
    }

    static boolean shows(View v, String text) {
        // The view tree is searched depth first with a prefix match, so a message with text
        // appended after a known part still counts.
        if (v instanceof TextView && ((TextView) v).getText().toString().startsWith(text)) return true;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) if (shows(((ViewGroup) v).getChildAt(i), text)) return true;
        return false;
    }

    @Test
    public void commentsOnAnArticle() throws Exception {
        signInWithTwitter("alice", true);
        final ItemViewActivity item = openFirstArticle(new String[2]);
        final RecyclerView list = item.findViewById(R.id.recycler_view);
        // the reply comes flattened under its parent
        View maria = row(list, "The summit results look more modest than announced.");
        // Maria's top-level comment is expected to start at a count of 3 before any vote.
        assertEquals("3", text(maria, R.id.action_vote_count));
        assertTrue(text(row(list, "Modest, but still the first deal in years."), R.id.metadata).contains("> Maria K"));

        // post from the comment box
        ((EditText) item.findViewById(R.id.enter_comment)).setText("Good to see a deal at last");
        item.findViewById(R.id.send_comment).performClick();
        waitFor(() -> row(list, "Good to see a deal at last") != null);
        assertEquals("", ((EditText) item.findViewById(R.id.enter_comment)).getText().toString());
        // serverComment reads the server directly, so this checks that the post went out under the
        // Twitter network and not only into the local list.
        assertEquals("Twitter", serverComment(100101, "Good to see a deal at last").get("authorNetwork").getAsString());

        // reply through the reply dialog
        row(list, "The summit results look more modest than announced.").findViewById(R.id.reply).performClick();
        waitFor(() -> true);
        // The reply box lives in a dialog fragment found by its tag, so its views are reached
        // through getDialog().
        DialogFragment reply = (DialogFragment) item.getSupportFragmentManager().findFragmentByTag("CommentReplyDialog");
        ((EditText) reply.getDialog().findViewById(R.id.enter_comment)).setText("Modest is still a start");
        reply.getDialog().findViewById(R.id.send_comment).performClick();
        waitFor(() -> row(list, "Modest is still a start") != null);
        JsonObject parent = serverComment(100101, "The summit results look more modest than announced.");
        // The reply must appear in the parent's replies array on the server, not as a new
        // top-level comment.
        assertTrue(parent.getAsJsonArray("replies").toString().contains("Modest is still a start"));

        // up vote: the row shows the server's new count
        row(list, "The summit results look more modest than announced.").findViewById(R.id.upvote).performClick();
        waitFor(() -> "4".equals(text(row(list, "The summit results look more modest than announced."), R.id.action_vote_count)));
        // The row shows 4 while the server's upVotes field is 5, so the figure shown on screen is
        // not the raw upVotes value.
        assertEquals(5, serverComment(100101, "The summit results look more modest than announced.").get("upVotes").getAsInt());
        row(list, "Modest, but still the first deal in years.").findViewById(R.id.down_vote).performClick();
        waitFor(() -> "1".equals(text(row(list, "Modest, but still the first deal in years."), R.id.action_vote_count)));

        // delete own comment (confirmed)
        View own = row(list, "Good to see a deal at last");
        // For the user's own comment the extra action is labelled delete. Other users' rows use it
        // for report and block.
        assertEquals(item.getString(R.string.delete), text(own, R.id.extra_action));
        own.findViewById(R.id.extra_action).performClick();
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        // Deletion is awaited on both sides: gone from the list and gone from the server.
        waitFor(() -> row(list, "Good to see a deal at last") == null && serverComment(100101, "Good to see a deal at last") == null);

        // report Tom's reply: gone from the list, and filtered out when the comments come again
        row(list, "Modest, but still the first deal in years.").findViewById(R.id.extra_action).performClick();
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> row(list, "Modest, but still the first deal in years.") == null);

        // block Maria: her comments go, and stay filtered
        row(list, "The summit results look more modest than announced.").findViewById(R.id.extra_action).performClick();
        // In the same dialog, the negative button blocks the author, while the positive button
        // reports the comment.
        clickDialogButton(DialogInterface.BUTTON_NEGATIVE);
        waitFor(() -> row(list, "The summit results look more modest than announced.") == null);
        // The blocked list stores the author's id, not the display name shown in the row.
        assertTrue(SharedPreference.readStringList("blocked_commenting_users").contains("device-seed-maria"));

        item.finish();
        // the feed card shows the latest comment and the count; the list keeps the filtered comments out
        String[] card = new String[2];
        RecyclerView list2 = openFirstArticle(card).findViewById(R.id.recycler_view);
        // The card shows the newest comment that remains, which is the reply, because the user's
        // own post was deleted.
        assertEquals("Modest is still a start", card[0]);
        assertTrue(card[1].startsWith("3"));
        // Maria's comment still exists on the server. Only the block keeps it out of the reopened
        // list.
        assertNotNull(serverComment(100101, "The summit results look more modest than announced."));
        assertNull(row(list2, "The summit results look more modest than announced."));
        assertNull(row(list2, "Modest, but still the first deal in years."));
    }

    @Test
    public void anAdFollowsTheSeventhCommentWhenItsRepliesAreNotListed() {
        // as after the replies' author was blocked
        List rows = new ArrayList();
        for (int id = 1; id <= 7; id++) {
            // Gson parses the unquoted keys leniently. Only comment 7 gets a reply, which the row
            // list leaves out, as if its author had been blocked.
            Comment comment = new Gson().fromJson("{id:" + id + (id == 7 ? ",replies:[{id:70}]" : "") + "}", Comment.class);
            rows.add(new CommentModel(RuntimeEnvironment.getApplication(), comment, null, null, Comment.TYPE_ARTICLE));
        }
        // Seven rows with the reply not listed give one ad position, 7, right after the seventh
        // comment.
        assertEquals(Collections.singletonList(7), new CommentsAdConsumerV2(null).getPositions(rows, new ArrayList<>()));
    }

    @Test
    public void commentErrorsAreShown() throws Exception {
        // not signed in: the sign-in dialog
        ItemViewActivity item = openFirstArticle(new String[2]);
        EditText box = item.findViewById(R.id.enter_comment);
        box.setText("Hello there");
        item.findViewById(R.id.send_comment).performClick();
        // With no session, sending opens the login dialog, which must be dismissed before the test
        // signs in.
        waitFor(() -> item.getSupportFragmentManager().findFragmentByTag("CommentLogin") != null);
        ((DialogFragment) item.getSupportFragmentManager().findFragmentByTag("CommentLogin")).dismiss();

        // signed in, terms not accepted: the terms dialog, whose OK stores the acceptance
        signInWithTwitter("bob", false);
        item.findViewById(R.id.send_comment).performClick();
        waitFor(() -> item.getSupportFragmentManager().findFragmentByTag("tos") != null);
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        // Pressing OK on the terms dialog must persist acceptance before the next post can go
        // through.
        waitFor(CommentsManager::isTOSAccepted);

        // bad words: refused by the server and shown; the text stays
        box.setText("What an idiot deal");
        item.findViewById(R.id.send_comment).performClick();
        waitFor(() -> shows(item, item.getString(R.string.error_soapbox_bad_words)));
        assertEquals("What an idiot deal", box.getText().toString());
        // The refused text stays in the box and is never stored on the server.
        assertNull(serverComment(100101, "What an idiot deal"));

        // banned: five readers report bob's comment, the next post answers with the ban's end
        box.setText("A fair deal");
        item.findViewById(R.id.send_comment).performClick();
        // An emptied box is the sign that the post succeeded, so its server id can be read next.
        waitFor(() -> box.getText().length() == 0);
        long id = serverComment(100101, "A fair deal").get("id").getAsLong();
        for (int i = 0; i < 5; i++) {
            // Each of the five readers logs in as a separate anonymous device account, reader0 to
            // reader4. Their login answer, with networkName added, becomes the body of the report
            // request.
            JsonObject reader = server("api2/login_for_comments.json", "{networkName:'AndroidDevice',accessToken:'Anonymous',accessSecret:'reader" + i + "'}");
            reader.addProperty("networkName", "AndroidDevice");
            assertTrue(server("api/report_abuse/" + id + ".json", reader.toString()).get("success").getAsBoolean());
        }
        box.setText("Another comment");
        item.findViewById(R.id.send_comment).performClick();
        // The banned message is formatted with an empty argument and trimmed, leaving a prefix
        // that matches whatever ban end the server appends.
        waitFor(() -> shows(item, item.getString(R.string.banned, "").trim()));
        assertEquals("Another comment", box.getText().toString());
    }
}
