/*
 * Robolectric tests that start the app through the launcher, open articles from feed cards and
 * check the article screen by the view types of its rows, the activities it starts, the local
 * database and the replacement server's counters. The helpers do the searching: card scrolls the
 * first shown non-empty recycler_view until a title matches, rows finds the ItemViewFragment page
 * for an item id, and types lists each adapter position's view type. Background work and the main
 * looper both run during a test, so checks that follow a network or database step go through
 * waitFor, and view lookups first scroll and idle so that a holder is bound.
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
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.support.design.widget.BottomNavigationView;
import android.support.v7.app.AlertDialog;
import android.widget.ImageView;
import android.widget.PopupWindow;

import com.elnovik.database.RelatedItemDBAdapter;
import com.elnovik.database.TopicDBAdapter;
import com.elnovik.fragments.ItemViewFragment;
import com.elnovik.utilities.SharedPreference;
import com.elnovik.video.VideoPlayerActivity;
import com.elnovik.views.UniqueTopicView;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/** The article screen (ItemViewActivity / ItemViewFragment), each job started from a feed card. */
@RunWith(RobolectricTestRunner.class)
public class ArticleTest {

    @Before
    public void setUp() throws Exception {
        // The app's singletons are cleared and the replacement server is started before every
        // test, so each launchMain builds its state afresh.
        AppTestSupport.setUp();
    }

    /**
     * Cards are matched by contentEquals, so this must be the feed title exactly.
     */
    private static final String SUMMIT = "Leaders reach first climate deal in a decade at northern summit";

    @Test
    public void feedCardOpensTheArticleWithHeaderPreviewTagsAndComments() throws Exception {
        MainActivity main = AppTestSupport.launchMain().get();
        ItemViewActivity article = open(main, SUMMIT);
        ViewPager pager = article.findViewById(R.id.view_pager);
        assertEquals(9, pager.getAdapter().getCount()); // the feed's ten clusters less the video one
        assertEquals(0, pager.getCurrentItem());

        // rows waits until the fragment for item 100101 exists and has a view, which makes it safe
        // to call right after the activity is set up.
        RecyclerView rows = rows(article, 100101);
        // Comment rows (type 20) appear after the page first shows; the row list is read only once
        // one is present.
        waitFor(() -> types(rows).contains(20));
        List<Integer> types = types(rows);
        // The page starts with four rows in fixed order: 9100 carries the title view, 9102 the
        // preview text and 9103 the read-on-site text; 9101 sits somewhere before the first
        // comment.
        assertEquals(Arrays.asList(9100, 9102, 9103, 9104), types.subList(0, 4));
        assertTrue(types.indexOf(9101) < types.indexOf(20));
        assertEquals(2, Collections.frequency(types, 20));
        assertEquals(SUMMIT, text(row(rows, 9100), R.id.textViewArticleTitle));
        assertTrue(text(row(rows, 9102), R.id.textViewArticleDesc).startsWith("After three days of talks"));
        assertEquals("Read on Global Wire", text(row(rows, 9103), R.id.textViewReadOnSite));
        // The 9101 row text starts with "2 ", matching the two comment rows counted above.
        assertTrue(((TextView) row(rows, 9101)).getText().toString().startsWith("2 "));
        assertTrue(texts(row(rows, 20)).contains("The summit results look more modest than announced."));
    }

    @Test
    public void blockingACommentAuthorHidesTheirCommentsAndTellsTheCount() throws Exception {
        MainActivity main = AppTestSupport.launchMain().get();
        ItemViewActivity article = open(main, SUMMIT);
        RecyclerView rows = rows(article, 100101);
        waitFor(() -> types(rows).contains(20));
        // lastIndexOf picks the later of the two comment rows; its author is the one blocked.
        int reply = types(rows).lastIndexOf(20);
        // findViewHolderForAdapterPosition returns null for an unbound position, so the row is
        // scrolled to and the looper idled before the lookup.
        rows.scrollToPosition(reply);
        idle();
        View tom = rows.findViewHolderForAdapterPosition(reply).itemView;
        assertTrue(texts(tom).contains("Modest, but still the first deal in years."));
        tom.findViewById(R.id.extra_action).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        // One comment row is left: only the blocked author's comment goes.
        assertEquals(1, Collections.frequency(types(rows), 20));
        assertTrue(((TextView) row(rows, 9101)).getText().toString()
                .endsWith(article.getString(R.string.some_comments_been_blocked)));
    }

    @Test
    public void proprietaryItemShowsItsFullContentAndPlaysItsVideo() throws Exception {
        MainActivity main = AppTestSupport.launchMain().get();
        // The more-sources option on the summit card leads to the coverage list, where the
        // proprietary item is opened.
        card(main, SUMMIT).findViewById(R.id.option_more_sources).performClick();
        CoverageVideoFeedActivity coverage = AppTestSupport.follow(main, CoverageVideoFeedActivity.class).get();
        ItemViewActivity article = open(coverage, "Summit deal: the full text, explained");

        RecyclerView rows = rows(article, 100103);
        waitFor(() -> types(rows).contains(20));
        List<Integer> types = types(rows);
        // Type -1 rows are dropped first, so the asserted order does not depend on whether any ad
        // slot is in the list.
        assertEquals(Arrays.asList(9100, 9000, 9001, 9000, 9002, 9000, 9103, 9104, 9101, 20, 20), withoutEmptyAdSlots(types));
        StringBuilder all = new StringBuilder();
        for (int i = 0; i < types.size(); i++) {
            // Each 9000 row is scrolled into view before reading; its text is joined with '|' so
            // separate rows stay apart in the search below.
            if (types.get(i) == 9000) {
                rows.scrollToPosition(i);
                idle();
                all.append(((TextView) rows.findViewHolderForAdapterPosition(i).itemView).getText()).append('|');
            }
        }
        String content = all.toString();
        // Equal first and last index means the phrase occurs no more than once across all the 9000
        // rows.
        assertEquals(content.indexOf("shared emissions target"), content.lastIndexOf("shared emissions target"));
        assertTrue(content.contains("national plans are due within six months"));
        assertTrue(row(rows, 9103).findViewById(R.id.containerReadOnSite).getVisibility() != View.VISIBLE);

        // The 9002 row holds the video thumbnail; the tap starts ExoPlayerVideoActivity with the
        // video_uri extra.
        row(rows, 9002).findViewById(R.id.video_thumbnail).performClick();
        ExoPlayerVideoActivity player = AppTestSupport.follow(article, ExoPlayerVideoActivity.class).get();
        assertTrue(player.getIntent().getStringExtra("video_uri").endsWith("/videos/100103v.mp4"));
        assertEquals(View.VISIBLE, player.findViewById(R.id.video_view).getVisibility());
    }

    @Test
    public void headerOptionsOpenCoverageVideosAndTheWebPage() throws Exception {
        MainActivity main = AppTestSupport.launchMain().get();
        card(main, "Video: robot arm learns to fold laundry").findViewById(R.id.option_more_sources).performClick();
        CoverageVideoFeedActivity coverage = AppTestSupport.follow(main, CoverageVideoFeedActivity.class).get();
        assertEquals("More coverage", toolbarTitle(coverage));
        // The robot story's coverage list has two entries; the article opened from it is item
        // 100502.
        assertEquals(2, ((RecyclerView) coverage.findViewById(R.id.recycler_view)).getAdapter().getItemCount());
        ItemViewActivity article = open(coverage, "Household robots are getting better at soft objects");
        View header = row(rows(article, 100502), 9100);

        header.findViewById(R.id.option_videos).performClick();
        CoverageVideoFeedActivity videos = AppTestSupport.follow(article, CoverageVideoFeedActivity.class).get();
        assertEquals("Videos", toolbarTitle(videos));
        RecyclerView list = videos.findViewById(R.id.recycler_view);
        assertEquals(1, list.getAdapter().getItemCount());
        card(videos, "Video: robot arm learns to fold laundry");

        // The header view found before is clicked again; the earlier screens are only followed,
        // never finished, so each click gives a new started intent.
        header.findViewById(R.id.option_more_sources).performClick();
        CoverageVideoFeedActivity more = AppTestSupport.follow(article, CoverageVideoFeedActivity.class).get();
        assertEquals(2, ((RecyclerView) more.findViewById(R.id.recycler_view)).getAdapter().getItemCount());

        // The web icon and, below, the read-on-site row both open WebViewActivity on the same
        // publisher uri.
        header.findViewById(R.id.imageViewWebviewIcon).performClick();
        WebViewActivity web = AppTestSupport.follow(article, WebViewActivity.class).get();
        assertEquals("http://www.publisher.example/news/100502", web.getIntent().getStringExtra("uri"));
        assertEquals("Household robots are getting better at soft objects", toolbarTitle(web));

        row(rows(article, 100502), 9103).findViewById(R.id.containerReadOnSite).performClick();
        web = AppTestSupport.follow(article, WebViewActivity.class).get();
        assertEquals("http://www.publisher.example/news/100502", web.getIntent().getStringExtra("uri"));
    }

    @Test
    public void readLaterFromTheArticleAgreesWithTheSavedTabAndShareOpensTheChooser() throws Exception {
        // The package manager is given one activity for plain-text ACTION_SEND, so the share
        // action has a target to choose.
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain");
        ResolveInfo target = new ResolveInfo();
        target.activityInfo = new ActivityInfo();
        target.activityInfo.packageName = "com.example.mail";
        target.activityInfo.name = "com.example.mail.Send";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(send, target);

        MainActivity main = AppTestSupport.launchMain().get();
        ItemViewActivity article = open(main, SUMMIT);
        View header = row(rows(article, 100101), 9100);
        header.findViewById(R.id.imageViewReadLaterIcon).performClick();
        // The read-later flag is checked in the database straight after the click, with no wait.
        assertTrue(RelatedItemDBAdapter.getInstance(article).getRelatedItemsWithServerId(100101).isReadLater());
        idle();
        // The header is looked up again after idling, since its row may have been rebound after
        // the change.
        ImageView icon = row(rows(article, 100101), 9100).findViewById(R.id.imageViewReadLaterIcon);
        assertEquals(R.drawable.icon_read_later_normal, shadowOf(icon.getDrawable()).getCreatedFromResId());

        // Baseline share count for the item on the replacement server; getOrDefault gives 0 when
        // it was never shared.
        int shares = ArticleTest.<Long, Integer>server("shares").getOrDefault(100101L, 0);
        header.findViewById(R.id.imageViewShareIcon).performClick();
        Intent chooser = shadowOf(article).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser intent carries the real send intent as EXTRA_INTENT; its text ends with the
        // item's link.
        Intent shared = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT).endsWith("/item/100101"));
        // The share is reported in the background, so the test waits until the server count has
        // risen by exactly one.
        waitFor(() -> ArticleTest.<Long, Integer>server("shares").getOrDefault(100101L, 0) == shares + 1);

        article.finish();
        ((BottomNavigationView) main.findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.nav_read_later);
        View saved = card(main, SUMMIT);
        saved.findViewById(R.id.imageViewReadLaterIcon).performClick();
        assertFalse(RelatedItemDBAdapter.getInstance(main).getRelatedItemsWithServerId(100101).isReadLater());
        waitFor(() -> findCard(main, SUMMIT) == null);
    }

    @Test
    public void fontSizePopupResizesTitleAndPreviewWithinThreeSteps() throws Exception {
        MainActivity main = AppTestSupport.launchMain().get();
        ItemViewActivity article = open(main, SUMMIT);
        RecyclerView rows = rows(article, 100101);
        waitFor(() -> types(rows).contains(9102));
        float title = size(row(rows, 9100), R.id.textViewArticleTitle);
        float preview = size(row(rows, 9102), R.id.textViewArticleDesc);
        // scaledDensity converts one size step, 1 sp, to pixels: at 2.0, a 40 px title becomes 42
        // px after one plus.
        float sp = article.getResources().getDisplayMetrics().scaledDensity;

        shadowOf(article).clickMenuItem(R.id.actionFontSize);
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        View plus = popup.getContentView().findViewById(R.id.imgFontPlus);
        plus.performClick();
        idle();
        assertEquals(1, SharedPreference.readInteger("font_size_item", 0));
        // 0.5 px tolerance absorbs rounding of the new text size.
        assertEquals(title + sp, size(row(rows, 9100), R.id.textViewArticleTitle), 0.5f);
        assertEquals(preview + sp, size(row(rows, 9102), R.id.textViewArticleDesc), 0.5f);

        // Four more plus clicks from step 1 stop at 3, so the stored step is clamped at +3.
        for (int i = 0; i < 4; i++) {
            plus.performClick();
        }
        assertEquals(3, SharedPreference.readInteger("font_size_item", 0));
        View minus = popup.getContentView().findViewById(R.id.imgFontMinus);
        // Eight minus clicks from 3 stop at -3, the lower bound, leaving the preview 3 sp below
        // where it started.
        for (int i = 0; i < 8; i++) {
            minus.performClick();
        }
        idle();
        assertEquals(-3, SharedPreference.readInteger("font_size_item", 0));
        assertEquals(preview - 3 * sp, size(row(rows, 9102), R.id.textViewArticleDesc), 0.5f);
        // Choosing the menu item again closes the same popup rather than opening a second one.
        shadowOf(article).clickMenuItem(R.id.actionFontSize);
        assertFalse(popup.isShowing());
    }

    @Test
    public void theArticleShownIsIndexedUntilItIsLeftOrTheScreenStops() throws Exception {
        MainActivity main = AppTestSupport.launchMain().get();
        card(main, SUMMIT).findViewById(R.id.parent).performClick();
        ActivityController<ItemViewActivity> article = AppTestSupport.follow(main, ItemViewActivity.class);
        // logged searches the AppIndex log tag; the start message appears once the opened article
        // is indexed.
        waitFor(() -> logged("Indexed recipe " + SUMMIT + " view successfully."));
        // the next page (cluster 1007) leaves the summit article
        ((ViewPager) article.get().findViewById(R.id.view_pager)).setCurrentItem(1);
        String next = "City win the cup after extra time";
        // Moving to page 1 must end the summit view and start indexing the next page's article.
        waitFor(() -> logged("Indexed recipe " + SUMMIT + " view end successfully.") && logged("Indexed recipe " + next + " view successfully."));
        // Pausing and stopping the screen ends the current article's view.
        article.pause().stop();
        waitFor(() -> logged("Indexed recipe " + next + " view end successfully."));
    }

    /** Whether AppIndexUtils logged this outcome. */
    private static boolean logged(String message) {
        // Only entries under the AppIndex tag are searched, and endsWith lets any prefix in the
        // message pass.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("AppIndex")) {
            if (item.msg.endsWith(message)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void videoCardOpensThePlayer() throws Exception {
        MainActivity main = AppTestSupport.launchMain().get();
        // A video card goes straight to VideoPlayerActivity, not to the article screen, with the
        // video shown and the web view gone.
        card(main, "Video: robot arm learns to fold laundry").findViewById(R.id.parent).performClick();
        VideoPlayerActivity player = AppTestSupport.follow(main, VideoPlayerActivity.class).get();
        assertTrue(player.getIntent().getStringExtra("VIDEO_URL").endsWith("/videos/100501.mp4"));
        assertEquals(View.VISIBLE, player.findViewById(R.id.video_view).getVisibility());
        assertEquals(View.GONE, player.findViewById(R.id.web_view).getVisibility());
    }

    @Test
    public void followingTheUniqueTopicMakesItAFavouriteAndRegistersPush() throws Exception {
        MainActivity main = AppTestSupport.launchMain().get();
        ItemViewActivity article = open(main, "Senate passes infrastructure bill after late-night session");
        RecyclerView rows = rows(article, 100201);
        waitFor(() -> types(rows).contains(9103));
        // The follow chip lives in the 9103 row and is given the item's unique topic.
        UniqueTopicView topic = row(rows, 9103).findViewById(R.id.unique_topic);
        assertEquals("Politics", topic.getUniqueTopic());
        // The map object itself is taken here and read again inside the wait below, so later
        // entries added to it are seen.
        Map<String, JsonObject> devices = server("devices");

        topic.performClick();
        // The chip is expected checked, and the topic marked followed in TopicDBAdapter, right
        // after the click; the push registration reaches the server later.
        assertTrue(topic.isChecked());
        assertTrue(TopicDBAdapter.getInstance(article).getTopicsByName("Politics").isFollowed());
        waitFor(() -> {
            // The device entry is keyed by the stored noti_dev_hash; the wait ends once its topics
            // array holds "Politics".
            JsonObject device = devices.get(SharedPreference.readString("noti_dev_hash", ""));
            return device != null && device.getAsJsonArray("topics").toString().contains("\"Politics\"");
        });
    }

    @Test
    public void openingMarksTheArticleReadAndReportsItOnce() throws Exception {
        ActivityController<MainActivity> controller = AppTestSupport.launchMain();
        MainActivity main = controller.get();
        String title = "City win the cup after extra time";
        // Before opening, the card's read indicator is gone.
        assertEquals(View.GONE, card(main, title).findViewById(R.id.read_indicator).getVisibility());
        Map<Long, Integer> opens = server("opens");
        int before = opens.getOrDefault(100701L, 0);

        ItemViewActivity article = open(main, title);
        // The item is marked read in the database as soon as the article screen is up; the open is
        // reported to the server in the background.
        assertTrue(RelatedItemDBAdapter.getInstance(article).getRelatedItemsWithServerId(100701).isSourceRead());
        waitFor(() -> opens.getOrDefault(100701L, 0) == before + 1);
        // Pausing, finishing the article and restarting the feed makes the card rebind with the
        // read indicator.
        controller.pause().stop();
        article.finish();
        controller.restart().resume();
        assertEquals(View.VISIBLE, card(main, title).findViewById(R.id.read_indicator).getVisibility());

        RecyclerView again = rows(open(main, title), 100701);
        waitFor(() -> types(again).contains(9103));
        // A second open of the same item leaves the server's open count at before + 1: the open is
        // reported only once.
        assertEquals(before + 1, (int) opens.get(100701L));
    }

    @Test
    public void anItemNotStoredIsFetchedAndAnUnknownOneFallsBackToTheWebAndCloses() throws Exception {
        MainActivity article = AppTestSupport.launchMain().get();
        // pages the feed has not stored: a Russian item, and one the server does not know
        assertEquals(null, RelatedItemDBAdapter.getInstance(article).getRelatedItemsWithServerId(200101));
        // The activity is built directly from the page intent for an item the database does not
        // hold; its page loads once the item arrives.
        ItemViewActivity fetched = Robolectric.buildActivity(ItemViewActivity.class, page(article, 200101)).setup().get();
        RecyclerView rows = rows(fetched, 200101);
        waitFor(() -> types(rows).contains(9103));
        assertEquals("Лидеры договорились о климатическом соглашении", text(row(rows, 9100), R.id.textViewArticleTitle));
        assertFalse(fetched.isFinishing());

        // For an id the server does not know, the screen finishes itself and starts
        // WebViewActivity on the item's link.
        ItemViewActivity missing = Robolectric.buildActivity(ItemViewActivity.class, page(article, 999999)).setup().get();
        waitFor(missing::isFinishing);
        Intent web = shadowOf(missing).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
        assertTrue(web.getStringExtra("uri").endsWith("/item/999999"));
    }

    // ------------------------------------------------------------------ helpers

    /** Taps the feed card with this title and follows the started ItemViewActivity until its page shows. */
    static ItemViewActivity open(Activity feed, String title) throws Exception {
        // The tap goes to the card's R.id.parent view, the one that opens the article.
        card(feed, title).findViewById(R.id.parent).performClick();
        return AppTestSupport.follow(feed, ItemViewActivity.class).get();
    }

    /** The card (a row of the screen's shown R.id.recycler_view) showing this title, scrolled into view. */
    static View card(Activity screen, String title) throws Exception {
        // The wait ends once any shown, non-empty recycler_view exists under the decor view.
        waitFor(() -> list(screen.getWindow().getDecorView()) != null);
        View card = findCard(screen, title);
        assertNotNull("no card " + title, card);
        return card;
    }

    /**
     * Returns null instead of failing, so it can also serve as a condition that a card is gone.
     */
    static View findCard(Activity screen, String title) {
        RecyclerView list = list(screen.getWindow().getDecorView());
        // Each position is scrolled to and idled so its holder is bound; positions with no holder
        // or no R.id.title view are skipped.
        for (int pos = 0; list != null && pos < list.getAdapter().getItemCount(); pos++) {
            list.scrollToPosition(pos);
            idle();
            RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(pos);
            TextView text = holder == null ? null : (TextView) holder.itemView.findViewById(R.id.title);
            // contentEquals compares the text as a CharSequence against the wanted title.
            if (text != null && title.contentEquals(text.getText())) {
                return holder.itemView;
            }
        }
        return null;
    }

    static RecyclerView list(View view) {
        // Depth-first, the first match wins; hidden lists, such as those of other tabs, and lists
        // without items are passed over.
        if (view instanceof RecyclerView && view.getId() == R.id.recycler_view && view.isShown()
                && ((RecyclerView) view).getAdapter() != null && ((RecyclerView) view).getAdapter().getItemCount() > 0) {
            return (RecyclerView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            RecyclerView found = list(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    static String toolbarTitle(Activity screen) {
        return ((Toolbar) screen.findViewById(R.id.toolbar)).getTitle().toString();
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    static float size(View view, int id) {
        return ((TextView) view.findViewById(id)).getTextSize();
    }

    /** Every text shown in the view. */
    static String texts(View view) {
        // A TextView ends the recursion and adds its text plus a newline; other leaf views add
        // nothing.
        if (view instanceof TextView) {
            return ((TextView) view).getText() + "\n";
        }
        StringBuilder b = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                b.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return b.toString();
    }

    static List<Integer> withoutEmptyAdSlots(List<Integer> types) {
        List<Integer> shown = new ArrayList<>(types);
        // removeAll drops every -1, not only the first.
        shown.removeAll(Collections.singleton(-1));
        return shown;
    }

    /** The intent CommonUtilities.startItemViewActivity makes for a one-page article screen. */
    static Intent page(Activity from, long itemId) {
        // One id in the array and index 0 give a screen with a single page.
        return new Intent(from, ItemViewActivity.class).putExtra("bundle_key_id", new long[]{itemId})
                .putExtra("bundle_index", 0).putExtra("bundle_rel_item_id", itemId).putExtra("bundle_showing_cluster", true);
    }

    /** The rows of the page of this item. */
    static RecyclerView rows(ItemViewActivity article, long itemId) throws Exception {
        // A one-element array lets the lambda hand the found fragment back out.
        final ItemViewFragment[] page = new ItemViewFragment[1];
        waitFor(() -> {
            for (Fragment f : article.getSupportFragmentManager().getFragments()) {
                // The view pager may hold neighbouring pages too, so the fragment is chosen by its
                // related id and must already have a view; if several match, the last one wins.
                if (f instanceof ItemViewFragment && ((ItemViewFragment) f).getRelatedId() == itemId && f.getView() != null) {
                    page[0] = (ItemViewFragment) f;
                }
            }
            return page[0] != null;
        });
        return page[0].getView().findViewById(R.id.recycler_view);
    }

    static List<Integer> types(RecyclerView rows) {
        List<Integer> types = new ArrayList<>();
        for (int i = 0; i < rows.getAdapter().getItemCount(); i++) {
            types.add(rows.getAdapter().getItemViewType(i));
        }
        return types;
    }

    /** The view of the first row of this type, scrolled into view. */
    static View row(RecyclerView rows, int type) throws Exception {
        // The first row of this type is used; a missing type fails here with its number in the
        // message.
        int pos = types(rows).indexOf(type);
        assertTrue("no row of type " + type, pos >= 0);
        rows.scrollToPosition(pos);
        idle();
        return rows.findViewHolderForAdapterPosition(pos).itemView;
    }

    static void idle() {
        // Advances the main looper's clock by 100 ms, running the tasks due in that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** A counter map of the replacement server's state (opens, shares, devices). */
    @SuppressWarnings("unchecked")
    static <K, V> Map<K, V> server(String name) throws Exception {
        // The replacement server keeps its data in a static state object; the named field of it is
        // returned as is, unchecked, so wrong type arguments only show up as a ClassCastException
        // where the map is read.
        Field state = Class.forName("server.ReplacementServer").getDeclaredField("state");
        state.setAccessible(true);
        Object value = state.get(null);
        Field field = value.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return (Map<K, V>) field.get(value);
    }
}
