/*
 * Tests the user's profile, the Notifications tab and profile-driven feed cards. The app runs
 * under Robolectric while a second client acts on the server through post(). GrowTest shares the
 * static helpers: signIn logs in anonymously through CommentsManager and returns identity fields
 * that other calls splice into JSON bodies. comment earns two badges, withText and row search the
 * view tree, and idle advances the main looper. Each test follows the same order: set up server
 * state, launch MainActivity, wait for the asynchronous UI, then click and check the intents,
 * drawables, badge counts and saved data.
 */
package com.elnovik;

import static com.elnovik.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.support.design.widget.BottomNavigationView;
import android.support.design.widget.TabLayout;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.elnovik.fragments.EditTaglineDialog;
import com.elnovik.grow.GPlusItem;
import com.elnovik.grow.massiveinvite.MassiveInvitePromoter;
import com.elnovik.social.CommentsManager;
import com.elnovik.utilities.SharedPreference;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** User profile, Notifications tab and the profile's in-feed cards against the replacement server. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

    @Before
    public void setUp() throws Exception {
        AppTestSupport.setUp();
    }

    /** Signs in anonymously through the app's login (the device id is the secret); returns the identity's JSON fields. */
    static String signIn(String device, String nick) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The device id becomes ANDROID_ID before login, so the login and the secret passed below
        // use the same value.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, device);
        CommentsManager.getInstance(app).login(true, CommentsManager.NETWORK_ANONYMOUS, nick, device);
        // Login completes asynchronously, so the user name and key are read only once it reports
        // success.
        waitFor(CommentsManager::isLoggedIn);
        return identity(CommentsManager.getUserName(), CommentsManager.getServerKey());
    }

    static String identity(String userName, String serverKey) {
        // The values are inserted unescaped, so they must not contain quotes or backslashes.
        return "\"networkName\":\"AndroidDevice\",\"userName\":\"" + userName + "\",\"serverKey\":\"" + serverKey + "\"";
    }

    /** What another client does on the server (content host). */
    static JsonObject post(String path, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("https://content.elnovik.example/" + path).openConnection();
        // Enabling output makes HttpURLConnection send a POST.
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json");
        try (OutputStream o = c.getOutputStream()) {
            o.write(body.getBytes("UTF-8"));
        }
        // getInputStream sends the request and throws on an error status, so a failed call fails
        // the test. The response must be a JSON object.
        try (InputStream in = c.getInputStream()) {
            return JsonParser.parseString(new String(in.readAllBytes(), "UTF-8")).getAsJsonObject();
        }
    }

    /** Two comments give 10 points: the Reader and Commenter badges. Returns the first comment's id. */
    static long comment(String me) throws Exception {
        // Only the first comment's id is kept; the second comment serves only to earn the points.
        long id = post("api/post_comment.json", "{" + me + ",\"forArticle\":100101,\"body\":\"Good summary\"}")
                .getAsJsonObject("comment").get("id").getAsLong();
        post("api/post_comment.json", "{" + me + ",\"forArticle\":100201,\"body\":\"Long night\"}");
        return id;
    }

    static void idle(Duration d) {
        // Advances the main looper's clock by d and runs every task that falls due in that time.
        shadowOf(Looper.getMainLooper()).idleFor(d);
    }

    /**
     * Searches depth first in layout order, so get(0) is the first match on screen. A matching
     * TextView is collected without searching below it, and ViewGroups are not matched themselves.
     */
    static List<View> withText(View root, String part) {
        List<View> out = new ArrayList<>();
        if (root instanceof TextView && ((TextView) root).getText().toString().contains(part)) {
            out.add(root);
        } else if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                out.addAll(withText(((ViewGroup) root).getChildAt(i), part));
            }
        }
        return out;
    }

    /** The row (R.id.container) of the list that holds the text. */
    static View row(View list, String text) {
        // Throws if the text is missing, and also if no ancestor has the container id, because the
        // climb then reaches a non-View parent.
        View v = withText(list, text).get(0);
        while (v.getId() != R.id.container) {
            v = (View) v.getParent();
        }
        return v;
    }

    static TextView notificationsBadge(MainActivity main) {
        ViewGroup item = main.findViewById(R.id.nav_notifications);
        // The count badge is the item's last child once added; before that the last child is not a
        // TextView and the method returns null.
        View last = item.getChildAt(item.getChildCount() - 1);
        return last instanceof TextView ? (TextView) last : null;
    }

    static RecyclerView notificationsList(MainActivity main) {
        BottomNavigationView nav = main.findViewById(R.id.bottom_navigation);
        nav.setSelectedItemId(R.id.nav_notifications);
        // Lets the fragment transaction commit so that the lookup by the localized tab title finds
        // the page.
        idle(Duration.ofMillis(100));
        View page = main.getSupportFragmentManager().findFragmentByTag(main.getString(R.string.notifications)).getView();
        return page.findViewById(R.id.recycler_view);
    }

    static int background(View v) {
        // Identifies a background by the resource it was inflated from, so the seen and unseen
        // drawables can be told apart.
        return shadowOf(v.getBackground()).getCreatedFromResId();
    }

    @Test
    public void notificationsTabCountsNewRowsOpensThemAndMarksThem() throws Exception {
        String me = signIn("device-notif", "Nora");
        long first = comment(me);
        // A second user logs in straight through the API, using an access token and secret instead
        // of the app's login.
        JsonObject ben = post("api2/login_for_comments.json", "{\"networkName\":\"AndroidDevice\",\"accessToken\":\"Ben\",\"accessSecret\":\"device-ben\"}");
        // A reply to the first comment gives the signed-in user a reply notification.
        post("api/post_reply/" + first + ".json", "{" + identity(ben.get("userName").getAsString(), ben.get("serverKey").getAsString())
                + ",\"forArticle\":100101,\"body\":\"Agreed\"}");

        ActivityController<MainActivity> controller = AppTestSupport.launchMain();
        MainActivity main = controller.get();
        // Two badges and one reply are new.
        waitFor(() -> notificationsBadge(main) != null && "3".equals(notificationsBadge(main).getText().toString()));

        RecyclerView list = notificationsList(main);
        waitFor(() -> withText(list, "Ben").size() == 1 && withText(list, "Commenter").size() == 1
                && withText(list, "Leaders reach first climate deal").size() > 0);
        // New rows are drawn with the unseen background until they are opened.
        assertEquals(R.drawable.engagement_container_unseen, background(row(list, "Ben")));

        row(list, "Ben").performClick();
        Intent reply = shadowOf(main).getNextStartedActivity();
        assertEquals(ItemViewActivity.class.getName(), reply.getComponent().getClassName());
        // Back on the tab the clicked row is drawn as seen; the others stay new.
        controller.pause().resume();
        // Pausing and resuming redraws the tab's rows; the idle lets that rebind run.
        idle(Duration.ofMillis(100));
        assertEquals(R.drawable.engagement_container_seen, background(row(list, "Ben")));
        assertEquals(R.drawable.engagement_container_unseen, background(row(list, "Commenter")));

        // Takes the first article title in the list and climbs to its row, as row() does.
        View article = list.findViewById(R.id.text_title);
        while (article.getId() != R.id.container) {
            article = (View) article.getParent();
        }
        article.performClick();
        assertEquals(ItemViewActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        // Leaving the tab marks the rows seen: the next polling finds none new.
        ((BottomNavigationView) main.findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.nav_all_news);
        // Advances the clock 31 seconds so that a scheduled poll runs.
        idle(Duration.ofSeconds(31));
        // The badge is hidden rather than showing zero when nothing is new.
        waitFor(() -> notificationsBadge(main).getVisibility() == View.GONE);

        // Ben votes on Nora's comment and post: the vote rows name him.
        String benId = identity(ben.get("userName").getAsString(), ben.get("serverKey").getAsString());
        // A comment vote and a post vote give the new badge count of 2 awaited below.
        post("api/up_vote/" + first + ".json", "{" + benId + "}");
        long postId = post("api/ugc/create_post.json", "{" + me + ",\"title\":\"Night market\",\"mailbox\":\"General\"}")
                .getAsJsonObject("post").get("postID").getAsLong();
        post("api/ugc/vote_entry.json", "{" + benId + ",\"id\":" + postId + ",\"type\":\"post\",\"up\":true}");
        idle(Duration.ofSeconds(31));
        waitFor(() -> "2".equals(notificationsBadge(main).getText().toString()));
        // The list is fetched again after reselecting the tab, since the earlier reference
        // belonged to the page shown before.
        RecyclerView again = notificationsList(main);
        waitFor(() -> withText(again, "Ben up voted your comment on Leaders reach first climate deal").size() == 1
                && withText(again, "Ben up voted your post Night market").size() == 1);
    }

    @Test
    public void aBadgeEarnedOnTheServerShowsItsSnackbarAboveTheBottomBarAndOpensTheBadge() throws Exception {
        // Two comments earn the badges on the server before the app starts, so the first sync
        // after launch shows the snackbar.
        comment(signIn("device-badge", "Bea"));
        MainActivity main = AppTestSupport.launchMain().get();
        View screen = main.getWindow().getDecorView();
        waitFor(() -> withText(screen, "Show me").size() == 1);
        // Lets the snackbar settle before its position is measured.
        idle(Duration.ofSeconds(1));
        TextView action = (TextView) withText(screen, "Show me").get(0);
        assertEquals(1, withText(screen, main.getString(R.string.notification_new_badge)).size());
        int[] snackbar = new int[2];
        int[] bar = new int[2];
        ((View) action.getParent()).getLocationOnScreen(snackbar);
        main.findViewById(R.id.bottom_navigation).getLocationOnScreen(bar);
        // The snackbar's bottom edge must be at or above the top of the bottom bar.
        assertTrue(snackbar[1] + ((View) action.getParent()).getHeight() <= bar[1]);

        action.performClick();
        Intent won = shadowOf(main).getNextStartedActivity();
        assertEquals(WonBadgeActivity.class.getName(), won.getComponent().getClassName());
        // The badge type and level travel to the badge screen as extras.
        assertEquals("COMMENTER", won.getStringExtra("badgeType"));
        assertEquals(1, won.getIntExtra("badgeLevel", 0));
    }

    @Test
    public void aDustyBadgeOpensUnderItsOwnTitle() throws Exception {
        MainActivity main = AppTestSupport.launchMain().get();
        // A local broadcast with a badge type and level raises the snackbar without any server
        // state.
        LocalBroadcastManager.getInstance(main).sendBroadcast(new Intent("EVENT_DUSTY_BADGE").putExtra("badgeType", "COMMENTER").putExtra("badgeLevel", 2));
        View screen = main.getWindow().getDecorView();
        waitFor(() -> withText(screen, "Show me").size() == 1);
        withText(screen, "Show me").get(0).performClick();
        WonBadgeActivity won = AppTestSupport.follow(main, WonBadgeActivity.class).get();
        assertEquals(won.getString(R.string.notification_badge_dusty_title), ((TextView) won.findViewById(R.id.won_badge_title)).getText().toString());
    }

    @Test
    public void ownProfileComesAfterTheIntroShowsReputationAndBadgesAndStoresTheTagline() throws Exception {
        String me = signIn("device-own", "Olga");
        comment(me);
        MainActivity main = AppTestSupport.launchMain().get();
        RecyclerView list = notificationsList(main);
        waitFor(() -> withText(list, "Commenter").size() == 1);

        // The intro comes first, then the profile opens on its badges tab.
        row(list, "Commenter").performClick();
        // The first tap on a badge row opens the intro instead of the profile.
        assertEquals(CreateUserProfileActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // A second tap reaches the profile, so the intro appears only once.
        row(list, "Commenter").performClick();
        ActivityController<UserProfileActivity> screen = AppTestSupport.follow(main, UserProfileActivity.class);
        UserProfileActivity profile = screen.get();
        assertEquals(1, ((ViewPager) profile.findViewById(R.id.pager)).getCurrentItem());
        TabLayout tabs = profile.findViewById(R.id.tabs);
        // Each tab label starts with its count: 10 points, 2 badges and 0 posts after two
        // comments.
        waitFor(() -> tabs.getTabAt(0).getText().toString().startsWith("10"));
        assertTrue(tabs.getTabAt(1).getText().toString().startsWith("2"));
        assertTrue(tabs.getTabAt(2).getText().toString().startsWith("0"));
        View badges = profile.findViewById(R.id.pager);
        assertEquals(1, withText(badges, "Reader").size());
        assertEquals(1, withText(badges, "Commenter").size());

        TextView tagline = profile.findViewById(R.id.text_user_tagline);
        assertEquals(profile.getString(R.string.tagline_hint), tagline.getHint().toString());
        tagline.performClick();
        idle(Duration.ofMillis(100));
        DialogFragment dialogFragment = (DialogFragment) profile.getSupportFragmentManager().findFragmentByTag(EditTaglineDialog.class.getSimpleName());
        AlertDialog dialog = (AlertDialog) dialogFragment.getDialog();
        EditText edit = dialog.findViewById(R.id.change_tagline);
        View ok = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        // OK starts disabled on empty text, stays disabled at 101 characters and is enabled at
        // 100, so the limit is 100 inclusive.
        assertFalse(ok.isEnabled());
        // Builds a string of n 'x' characters by replacing the NUL characters of a new char array.
        edit.setText(new String(new char[101]).replace('\0', 'x'));
        assertFalse(ok.isEnabled());
        edit.setText(new String(new char[100]).replace('\0', 'x'));
        assertTrue(ok.isEnabled());
        edit.setText("Morning reader");
        ok.performClick();
        waitFor(() -> "Morning reader".equals(tagline.getText().toString()));
        assertFalse(dialog.isShowing());
        // The saved tagline is read back from the server and not only from the screen.
        assertEquals("Morning reader", post("api/en/user_profile.json", "{" + me + "}").get("tagline").getAsString());

        // The screen turns while the next tagline is saved: the save lands, the turned screen goes on.
        tagline.performClick();
        idle(Duration.ofMillis(100));
        AlertDialog next = (AlertDialog) ((DialogFragment) profile.getSupportFragmentManager().findFragmentByTag(EditTaglineDialog.class.getSimpleName())).getDialog();
        ((EditText) next.findViewById(R.id.change_tagline)).setText("Evening reader");
        next.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The activity is recreated while the save is still in flight; the wait checks that the
        // server still receives it. The final idle lets pending callbacks reach the recreated
        // screen.
        screen.recreate();
        waitFor(() -> "Evening reader".equals(post("api/en/user_profile.json", "{" + me + "}").get("tagline").getAsString()));
        idle(Duration.ofMillis(500));
    }

    @Test
    public void anotherUsersProfileFromTheCommunityShowsTheirTaglineAndPostsOnly() throws Exception {
        MainActivity main = AppTestSupport.launchMain().get();
        ((BottomNavigationView) main.findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.nav_community);
        // Here the container id is the host of the community page.
        View community = main.findViewById(R.id.container);
        waitFor(() -> withText(community, "Maria K").size() > 0);
        // The name is a spanned link; the test calls the span's onClick directly rather than
        // simulating a touch on the text.
        TextView name = (TextView) withText(community, "Maria K").get(0);
        ((Spanned) name.getText()).getSpans(0, 1, ClickableSpan.class)[0].onClick(name);

        UserProfileActivity profile = AppTestSupport.follow(main, UserProfileActivity.class).get();
        TextView tagline = profile.findViewById(R.id.text_user_tagline);
        TabLayout tabs = profile.findViewById(R.id.tabs);
        // Waits until both the tagline and the post count of 1 have loaded.
        waitFor(() -> "Coffee and headlines".equals(tagline.getText().toString()) && tabs.getTabAt(2).getText().toString().startsWith("1"));
        // The points are read from the server, and the label must start with that number followed
        // by a newline.
        int points = post("api/en/user_profile.json", "{\"userName\":\"device-seed-maria\"}").get("totalPoints").getAsInt();
        assertTrue(tabs.getTabAt(0).getText().toString().startsWith(points + "\n"));
        ((ViewPager) profile.findViewById(R.id.pager)).setCurrentItem(2);
        // Lets the posts page bind before its text is searched.
        idle(Duration.ofMillis(200));
        assertEquals(1, withText(profile.findViewById(R.id.pager), "Which news app features do you use most?").size());
        // Another user's tagline cannot be edited.
        tagline.performClick();
        idle(Duration.ofMillis(100));
        // A null lookup shows that no edit dialog was opened.
        assertNull(profile.getSupportFragmentManager().findFragmentByTag(EditTaglineDialog.class.getSimpleName()));
    }

    @Test
    public void signedInUsersProfileBringsItsCardsIntoTheFeed() throws Exception {
        // The +1 and invite cards were declined earlier: the profile card takes the first flexible slot, whenever it comes.
        SharedPreference.writeBoolean(new GPlusItem().engKey(), true);
        // Marks the invite card as declined as well, on top of the +1 card.
        SharedPreference.writeBoolean(new MassiveInvitePromoter().engKey(), true);
        comment(signIn("device-feed", "Fay"));
        MainActivity main = AppTestSupport.launchMain().get();
        RecyclerView feed = main.findViewById(R.id.recycler_view);
        // Waits for the view type 202 card to appear after the first position.
        waitFor(() -> cardPosition(feed) > 0);
        feed.scrollToPosition(cardPosition(feed));
        idle(Duration.ofMillis(100));
        // Two comments are worth 10 points, so the card must show that total.
        assertEquals(1, withText(feed.findViewHolderForAdapterPosition(cardPosition(feed)).itemView, "10 reputation points").size());
    }

    /**
     * Same scan as GrowTest.position with the view type fixed to 202; returns -1 when the card is
     * absent.
     */
    static int cardPosition(RecyclerView feed) {
        for (int i = 0; i < feed.getAdapter().getItemCount(); i++) {
            if (feed.getAdapter().getItemViewType(i) == 202) {
                return i;
            }
        }
        return -1;
    }
}
