/*
 * Robolectric tests of the Saved tab that drive MainActivity through its views and its item
 * database. The @Before resets app state through AppTestSupport.setUp, and each test then launches
 * MainActivity itself. listOfTab clicks a navigation item and returns the RecyclerView of
 * whichever fragment is visible afterwards, cards counts the adapter's clusters, and firstCard
 * waits for the view bound at position 0. One test saves a card from the feed and removes it from
 * the tab; the other stores an item through SaveReadLaterService before MainActivity starts.
 */
package com.elnovik;

import static com.elnovik.AppTestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.elnovik.database.ItemMetaDataDbAdapter;
import com.elnovik.viewadapters.v2.SummaryViewAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The Saved tab: saving from a card, un-saving, and saving from outside the app (SaveReadLaterService). */
@RunWith(RobolectricTestRunner.class)
public class SavedTest {

    /**
     * Assigned by each test from launchMain; listOfTab reads it, so a test must set it before
     * switching tabs.
     */
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        AppTestSupport.setUp();
    }

    /**
     * After the click, the loop keeps the last visible fragment the manager reports; if none is
     * visible, shown[0] stays null and getView throws.
     */
    private RecyclerView listOfTab(int tab) throws Exception {
        main.findViewById(tab).performClick();
        // The condition is already true, so this call only runs waitFor once, letting the tab
        // switch settle before the fragment list is read.
        waitFor(() -> true);
        final android.support.v4.app.Fragment[] shown = new android.support.v4.app.Fragment[1];
        for (android.support.v4.app.Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f.isVisible()) {
                shown[0] = f;
            }
        }
        return shown[0].getView().findViewById(R.id.recycler_view);
    }

    /**
     * Counts clusters rather than adapter items, so the count ignores any non-cluster rows; any
     * adapter other than SummaryViewAdapter fails the cast.
     */
    private int cards(RecyclerView list) {
        return ((SummaryViewAdapter) list.getAdapter()).getClusters().size();
    }

    private View firstCard(RecyclerView list) throws Exception {
        // findViewHolderForAdapterPosition gives null until a layout pass has bound position 0, so
        // the view is fetched only after the wait.
        waitFor(() -> list.findViewHolderForAdapterPosition(0) != null);
        return list.findViewHolderForAdapterPosition(0).itemView;
    }

    @Test
    public void savedFromACardIsListedAndUnsavingRemovesIt() throws Exception {
        main = AppTestSupport.launchMain().get();
        RecyclerView feed = main.findViewById(R.id.recycler_view);
        // The feed is expected to hold exactly ten clusters before any card is touched.
        waitFor(() -> feed.getAdapter() != null && cards(feed) == 10);
        View card = firstCard(feed);
        String title = ((TextView) card.findViewById(R.id.title)).getText().toString();
        // Read first, then saved: the cluster stays read.
        card.findViewById(R.id.parent).performClick();
        // Takes the article intent started by the read click off the queue, so the later
        // getNextStartedActivity call returns the one started from the Saved card.
        shadowOf(main).getNextStartedActivity();
        card.findViewById(R.id.imageViewReadLaterIcon).performClick();
        // Read state is looked up by cluster ID; the first element of the map's boolean array must
        // still be true after the save click.
        long clusterId = ((SummaryViewAdapter) feed.getAdapter()).getClusters().get(0).getClusterID();
        assertTrue(ItemMetaDataDbAdapter.getInstance(main).getReadClusterMap().get(clusterId)[0]);

        // The same RecyclerView object is reused after switching away and back, so the later waits
        // expect the tab to keep this view.
        RecyclerView saved = listOfTab(R.id.nav_read_later);
        waitFor(() -> saved.getAdapter() != null && cards(saved) == 1);
        // Back and forth: the Saved tab reloads and still hands one item to the article screen.
        listOfTab(R.id.nav_all_news);
        listOfTab(R.id.nav_read_later);
        waitFor(() -> cards(saved) == 1);
        View savedCard = firstCard(saved);
        assertEquals(title, ((TextView) savedCard.findViewById(R.id.title)).getText().toString());
        savedCard.findViewById(R.id.parent).performClick();
        Intent article = shadowOf(main).getNextStartedActivity();
        assertEquals(ItemViewActivity.class.getName(), article.getComponent().getClassName());
        // bundle_key_id carries an array of item IDs; a length of 1 means only the saved item goes
        // to the article screen.
        assertEquals(1, article.getLongArrayExtra("bundle_key_id").length);

        // A second tap on the same icon un-saves the item, which drops the tab to zero clusters.
        firstCard(saved).findViewById(R.id.imageViewReadLaterIcon).performClick();
        waitFor(() -> cards(saved) == 0);
        // empty_view sits two parents above the list rather than inside it.
        View empty = ((View) saved.getParent().getParent()).findViewById(R.id.empty_view);
        assertEquals(View.VISIBLE, empty.getVisibility());
    }

    @Test
    public void saveReadLaterServiceStoresTheItemForTheSavedTab() throws Exception {
        Intent intent = new Intent().putExtra("itemID", 100402L);
        Robolectric.buildIntentService(SaveReadLaterService.class, intent).create().get().onStartCommand(intent, 0, 1);
        waitFor(() -> ItemMetaDataDbAdapter.getInstance(RuntimeEnvironment.getApplication()).getReadLaterItemsIds().contains(100402L));
        main = AppTestSupport.launchMain().get();
        RecyclerView saved = listOfTab(R.id.nav_read_later);
        waitFor(() -> saved.getAdapter() != null && cards(saved) == 1);
        long[] ids = {((SummaryViewAdapter) saved.getAdapter()).getClusters().get(0).getShowedItem().getItemID()};
        assertArrayEquals(new long[]{100402L}, ids);
    }
}
