/*
 * Checks the All News feed of MainActivity under Robolectric against the cluster data that
 * server.ReplacementServer serves. launch sets main and list, which adapter, card, pull and the
 * other helpers read, so each UI test calls it first. Cards are found by scrolling through adapter
 * positions, and refresh calls SwipeRefreshLayout's private listener through reflection. Long-tap
 * choices go through the latest AlertDialog. Tests that empty or stop the server start it again in
 * finally.
 */
package com.elnovik;

import static com.elnovik.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.support.v7.app.AlertDialog;
import android.widget.ListView;
import android.widget.TextView;

import com.elnovik.database.SourceDBAdapter;
import com.elnovik.database.TopicDBAdapter;
import com.elnovik.model.Clusters;
import com.elnovik.model.RelatedItems;
import com.elnovik.utilities.CommonUtilities;
import com.elnovik.utilities.SharedPreference;
import com.elnovik.viewadapters.v2.SummaryViewAdapter;
import com.elnovik.viewadapters.v2.delegators.ClusterAdapterDelegate;
import com.elnovik.views.PerspectivesView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The All News feed: cards from the server, perspectives, pull to refresh, lazy loading, list mode, error state. */
@RunWith(RobolectricTestRunner.class)
public class FeedTest {

    private MainActivity main;
    /**
     * The feed's RecyclerView, whose adapter is a SummaryViewAdapter.
     */
    private RecyclerView list;

    @Before
    public void setUp() throws Exception {
        AppTestSupport.setUp();
    }

    private void launch() throws Exception {
        main = AppTestSupport.launchMain().get();
        list = main.findViewById(R.id.recycler_view);
    }

    private SummaryViewAdapter adapter() {
        return (SummaryViewAdapter) list.getAdapter();
    }

    /**
     * Only clusters are listed; grow items and ads that the adapter also shows are left out.
     */
    private List<Long> shownIds() {
        List<Long> ids = new ArrayList<>();
        for (Clusters c : adapter().getClusters()) {
            ids.add(c.getClusterID());
        }
        return ids;
    }

    /** The card showing the given title (grow items and ads sit between the clusters). */
    private RecyclerView.ViewHolder card(String title) throws Exception {
        // Each position is scrolled to and waited for until its holder is bound. Items without
        // R.id.title, such as ads, give null and are skipped, and the match on the title is exact.
        for (int position = 0; position < adapter().getItemCount(); position++) {
            final int p = position;
            list.scrollToPosition(p);
            waitFor(() -> list.findViewHolderForAdapterPosition(p) != null);
            TextView text = list.findViewHolderForAdapterPosition(p).itemView.findViewById(R.id.title);
            if (text != null && title.equals(text.getText().toString())) {
                return list.findViewHolderForAdapterPosition(p);
            }
        }
        throw new AssertionError("no card " + title);
    }

    private String title(int index) {
        // index counts clusters only, not adapter positions.
        return adapter().getClusters().get(index).getShowedItem().title;
    }

    private void pull() throws Exception {
        SwipeRefreshLayout swipe = main.findViewById(R.id.swipe_view);
        Field field = SwipeRefreshLayout.class.getDeclaredField("mListener");
        field.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) field.get(swipe)).onRefresh();
        // The wait ends only when the spinner has stopped and some clusters are shown.
        waitFor(() -> !swipe.isRefreshing() && adapter().getClusters().size() > 0);
    }

    @Test
    public void feedShowsServerCardsAndPerspectiveTapReorders() throws Exception {
        launch();
        // The first page holds 10 clusters.
        waitFor(() -> adapter().getClusters().size() == 10);
        PerspectivesView perspectives = main.getPerspectivesView();
        // The test expects perspective id 102 at start; tapping the second perspective view should
        // change it to 101.
        assertEquals(102, main.getSelectedPerspective());
        List<Long> newest = shownIds();
        // Newest first: cluster 1001 (1 h), 1007 (2 h); 1008 leads with an article without image.
        assertEquals(Long.valueOf(1007), newest.get(1));
        assertEquals(ClusterAdapterDelegate.VIEW_TYPE_CLUSTER, card(title(0)).getItemViewType());
        RecyclerView.ViewHolder noImage = card("Short walks after meals lower blood sugar, study finds");
        assertEquals(ClusterAdapterDelegate.VIEW_TYPE_CLUSTER_NO_IMG, noImage.getItemViewType());
        // The no-image card type has no cover view at all.
        assertNull(noImage.itemView.findViewById(R.id.cover));

        // Major: the last day's clusters by prominence (1001 9.6, 1002 8.1, 1007 7.9 ...).
        perspectives.getChildAt(1).performClick();
        // The second shown cluster must be 1002 once the new order arrives.
        waitFor(() -> shownIds().size() > 1 && shownIds().get(1) == 1002L);
        assertEquals(101, main.getSelectedPerspective());
        assertFalse(shownIds().contains(1010L));
    }

    @Test
    public void lazyLoadThenPullToRefreshHonoursTheOneMinuteGuard() throws Exception {
        launch();
        waitFor(() -> adapter().getClusters().size() == 10);
        // Near the end the next page (25) brings the last 4 clusters.
        list.scrollToPosition(adapter().getItemCount() - 1);
        waitFor(() -> adapter().getClusters().size() == 12);

        // Within a minute of the last load a pull only stops the spinner.
        pull();
        // The refused pull keeps all 12 clusters, both pages.
        assertEquals(12, adapter().getClusters().size());

        // A minute later the pull reloads the first page.
        SharedPreference.writeLong("SharePref_" + main.getSelectedTab() + "102", System.currentTimeMillis() - 61000);
        pull();
        waitFor(() -> adapter().getClusters().size() == 10);
    }

    /** Long-taps the card of the given title and picks an option (0 follow topic, 1 block topic, 2 block source). */
    private void longTap(String title, int option) throws Exception {
        card(title).itemView.findViewById(R.id.parent).performLongClick();
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        ListView options = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // The option index is passed as both position and id. The wait afterwards makes sure the
        // dialog has closed before the test goes on.
        options.performItemClick(options.getChildAt(option), option, option);
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
    }

    private List<String> shownSources() {
        List<String> sources = new ArrayList<>();
        for (Clusters c : adapter().getClusters()) {
            sources.add(c.getShowedItem().associatedSource);
        }
        return sources;
    }

    @Test
    public void longTapFollowsAndBlocksTopicsAndSources() throws Exception {
        launch();
        waitFor(() -> adapter().getClusters().size() == 10);
        // Cluster 1003 is filed under Technology, Gadgets: the dialog offers its last topic.
        longTap("New phone battery promises two days on a single charge", 0);
        // The followed topic is read back from TopicDBAdapter as the first topic of type 0.
        assertEquals("Gadgets", TopicDBAdapter.getInstance(main).getTopicsByType(0).get(0).getTopicName());

        // Blocking Politics drops 1001 (World, Politics) and 1002 (Politics, U.S.).
        longTap(title(0), 1);
        waitFor(() -> !shownIds().contains(1001L));
        assertFalse(shownIds().contains(1002L));
        // 10 clusters less 1001 and 1002 leaves 8.
        assertEquals(8, shownIds().size());

        // Blocking a source drops its articles: the clusters show their next source.
        String source = shownSources().get(0);
        longTap(title(0), 2);
        waitFor(() -> !shownSources().contains(source));
        assertEquals(8, shownIds().size());
        // The count stays 8 while the source is stored in SourceDBAdapter.
        assertTrue(SourceDBAdapter.getInstance(main).getAllSourcesNames().contains(source));
    }

    @Test
    public void listModeMenuSwitchesToCollapsedCards() throws Exception {
        launch();
        waitFor(() -> adapter().getClusters().size() == 10);
        Toolbar toolbar = main.findViewById(R.id.toolbar);
        assertTrue(toolbar.getMenu().performIdentifierAction(R.id.list_mode, 0));
        waitFor(() -> card(title(0)).getItemViewType() == ClusterAdapterDelegate.VIEW_TYPE_CLUSTER_COLLAPSED);
        // The mode is stored as list_mode 1, and the menu item is checked.
        assertEquals(1, SharedPreference.readInteger("list_mode", 0));
        assertTrue(toolbar.getMenu().findItem(R.id.list_mode).isChecked());
        assertNull(card(title(0)).itemView.findViewById(R.id.latest_comment_container));
    }

    @Test
    public void aSourceNameWithAPercentSignIsShownAsItIs() {
        RelatedItems item = new RelatedItems();
        item.associatedSource = "100% Sport";
        Clusters cluster = new Clusters();
        cluster.setRelatedItems(new ArrayList<>(Collections.singletonList(item)));
        cluster.maxItemsCount = 3;
        Context context = RuntimeEnvironment.getApplication();
        // A literal percent sign in a source name must come out unchanged.
        assertTrue(CommonUtilities.getSourcesString(context, cluster, 0).startsWith("100% Sport "));
        // With one related item and maxItemsCount 3, the second form expects "+ 2".
        assertEquals("100% Sport + 2", CommonUtilities.getSourcesString(context, cluster, 1));
    }

    @Test
    public void emptyAnswerInEveryPerspectiveShowsTheEmptyState() throws Exception {
        // A fresh start (no answer accepted yet) on a server without content.
        Field succeeded = com.elnovik.tasks.GetClustersTask.class.getDeclaredField("succeededOnce");
        succeeded.setAccessible(true);
        succeeded.set(null, false);
        Field state = server.ReplacementServer.class.getDeclaredField("state");
        state.setAccessible(true);
        // The server's clusters are cleared through its static state.data field, so every request
        // returns no content.
        Object data = field(state.get(null), "data");
        ((List<?>) field(data, "clusters")).clear();
        try {
            launch();
            View empty = main.findViewById(R.id.empty_view);
            waitFor(() -> empty.getVisibility() == View.VISIBLE);
            assertEquals(main.getString(R.string.no_results),
                    ((TextView) main.findViewById(R.id.text_empty_title)).getText().toString());
            // After every perspective comes back empty the selected id ends at 103.
            assertEquals(103, main.getSelectedPerspective());
        } finally {
            // A new start reloads the server's data.
            server.ReplacementServer.stop();
            server.ReplacementServer.start();
        }
    }

    private static Object field(Object owner, String name) throws Exception {
        // Reads only the object's own class, not its superclasses, unlike the field helper in
        // CommunityTest.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    @Test
    public void serverErrorShowsTheEmptyState() throws Exception {
        // The server is stopped before launch, so the first fetch fails: the timeout text shows
        // and the list is hidden.
        server.ReplacementServer.stop();
        try {
            launch();
            View empty = main.findViewById(R.id.empty_view);
            waitFor(() -> empty.getVisibility() == View.VISIBLE);
            assertEquals(main.getString(R.string.timeout_error),
                    ((TextView) main.findViewById(R.id.text_empty_title)).getText().toString());
            assertEquals(View.GONE, list.getVisibility());
        } finally {
            server.ReplacementServer.start();
        }
    }
}
