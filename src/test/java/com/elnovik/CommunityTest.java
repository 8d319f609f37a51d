/*
 * Drives the Community tab of MainActivity under Robolectric and checks each user action twice:
 * once on screen and once against the server's JSON API, as a separate client sees it. Every test
 * begins with openCommunity, which sets the main field that almost every helper reads. UI steps
 * work through view clicks, reflection into SwipeRefreshLayout and the shadow main looper. Server
 * checks go through feedEntry, commentsOf and post, which call endpoints under C directly with
 * HttpURLConnection. Activities started for a result follow a fixed order: click, open, act,
 * finish, then deliver. Tests that stop server.ReplacementServer restart it in a finally block so
 * later tests find it running.
 */
package com.elnovik;

import static com.elnovik.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.elnovik.fragments.CommunityFragment;
import com.elnovik.fragments.CommunityListFragment;
import com.elnovik.social.CommentsManager;
import com.elnovik.utilities.SharedPreference;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** The Community tab: mailboxes and feeds, votes, the action sheet, compose and the entry detail. */
@RunWith(RobolectricTestRunner.class)
public class CommunityTest {

    /**
     * Host and path prefix for every direct request; the scheme is added per call, with http for
     * the GET helpers and https for post.
     */
    private static final String C = "content.elnovik.example/";
    /**
     * Null until openCommunity assigns it; currentList, next, deliver and signIn all dereference
     * it.
     */
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        AppTestSupport.setUp();
    }

    // ------------------------------------------------------------------ jobs

    @Test
    public void mailboxTabsFeedsPullToRefreshAndAFailedFetch() throws Exception {
        // openCommunity returns only once the first page has rows, so the asserts below can read
        // the list at once.
        RecyclerView list = openCommunity();
        // The tab bar is taken as the second child of the app bar by position, not by id, so a
        // change in the app bar's children breaks this cast.
        TabLayout tabs = (TabLayout) ((ViewGroup) main.findViewById(R.id.appbar)).getChildAt(1);
        assertEquals(3, tabs.getTabCount());
        assertEquals("Politics", tabs.getTabAt(1).getText().toString());
        assertTrue(texts(list).contains("Which news app features"));

        // The post is made straight on the server by another identity, so the app can only show it
        // after a refresh.
        JsonObject other = login("AndroidDevice", "Anonymous", "other-device");
        other.addProperty("title", "Night market opens on Friday");
        other.addProperty("body", "Stalls from eight.");
        other.addProperty("mailbox", "General");
        post("api/ugc/create_post.json", other);
        pullToRefresh(list);
        // The new post must come back as the first row, since the feed lists newest first.
        waitFor(() -> list.getChildCount() > 1 && texts(list.getChildAt(0)).contains("Night market"));

        tabs.getTabAt(2).select();
        waitFor(() -> currentList() != null && texts(currentList()).contains("Budget Chromebook"));

        // With the server down the refresh fails; the assertions check that the old rows stay
        // visible instead of being cleared.
        server.ReplacementServer.stop();
        try {
            pullToRefresh(currentList());
            waitFor(() -> shows(main, R.string.connection_error));
            assertEquals(View.VISIBLE, currentList().getVisibility());
            assertTrue(texts(currentList()).contains("Budget Chromebook"));
        } finally {
            server.ReplacementServer.start();
        }
    }

    @Test
    public void votesOnEntriesAndPolls() throws Exception {
        RecyclerView list = openCommunity();
        signIn();
        View post = row(list, "Which news app");
        post.findViewById(R.id.action_up_vote).performClick();
        // The count changes on screen before the server confirms; the waitFor below then checks
        // that the vote reached the server.
        assertEquals("1", ((TextView) row(list, "Which news app").findViewById(R.id.action_vote_count)).getText().toString());
        waitFor(() -> feedEntry("General", "Which news app").get("upVotes").getAsInt() == 1);

        // the same identity voted down elsewhere: the server refuses the second down vote
        JsonObject id = CommentsManager.getBaseJsonObject();
        // The entry's server id is looked up by title, so this vote hits the same post that the
        // app shows.
        id.addProperty("id", feedEntry("General", "Which news app").get("postID").getAsLong());
        id.addProperty("type", "post");
        id.addProperty("up", false);
        post("api/ugc/vote_entry.json", id);
        // The app's down vote is now the second one from this identity, and the refusal must
        // appear as error_cannot_vote_twice.
        row(list, "Which news app").findViewById(R.id.action_down_vote).performClick();
        waitFor(() -> shows(main, R.string.error_cannot_vote_twice));

        // createOwnPost uses the signed-in identity from getBaseJsonObject, so this post belongs
        // to the reader and a vote on it must be refused.
        createOwnPost("My own question");
        pullToRefresh(list);
        waitFor(() -> row(list, "My own question") != null);
        row(list, "My own question").findViewById(R.id.action_up_vote).performClick();
        waitFor(() -> shows(main, R.string.error_cannot_vote_self_post));
        // The refused self vote must leave the server's count at zero.
        assertEquals(0, feedEntry("General", "My own question").get("upVotes").getAsInt());

        TabLayout tabs = (TabLayout) ((ViewGroup) main.findViewById(R.id.appbar)).getChildAt(1);
        tabs.getTabAt(2).select();
        waitFor(() -> currentList() != null && row(currentList(), "Best laptop") != null);
        // Tapping an option casts the vote; the row is re-read after each wait because rows can be
        // rebound.
        option(row(currentList(), "Best laptop"), "Budget Chromebook").performClick();
        waitFor(() -> texts(row(currentList(), "Best laptop")).contains("100%"));
        View poll = row(currentList(), "Best laptop");
        assertTrue(texts(poll).contains("0%"));
        assertTrue(texts(poll).contains("1 vote"));
        // drawableFraction is read by reflection: 1.0 means the chosen option's bar fills all of
        // its width when it holds the only vote.
        assertEquals(1.0f, (float) field(option(poll, "Budget Chromebook"), "drawableFraction"), 0.01f);
        assertEquals(1, feedEntry("Technology", "Best laptop").get("totalVotes").getAsInt());

        tabs.getTabAt(1).select();
        // Tab 1 holds a poll that is already closed, so it shows final results (75% and 25%) and
        // no vote buttons are tapped.
        waitFor(() -> currentList() != null && row(currentList(), "night buses") != null
                && texts(row(currentList(), "night buses")).contains("75%"));
        View closed = row(currentList(), "night buses");
        assertTrue(texts(closed).contains(main.getString(R.string.final_results)));
        assertTrue(texts(closed).contains("25%"));
    }

    @Test
    public void actionSheetBlocksDeletesReportsAndEdits() throws Exception {
        RecyclerView list = openCommunity();
        signIn();
        createOwnPost("Draft title to edit");
        createOwnPost("Post to delete");
        pullToRefresh(list);
        waitFor(() -> row(list, "Post to delete") != null && row(list, "Draft title") != null);

        // On the reader's own post the sheet hides block and report, and edit opens the compose
        // activity prefilled with the title.
        View sheet = openSheet(row(list, "Draft title"));
        assertEquals(View.GONE, sheet.findViewById(R.id.action_block).getVisibility());
        assertEquals(View.GONE, sheet.findViewById(R.id.action_report).getVisibility());
        sheet.findViewById(R.id.action_edit).performClick();
        ComposeSoapboxEntryActivity edit = open(ComposeSoapboxEntryActivity.class);
        EditText title = edit.findViewById(R.id.edit_title);
        assertEquals("Draft title to edit", title.getText().toString());
        title.setText("Edited title");
        edit.findViewById(R.id.button_post).performClick();
        // The edit is saved only after the compose activity finishes and deliver hands its result
        // back to main, which then shows the new title.
        waitFor(edit::isFinishing);
        deliver(edit);
        waitFor(() -> row(list, "Edited title") != null);
        assertNotNull(feedEntry("General", "Edited title"));

        sheet = openSheet(row(list, "Post to delete"));
        sheet.findViewById(R.id.action_delete).performClick();
        // Deleting must remove the row from the list and the entry from the server's feed.
        waitFor(() -> row(list, "Post to delete") == null);
        waitFor(() -> feedEntry("General", "Post to delete") == null);

        sheet = openSheet(row(list, "Which news app"));
        // On another author's post delete is hidden and report is offered; a reported post
        // disappears from the list.
        assertEquals(View.GONE, sheet.findViewById(R.id.action_delete).getVisibility());
        sheet.findViewById(R.id.action_report).performClick();
        waitFor(() -> row(list, "Which news app") == null);
        JsonObject again = CommentsManager.getBaseJsonObject();
        again.addProperty("id", feedEntry("General", "Which news app").get("postID").getAsLong());
        again.addProperty("type", "post");
        // A second report from the same identity must come back with "Already reported", which
        // proves the first one reached the server. waitFor repeats the request until that answer
        // arrives.
        waitFor(() -> "Already reported".equals(str(post("api/ugc/report_entry.json", again), "error")));

        TabLayout tabs = (TabLayout) ((ViewGroup) main.findViewById(R.id.appbar)).getChildAt(1);
        tabs.getTabAt(2).select();
        waitFor(() -> currentList() != null && row(currentList(), "Best laptop") != null);
        // Blocking the poll's author removes the row, and CommentsManager then reports
        // device-seed-tom as blocked.
        openSheet(row(currentList(), "Best laptop")).findViewById(R.id.action_block).performClick();
        waitFor(() -> row(currentList(), "Best laptop") == null);
        assertTrue(CommentsManager.getInstance(main).isCommentingUserBlocked("device-seed-tom"));
    }

    @Test
    public void composeSignsInFirstPostsPollsRefusesBadWordsAndKeepsDrafts() throws Exception {
        RecyclerView list = openCommunity();
        main.findViewById(R.id.fab).performClick();
        // With nobody logged in, the FAB starts LoginActivity in signup mode rather than opening
        // compose.
        assertEquals(LoginActivity.ACTION_SIGNUP, next(LoginActivity.class).getIntExtra("login_activity_action_type", 0));
        CommentsManager.getInstance(main).login("AndroidDevice", "Anonymous", "device-of-this-reader");
        waitFor(CommentsManager::isLoggedIn);
        main.findViewById(R.id.fab).performClick();
        Intent login = next(LoginActivity.class);
        // After an anonymous login the FAB asks for ACTION_LINK instead, so a social network must
        // be linked before posting.
        assertEquals(LoginActivity.ACTION_LINK, login.getIntExtra("login_activity_action_type", 0));
        signIn();
        // Returning RESULT_OK for the login request makes main go on to start the compose activity
        // that open picks up next.
        shadowOf(main).receiveResult(login, Activity.RESULT_OK, new Intent());

        // post: bad words refused, then posted to the top of its mailbox
        ComposeSoapboxEntryActivity compose = open(ComposeSoapboxEntryActivity.class);
        // The mailbox extra comes from the tab that was showing, here General.
        assertEquals("General", compose.getIntent().getStringExtra("mailbox"));
        ((EditText) compose.findViewById(R.id.edit_title)).setText("Weekend reading list");
        ((EditText) compose.findViewById(R.id.edit_body)).setText("What a stupid week");
        compose.findViewById(R.id.button_post).performClick();
        // A body with a bad word is refused, and the activity must stay open so the text can be
        // corrected.
        waitFor(() -> shows(compose, R.string.error_soapbox_bad_words));
        assertFalse(compose.isFinishing());
        ((EditText) compose.findViewById(R.id.edit_body)).setText("Three long reads for Sunday");
        compose.findViewById(R.id.button_post).performClick();
        waitFor(compose::isFinishing);
        deliver(compose);
        waitFor(() -> texts(list.getChildAt(0)).contains("Weekend reading list"));
        assertEquals("Three long reads for Sunday", str(feedEntry("General", "Weekend reading list"), "body"));

        // poll: an option added and removed, a duration picked
        main.findViewById(R.id.fab).performClick();
        ComposeSoapboxEntryActivity pollCompose = open(ComposeSoapboxEntryActivity.class);
        pollCompose.findViewById(R.id.icon_poll).performClick();
        ViewGroup options = pollCompose.findViewById(R.id.options_container);
        // Switching to a poll starts with two option fields; adding one gives three, and clearing
        // the middle one leaves Trains and Bikes.
        assertEquals(2, options.getChildCount());
        pollCompose.findViewById(R.id.icon_add_option).performClick();
        assertEquals(3, options.getChildCount());
        String[] texts = {"Trains", "Buses", "Bikes"};
        for (int i = 0; i < 3; i++) ((EditText) options.getChildAt(i).findViewById(R.id.edit_option)).setText(texts[i]);
        options.getChildAt(1).findViewById(R.id.icon_clear_option).performClick();
        assertEquals(2, options.getChildCount());
        ((EditText) pollCompose.findViewById(R.id.edit_title)).setText("How do you commute?");
        pollCompose.findViewById(R.id.container_poll_duration).performClick();
        // The main looper is idled so the duration picker dialog is shown before its list is
        // clicked.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        shadowOf(picker.getListView()).performItemClick(3);
        assertEquals("1d", ((TextView) pollCompose.findViewById(R.id.text_poll_length)).getText().toString().trim());
        pollCompose.findViewById(R.id.button_post).performClick();
        waitFor(pollCompose::isFinishing);
        deliver(pollCompose);
        waitFor(() -> texts(list.getChildAt(0)).contains("How do you commute?"));
        JsonObject poll = feedEntry("General", "How do you commute?");
        assertEquals("[\"Trains\",\"Bikes\"]", poll.get("options").toString());
        long left = poll.get("expirationDate").getAsLong();
        // expirationDate is read as seconds left: 86400 is one day, and the lower bound of 86000
        // allows for the time the round trip took.
        assertTrue(left > 86000 && left <= 86400);

        // draft: saved on leaving, restored (a poll can still be made of it), discarded from the menu
        main.findViewById(R.id.fab).performClick();
        ComposeSoapboxEntryActivity draft = open(ComposeSoapboxEntryActivity.class);
        ((EditText) draft.findViewById(R.id.edit_title)).setText("Half a thought");
        ((EditText) draft.findViewById(R.id.edit_body)).setText("to be continued");
        // Finishing without posting stands for Back; deliver then lets main show last_draft_saved.
        draft.finish(); // Back
        deliver(draft);
        waitFor(() -> shows(main, R.string.last_draft_saved));
        main.findViewById(R.id.fab).performClick();
        ComposeSoapboxEntryActivity restored = open(ComposeSoapboxEntryActivity.class);
        assertEquals("Half a thought", ((EditText) restored.findViewById(R.id.edit_title)).getText().toString());
        assertEquals("to be continued", ((EditText) restored.findViewById(R.id.edit_body)).getText().toString());
        assertEquals(main.getString(R.string.saved_draft), restored.getSupportActionBar().getSubtitle().toString());
        // The restored draft still offers two option fields, so it can still be turned into a
        // poll.
        assertEquals(2, ((ViewGroup) restored.findViewById(R.id.options_container)).getChildCount());
        shadowOf(restored).clickMenuItem(R.id.menu_clear);
        assertEquals("", ((EditText) restored.findViewById(R.id.edit_title)).getText().toString());
        // Clearing from the menu empties the fields and also stores an empty sp_draft.
        assertEquals("", SharedPreference.readString("sp_draft", ""));
    }

    @Test
    public void entryDetailWithItsComments() throws Exception {
        RecyclerView list = openCommunity();
        signIn();
        long postId = feedEntry("General", "Which news app").get("postID").getAsLong();
        // The login identity returned here is reused as the body for this comment and, further
        // down, for the long post.
        JsonObject other = login("AndroidDevice", "Anonymous", "commenting-device");
        other.addProperty("body", "I use the saved items too");
        other.addProperty("forArticle", postId);
        post("api/post_comment.json?type=post", other);

        // Tapping the row opens DetailedSoapboxActivity, and its list must show both the other
        // device's comment and the post's own text.
        row(list, "Which news app").performClick();
        DetailedSoapboxActivity detail = open(DetailedSoapboxActivity.class);
        RecyclerView comments = detail.findViewById(R.id.recycler_view);
        waitFor(() -> texts(comments).contains("I use the saved items too") && texts(comments).contains("Curious what the rest"));

        ((EditText) detail.findViewById(R.id.enter_comment)).setText("Mostly the summary here");
        detail.findViewById(R.id.send_comment).performClick();
        waitFor(() -> row(comments, "Mostly the summary here") != null);
        // The reader's comment must appear in the list and also in the server's raw comments JSON.
        assertTrue(commentsOf("post", postId).contains("Mostly the summary here"));

        View theirs = row(comments, "I use the saved items too");
        theirs.findViewById(R.id.upvote).performClick();
        // The upvote is checked by searching for the substring in the raw JSON, not by parsing it.
        waitFor(() -> commentsOf("post", postId).contains("\"upVotes\":1"));
        theirs.findViewById(R.id.reply).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // The reply dialog is a DialogFragment found by its tag; its EditText is found by walking
        // the view tree.
        android.app.Dialog reply = ((android.support.v4.app.DialogFragment) detail.getSupportFragmentManager().findFragmentByTag("CommentReplyDialog")).getDialog();
        EditText replyText = findEditText(reply.getWindow().getDecorView());
        replyText.setText("Same here");
        reply.findViewById(R.id.send_comment).performClick();
        waitFor(() -> commentsOf("post", postId).contains("Same here"));

        row(comments, "Mostly the summary here").findViewById(R.id.extra_action).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> row(comments, "Mostly the summary here") == null && !commentsOf("post", postId).contains("Mostly the summary"));

        row(comments, "I use the saved items too").findViewById(R.id.extra_action).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        JsonObject again = CommentsManager.getBaseJsonObject();
        // The re-sent report uses the id of the first entry in the server's comments array.
        long commentId = JsonParser.parseString(commentsOf("post", postId)).getAsJsonObject().getAsJsonArray("comments").get(0).getAsJsonObject().get("id").getAsLong();
        waitFor(() -> "Already reported".equals(str(post("api/report_abuse/" + commentId + ".json?type=post", again), "error")));

        // the comments button opens the detail scrolled to the comments (below a long post)
        other.addProperty("title", "A very long story");
        // 120 NUL characters each replaced by a 24-character sentence make a body of 2880
        // characters, long enough to push the comments below the first screen.
        other.addProperty("body", new String(new char[120]).replace("\0", "Long line of the story. "));
        other.addProperty("mailbox", "General");
        // other still carries forArticle from the earlier comment; the create_post request is sent
        // with it.
        long longId = post("api/ugc/create_post.json", other).getAsJsonObject("post").get("postID").getAsLong();
        other.addProperty("body", "First comment on the long story");
        other.addProperty("forArticle", longId);
        post("api/post_comment.json?type=post", other);
        pullToRefresh(list);
        waitFor(() -> row(list, "A very long story") != null);
        row(list, "A very long story").findViewById(R.id.action_comments).performClick();
        DetailedSoapboxActivity longDetail = open(DetailedSoapboxActivity.class);
        RecyclerView longList = longDetail.findViewById(R.id.recycler_view);
        waitFor(() -> longList.getAdapter().getItemCount() > 1 && texts(longList).contains("First comment on the long story"));
        // The comments button must leave item 1, the first comment after the post at position 0,
        // as the first fully visible row.
        assertEquals(1, ((LinearLayoutManager) longList.getLayoutManager()).findFirstCompletelyVisibleItemPosition());
    }

    // ------------------------------------------------------------------ helpers

    private RecyclerView openCommunity() throws Exception {
        // Sets main for every helper; a test must call this before any of them.
        main = AppTestSupport.launchMain().get();
        main.findViewById(R.id.nav_community).performClick();
        // Waits until the visible page's RecyclerView exists and has laid out at least one row.
        waitFor(() -> currentList() != null && currentList().getChildCount() > 0);
        return currentList();
    }

    /**
     * Returns null while the CommunityFragment, its visible page or that page's view is not there
     * yet. Callers poll it, so each use is guarded by a null check. If several CommunityFragments
     * are listed, the last one wins.
     */
    private RecyclerView currentList() {
        CommunityFragment community = null;
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof CommunityFragment) community = (CommunityFragment) f;
        }
        CommunityListFragment page = community == null ? null : community.getCurrentVisibleFragment();
        return page == null || page.getView() == null ? null : page.getView().findViewById(R.id.recycler_view);
    }

    /** The user pulls the list down. */
    private static void pullToRefresh(RecyclerView list) throws Exception {
        // The list's direct parent is assumed to be the SwipeRefreshLayout. Its private listener
        // is called directly, the same call a finished pull gesture makes.
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) list.getParent();
        ((SwipeRefreshLayout.OnRefreshListener) field(swipe, "mListener")).onRefresh();
    }

    /** Signs in with a social network (its SDK is a stand-in here, so the app's login call is made directly). */
    private void signIn() throws Exception {
        // The terms flag and ANDROID_ID are set before the login call.
        SharedPreference.writeBoolean("comments_tos", true);
        android.provider.Settings.Secure.putString(main.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID, "5f0c2a9d81e4b7c3");
        final boolean[] loggedIn = {false};
        CommentsManager.getInstance(main).addListener(new CommentsManager.BaseCommentListener() {
            @Override
            public void onLogin(boolean isSilentLogin, boolean isUserLogin, java.util.ArrayList<com.elnovik.model.LoginIdentity> identities) {
                loggedIn[0] = true;
            }
        });
        // Pending main-thread work runs before login, so the listener is in place when the login
        // answer arrives.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        CommentsManager.getInstance(main).login("Twitter", "reader-token", "reader-secret");
        // The wait passes only when the listener fired, the manager reports a login, and the
        // network is Twitter.
        waitFor(() -> loggedIn[0] && CommentsManager.isLoggedIn() && "Twitter".equals(CommentsManager.getNetworkName()));
    }

    private void createOwnPost(String title) throws Exception {
        // Posts on the server with the signed-in identity, so the entry belongs to the reader; the
        // list shows it only after a refresh.
        JsonObject body = CommentsManager.getBaseJsonObject();
        body.addProperty("title", title);
        body.addProperty("body", "Body of " + title);
        body.addProperty("mailbox", "General");
        post("api/ugc/create_post.json", body);
    }

    private View openSheet(View row) throws Exception {
        // The sheet opens as a dialog; idling the main looper lets it appear before the shown
        // dialogs are scanned.
        row.findViewById(R.id.action_expand).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        View sheet = null;
        for (android.app.Dialog dialog : ShadowDialog.getShownDialogs()) {
            // Only dialogs still showing count, so sheets dismissed earlier in the test are
            // skipped. Returns null if none holds R.id.bottom_sheet.
            if (dialog.isShowing() && dialog.findViewById(R.id.bottom_sheet) != null) sheet = dialog.findViewById(R.id.bottom_sheet);
        }
        return sheet;
    }

    /** The activity that main (or one of its fragments) started last for a result. */
    private Intent next(Class<? extends Activity> expected) {
        // getNextStartedActivityForResult takes the intent off Robolectric's queue, so each start
        // can be read only once, either here or through open.
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private <T extends Activity> T open(Class<T> expected) {
        // setup runs create, start and resume on the activity built from the intent main started.
        return org.robolectric.Robolectric.buildActivity(expected, next(expected)).setup().get();
    }

    /** Hands the result of a finished activity back to main, as the system does. */
    private void deliver(Activity finished) {
        // The result is matched to main's pending request by the finished activity's intent.
        // Idling then lets main handle it, for example by refreshing or showing a Snackbar.
        shadowOf(main).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** The row that shows the text, scrolling the list to it. */
    private static View row(RecyclerView list, String text) {
        // p = -1 checks the rows already laid out before any scrolling. Each later pass scrolls to
        // p and forces measure and layout at the current size so the rows bind at once. With 5
        // items there are at most 6 passes. Returns null for a null list or when no row contains
        // the text.
        for (int p = -1; list != null && p < list.getAdapter().getItemCount(); p++) {
            if (p >= 0) {
                list.scrollToPosition(p);
            }
            if (list.getWidth() > 0) {
                list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
                list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
            }
            for (int i = 0; i < list.getChildCount(); i++) {
                if (texts(list.getChildAt(i)).contains(text)) return list.getChildAt(i);
            }
        }
        return null;
    }

    private static View option(View pollRow, String text) {
        // Matches option labels exactly, unlike row's substring match, and returns null if no
        // label matches.
        ViewGroup options = pollRow.findViewById(R.id.container_poll_options);
        for (int i = 0; i < options.getChildCount(); i++) {
            TextView option = options.getChildAt(i).findViewById(R.id.text_option);
            if (text.equals(option.getText().toString())) return option;
        }
        return null;
    }

    /** Shown on screen, e.g. in a Snackbar (time runs on, so that an earlier Snackbar makes way). */
    private static boolean shows(Activity activity, int text) {
        // Each call moves the main looper on 400 ms, so repeated calls inside waitFor let older
        // Snackbars time out and newer ones show.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(400));
        return texts(activity.getWindow().getDecorView()).contains(activity.getString(text));
    }

    private static String texts(View v) {
        // Collects the text of the view and its visible descendants depth first, each followed by
        // '|', so callers can search with contains. The root's own visibility is not checked.
        StringBuilder sb = new StringBuilder();
        if (v instanceof TextView) sb.append(((TextView) v).getText()).append('|');
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                if (g.getChildAt(i).getVisibility() == View.VISIBLE) sb.append(texts(g.getChildAt(i)));
            }
        }
        return sb.toString();
    }

    private static EditText findEditText(View v) {
        // Depth first: returns the first EditText found, or null.
        if (v instanceof EditText) return (EditText) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                EditText found = findEditText(((ViewGroup) v).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    private static Object field(Object target, String name) throws Exception {
        // Walks up the superclasses because a private field is declared only on the class that
        // owns it, such as SwipeRefreshLayout's mListener. Throws NoSuchFieldException when no
        // class in the chain has it.
        for (Class<?> k = target.getClass(); k != null; k = k.getSuperclass()) {
            try {
                Field f = k.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(target);
            } catch (NoSuchFieldException ignored) {
            }
        }
        throw new NoSuchFieldException(name);
    }

    // ------------------------------------------------------------------ the server, as another client sees it

    private static JsonObject feedEntry(String mailbox, String title) throws Exception {
        // Reads the mailbox's feed as another client would and returns the first entry whose title
        // contains the given text, or null if none does.
        JsonArray entries = JsonParser.parseString(http("GET", "http://" + C + "api/en/ugc.json?mailbox=" + mailbox, null))
                .getAsJsonObject().getAsJsonArray("entries");
        for (JsonElement e : entries) {
            if (str(e.getAsJsonObject(), "title").contains(title)) return e.getAsJsonObject();
        }
        return null;
    }

    private static String commentsOf(String type, long id) throws Exception {
        // Returns the raw JSON text so tests can check it with substring searches.
        return http("GET", "http://" + C + "api/" + type + "_get_comments/" + id + ".json", null);
    }

    private static JsonObject login(String network, String token, String secret) throws Exception {
        JsonObject body = new JsonObject();
        body.addProperty("networkName", network);
        body.addProperty("accessToken", token);
        body.addProperty("accessSecret", secret);
        // Logs in as another identity and returns an object holding networkName, userName and
        // serverKey from the answer, ready to be extended into a request body.
        JsonObject answer = post("api2/login_for_comments.json", body);
        JsonObject id = new JsonObject();
        id.addProperty("networkName", network);
        id.addProperty("userName", str(answer, "userName"));
        id.addProperty("serverKey", str(answer, "serverKey"));
        return id;
    }

    private static JsonObject post(String path, JsonObject body) throws Exception {
        // Error answers are parsed too, because http reads the error stream for them; that is how
        // the "Already reported" error field is read.
        return JsonParser.parseString(http("POST", "https://" + C + path, body.toString())).getAsJsonObject();
    }

    private static String str(JsonObject o, String key) {
        // Returns null for a null object, a missing key or a JSON null, so callers can compare
        // with "x".equals(...) without checks.
        return o == null || !o.has(key) || o.get(key).isJsonNull() ? null : o.get(key).getAsString();
    }

    private static String http(String method, String url, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setRequestMethod(method);
        // A body is written only for requests that have one; the GET helpers pass null.
        if (body != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        // Status 400 and above is read from the error stream, so a 4xx answer still returns its
        // JSON text instead of throwing.
        try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
