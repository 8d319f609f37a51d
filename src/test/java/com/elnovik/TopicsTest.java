/*
 * Drives the app's topic screens under Robolectric: the My Topics tab, the three-page Manage
 * Topics pager, topic search, per-locale topic settings, and long-tap blocking in the main feed.
 * Each test acts on real views through clicks, menu items and pager page changes, then reads the
 * outcome back from TopicDBAdapter, SourceDBAdapter or the feed's SummaryViewAdapter. After an
 * action that posts work, the main looper is idled or waitFor is given a condition before anything
 * is asserted. The helpers find a row by the text of one view id, pick the pager page currently in
 * view, and map a topic name to its stored type.
 */
package com.elnovik;

import static com.elnovik.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elnovik.database.ClusterDBAdapter;
import com.elnovik.database.SourceDBAdapter;
import com.elnovik.database.TopicDBAdapter;
import com.elnovik.fragments.MyTopicsFragment;
import com.elnovik.locale.LocaleManager;
import com.elnovik.model.Clusters;
import com.elnovik.model.RelatedItems;
import com.elnovik.model.Topic;
import com.elnovik.utilities.CacheUtil;
import com.elnovik.utilities.Constants;
import com.elnovik.viewadapters.v2.SummaryViewAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;

/** My Topics tab, Manage Topics, topic search and blocked topics/sources in the feed, against the replacement server. */
@RunWith(RobolectricTestRunner.class)
public class TopicsTest {

    @Before
    public void setUp() throws Exception {
        // Runs before each test, so every test starts from what AppTestSupport.setUp prepares.
        AppTestSupport.setUp();
    }

    /**
     * Depth-first, pre-order search: the root is checked before its children, and the first view
     * whose id matches and whose TextView text equals text wins; null when nothing matches.
     * Snackbar messages are found with it as well as list rows.
     */
    private static View findText(View root, int id, String text) {
        if (root.getId() == id && root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = findText(((ViewGroup) root).getChildAt(i), id, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The row of the shown list whose name view (nameId) says name. */
    private static View row(RecyclerView list, int nameId, String name) {
        // Only attached children are searched, so a row that is not laid out gives null; the
        // offline search check relies on that null.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (findText(list.getChildAt(i), nameId, name) != null) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    /**
     * ViewPager keeps neighbouring pages as children, so child order does not say which page is
     * shown. The page whose left edge equals the pager's scrollX is the one in view; for example,
     * after setCurrentItem(2, false) and an idle, scrollX sits at page 2's left.
     */
    private static RecyclerView shownList(Activity activity) {
        ViewPager pager = activity.findViewById(R.id.view_pager);
        // Falls back to the first child when no child's left edge matches scrollX.
        View page = pager.getChildAt(0);
        for (int i = 0; i < pager.getChildCount(); i++) {
            View child = pager.getChildAt(i);
            if (child.getLeft() == pager.getScrollX()) {
                page = child;
            }
        }
        return page.findViewById(R.id.recycler_view);
    }

    private static int topicType(Context context, String name) {
        Topic topic = TopicDBAdapter.getInstance(context).getTopicsByName(name);
        // -2 marks a name with no record, kept apart from -1, which the tests expect for a topic
        // that still has a record after being reset or removed.
        return topic == null ? -2 : topic.getTopicType();
    }

    @Test
    public void myTopicsTabGoesToManageTopicsAndRebuildsWithTheNewFavourite() throws Exception {
        MainActivity main = AppTestSupport.launchMain().get();
        ((BottomNavigationView) main.findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.nav_my_topics);
        // Idling lets the navigation's fragment transaction commit; findFragmentByTag would
        // otherwise find nothing yet.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        MyTopicsFragment myTopics = (MyTopicsFragment) main.getSupportFragmentManager().findFragmentByTag(main.getString(R.string.my_topics));
        final ViewPager pager = myTopics.getView().findViewById(R.id.my_topics_pager);
        // With no favourite yet, the pager has a single page, and it shows the My Topics empty
        // state.
        assertEquals(1, pager.getAdapter().getCount());
        final TextView emptyTitle = pager.findViewById(R.id.text_empty_title);
        waitFor(() -> emptyTitle.isShown() && main.getString(R.string.empty_state_my_topics_title).equals(emptyTitle.getText().toString()));

        assertTrue(shadowOf(main).clickMenuItem(R.id.action_manage_topics));
        // The request is kept so its intent can be handed back with the result further on.
        ShadowActivity.IntentForResult request = shadowOf(main).peekNextStartedActivityForResult();
        assertEquals(Constants.MANAGE_TOPICS_REQ_CODE, request.requestCode);
        ManageTopicsActivity manage = AppTestSupport.follow(main, ManageTopicsActivity.class).get();
        waitFor(() -> manage.viewPager.getAdapter() != null && shownList(manage).getChildCount() > 0);
        assertEquals(3, manage.viewPager.getAdapter().getCount());
        RecyclerView popular = shownList(manage);
        String first = ((TextView) popular.getChildAt(0).findViewById(R.id.text_topic_name)).getText().toString();
        // The tests expect topic type 0 after the favourite icon is tapped.
        popular.getChildAt(0).findViewById(R.id.image_fav).performClick();
        assertEquals(0, topicType(manage, first));

        assertTrue(shadowOf(manage).clickMenuItem(android.R.id.home));
        assertEquals(Activity.RESULT_OK, shadowOf(manage).getResultCode());
        // The Up result is not delivered on its own here; receiveResult passes it to MainActivity
        // together with the original request intent.
        shadowOf(main).receiveResult(request.intent, shadowOf(manage).getResultCode(), shadowOf(manage).getResultIntent());
        waitFor(() -> pager.getAdapter().getCount() == 2);
        // The rebuilt pager has two pages, and the new favourite's title is at index 1.
        assertEquals(first, pager.getAdapter().getPageTitle(1));
        assertEquals(View.VISIBLE, myTopics.getView().findViewById(R.id.my_topics_tabs).getVisibility());
        // the all-topics page now asks for the favourite's news
        final RecyclerView feed = pager.findViewById(R.id.recycler_view);
        waitFor(() -> feed.getAdapter() != null && ((SummaryViewAdapter) feed.getAdapter()).getClusters().size() > 0);
        for (Clusters cluster : ((SummaryViewAdapter) feed.getAdapter()).getClusters()) {
            // isClusterBlocked is given a set holding only the favourite's name, and every cluster
            // in the all-topics feed must return true against it.
            assertTrue(ClusterDBAdapter.isClusterBlocked(cluster, java.util.Collections.singleton(first)));
        }
    }

    @Test
    public void manageTopicsCachesPopularAndEditsFavouritesAndBlocks() throws Exception {
        // Seeds Health as a stored topic so the Favorite page has a row; it must report isFollowed
        // true until its notification toggle is tapped.
        TopicDBAdapter.getInstance(org.robolectric.RuntimeEnvironment.getApplication()).updateOrCreate("Health", true, 0);
        ManageTopicsActivity manage = Robolectric.buildActivity(ManageTopicsActivity.class).setup().get();
        // Waiting for more than one row is needed because the second popular row is used below.
        waitFor(() -> manage.viewPager.getAdapter() != null && shownList(manage).getChildCount() > 1);
        assertEquals(3, manage.viewPager.getAdapter().getCount());
        // Opening Manage Topics records the popular list's cache time, so that cache is not
        // expired right afterwards.
        assertFalse(CacheUtil.isCacheExpired("popular_topic_cache_time"));

        RecyclerView popular = shownList(manage);
        View second = popular.getChildAt(1);
        String name = ((TextView) second.findViewById(R.id.text_topic_name)).getText().toString();
        second.findViewById(R.id.image_blocked).performClick();
        // Blocking stores type 1 and leaves the icon selected.
        assertEquals(1, topicType(manage, name));
        assertTrue(second.findViewById(R.id.image_blocked).isSelected());
        // The false argument skips the page animation, so after the idle the pager's scrollX is
        // already at page 2 and shownList returns that page.
        manage.viewPager.setCurrentItem(2, false);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertNotNull(row(shownList(manage), R.id.text_name, name));
        manage.viewPager.setCurrentItem(0, false);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // The reset gives -1 and not -2: the topic keeps its record.
        row(shownList(manage), R.id.text_topic_name, name).findViewById(R.id.text_default).performClick();
        assertEquals(-1, topicType(manage, name));

        manage.viewPager.setCurrentItem(1, false);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        View health = row(shownList(manage), R.id.text_name, "Health");
        health.findViewById(R.id.toggle_notification).performClick();
        // Unfollowing is checked in the database straight away; the snackbar is only looked for
        // after the idle that shows it.
        assertFalse(TopicDBAdapter.getInstance(manage).getTopicsByName("Health").isFollowed());
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertNotNull(findText(manage.getWindow().getDecorView(), android.support.design.R.id.snackbar_text,
                manage.getString(R.string.notify_topic_unfollowed, "Health")));
        health.findViewById(R.id.button_remove).performClick();
        // Removing Health from the Favorite page also leaves a record, with type -1.
        assertEquals(-1, topicType(manage, "Health"));
        manage.viewPager.setCurrentItem(0, false);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        row(shownList(manage), R.id.text_topic_name, name).findViewById(R.id.image_fav).performClick();

        // Up returns the change
        assertTrue(shadowOf(manage).clickMenuItem(android.R.id.home));
        assertEquals(Activity.RESULT_OK, shadowOf(manage).getResultCode());
        assertTrue(shadowOf(manage).getResultIntent().getBooleanExtra("event_topics_changed", false));

        // the second visit shows the cached popular list at once, on the Favorite tab
        ManageTopicsActivity again = Robolectric.buildActivity(ManageTopicsActivity.class).setup().get();
        // No waitFor here: the pager adapter is expected to be set as soon as setup returns,
        // served from the popular list cached by the first visit.
        assertEquals(3, again.viewPager.getAdapter().getCount());
        // The second visit opens on index 1, the Favorite page.
        assertEquals(1, again.viewPager.getCurrentItem());
        again.findViewById(R.id.done).performClick();
        assertTrue(again.isFinishing());
    }

    @Test
    public void searchFindsTopicsToFollowOrBlockAndSaysWhenOffline() throws Exception {
        ManageTopicsActivity manage = Robolectric.buildActivity(ManageTopicsActivity.class).setup().get();
        assertTrue(shadowOf(manage).clickMenuItem(R.id.action_search));
        // follow opens the SearchTopicActivity that the search menu item started.
        SearchTopicActivity search = AppTestSupport.follow(manage, SearchTopicActivity.class).get();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        final SearchView searchView = search.searchView;
        // The query is typed but not submitted (false), so results come from the text change
        // alone.
        searchView.setQuery("sci", false);
        waitFor(() -> search.recyclerView.isShown() && search.recyclerView.getChildCount() > 0);
        // With results present, the empty view is gone.
        assertEquals(View.GONE, search.emptyView.getVisibility());
        View science = row(search.recyclerView, R.id.text_topic_name, "Science");
        assertNotNull(science);
        science.findViewById(R.id.image_fav).performClick();
        // Following from search stores the same type 0 as the Manage Topics favourite icon.
        assertEquals(0, topicType(search, "Science"));

        searchView.setQuery("tech", false);
        waitFor(() -> row(search.recyclerView, R.id.text_topic_name, "Technology") != null);
        row(search.recyclerView, R.id.text_topic_name, "Technology").findViewById(R.id.image_blocked).performClick();
        assertEquals(1, topicType(search, "Technology"));

        ConnectivityManager cm = (ConnectivityManager) search.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the device read as offline for the next query.
        shadowOf(cm).setActiveNetworkInfo(null);
        searchView.setQuery("spo", false);
        // An idle is used rather than waitFor because nothing should arrive; the snackbar and the
        // missing Sports row are then asserted.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertNotNull(findText(search.getWindow().getDecorView(), android.support.design.R.id.snackbar_text,
                search.getString(R.string.check_internet_connection_)));
        assertNull(row(search.recyclerView, R.id.text_topic_name, "Sports"));
    }

    private static View longClickable(View v) {
        // The view itself is checked before its children, so the outermost long-clickable view is
        // returned; null when there is none.
        if (v.isLongClickable()) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = longClickable(((ViewGroup) v).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Long-taps the first card of the feed and picks the dialog's entry at index; returns the dialog's arguments. */
    private static android.os.Bundle longTapAndPick(MainActivity main, RecyclerView list, int index) {
        View card = null;
        // The loop stops at the first list child that holds a long-clickable view.
        for (int i = 0; i < list.getChildCount() && card == null; i++) {
            card = longClickable(list.getChildAt(i));
        }
        // The long click must report that it was handled; a card left null here ends the test with
        // an exception.
        assertTrue(card.performLongClick());
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // The arguments are read before an entry is picked, while the fragment tagged "dialog" is
        // still found.
        android.os.Bundle args = main.getSupportFragmentManager().findFragmentByTag("dialog").getArguments();
        android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        // Position and id are both set to index; the view argument is null.
        dialog.getListView().performItemClick(null, index, index);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return args;
    }

    @Test
    public void aTopicKeepsItsSettingInEachLanguage() {
        Context context = RuntimeEnvironment.getApplication();
        TopicDBAdapter topics = TopicDBAdapter.getInstance(context);
        topics.updateOrCreate("Health", true, 0);
        // Under the ru locale Health has no record yet (-2), although it is stored under the
        // default locale.
        LocaleManager.getInstance().setLocale("ru", context);
        assertEquals(-2, topicType(context, "Health"));
        // This ru record, type 1, must not change the topic's setting under en.
        topics.updateOrCreate("Health", false, 1);
        LocaleManager.getInstance().setLocale("en", context);
        // Back under en the type is still 0 and the topic still followed.
        assertEquals(0, topicType(context, "Health"));
        assertTrue(topics.getTopicsByName("Health").isFollowed());
    }

    @Test
    public void blockedTopicsAndSourcesDropOutOfTheFeed() throws Exception {
        MainActivity main = AppTestSupport.launchMain().get();
        final RecyclerView list = main.findViewById(R.id.recycler_view);
        // At least three clusters are needed, so cards remain in the feed for both long taps.
        waitFor(() -> list.getAdapter() != null && ((SummaryViewAdapter) list.getAdapter()).getClusters().size() > 2);
        final SummaryViewAdapter adapter = (SummaryViewAdapter) list.getAdapter();

        // Entry 1 of the dialog blocks the card's topic; the dialog arguments carry its name under
        // "topic".
        final String topic = longTapAndPick(main, list, 1).getString("topic");
        // A topic blocked from the feed gets type 1, the same as in Manage Topics.
        assertEquals(1, topicType(main, topic));
        for (Clusters c : adapter.getClusters()) {
            assertFalse(ClusterDBAdapter.isClusterBlocked(c, java.util.Collections.singleton(topic)));
        }
        final String source = longTapAndPick(main, list, 2).getString("source");
        // Entry 2 blocks the card's source, and the name is kept under "source" in the arguments.
        assertTrue(SourceDBAdapter.getInstance(main).getAllSourcesNames().contains(source));

        // a fresh fetch (another perspective) leaves them out too
        final Clusters before = adapter.getClusters().get(0);
        ViewGroup perspectives = main.getPerspectivesView();
        for (int i = 0; i < perspectives.getChildCount(); i++) {
            // Clicks the first perspective whose tag differs from the selected one, so the feed is
            // fetched again.
            if (!perspectives.getChildAt(i).getTag().equals(main.getSelectedPerspective())) {
                perspectives.getChildAt(i).performClick();
                break;
            }
        }
        waitFor(() -> !adapter.getClusters().isEmpty() && adapter.getClusters().get(0) != before);
        for (Clusters c : adapter.getClusters()) {
            assertFalse(ClusterDBAdapter.isClusterBlocked(c, java.util.Collections.singleton(topic)));
            // No related item of the filtered list may come from the blocked source.
            for (RelatedItems item : c.getRelatedItemsFiltered()) {
                assertFalse(source.equals(item.associatedSource));
            }
        }
    }
}
