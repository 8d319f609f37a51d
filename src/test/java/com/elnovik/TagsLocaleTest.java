package com.elnovik;

import static com.elnovik.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.elnovik.extras.TagsManager;
import com.elnovik.fragments.SelectTagFragment;
import com.elnovik.locale.LocaleManager;
import com.elnovik.menu.SettingsFragmentActivity;
import com.elnovik.model.Clusters;
import com.elnovik.social.CommentsManager;
import com.elnovik.utilities.SharedPreference;
import com.elnovik.viewadapters.v2.SummaryViewAdapter;
import com.elnovik.views.TagView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Tag voting from a feed card and the language switch from Settings, against the replacement server. */
@RunWith(RobolectricTestRunner.class)
public class TagsLocaleTest {

    @Before
    public void setUp() throws Exception {
        AppTestSupport.setUp();
    }

    /** The first card of the feed that shows the tag prompt or a voted tag. */
    private static View card(RecyclerView list) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View child = list.getChildAt(i);
            View select = child.findViewById(R.id.select_tag);
            if (select != null && (select.isShown() || child.findViewById(R.id.tag).isShown())) {
                return child;
            }
        }
        return null;
    }

    private static SelectTagFragment overlay(MainActivity main) {
        Fragment f = main.getSupportFragmentManager().findFragmentByTag(SelectTagFragment.class.getCanonicalName());
        return f instanceof SelectTagFragment && f.isAdded() ? (SelectTagFragment) f : null;
    }

    /** Opens the overlay from the card (prompt or voted tag) and taps the second tag (an ordinary one) where it shows. */
    private static void voteSecondTag(MainActivity main, View card) throws Exception {
        View opener = card.findViewById(R.id.select_tag).isShown() ? card.findViewById(R.id.select_tag) : card.findViewById(R.id.tag);
        opener.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        SelectTagFragment overlay = overlay(main);
        TagView tag = overlay.getView().findViewById(R.id.tag2);
        assertFalse(TagsManager.isClusterBound(tag.getItemTag()));
        // the finger lands on the window: the topmost view under it takes the tap (the overlay, not the app bar)
        int[] at = new int[2];
        tag.getLocationInWindow(at);
        long now = SystemClock.uptimeMillis();
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            main.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(now, now, action,
                    at[0] + tag.getWidth() / 2f, at[1] + tag.getHeight() / 2f, 0));
        }
        waitFor(() -> overlay(main) == null);
    }

    @Test
    public void cardTagVoteCountsAndCancelsOnSecondTap() throws Exception {
        final MainActivity main = AppTestSupport.launchMain().get();
        final RecyclerView list = main.findViewById(R.id.recycler_view);
        waitFor(() -> TagsManager.canShowTags() && list.getAdapter() != null && list.getAdapter().getItemCount() > 2);
        // the cards bound before the catalog came show no tags; another perspective binds them again
        android.view.ViewGroup perspectives = main.getPerspectivesView();
        for (int i = 0; i < perspectives.getChildCount(); i++) {
            if (!perspectives.getChildAt(i).getTag().equals(main.getSelectedPerspective())) {
                perspectives.getChildAt(i).performClick();
                break;
            }
        }
        waitFor(() -> card(list) != null);
        View card = card(list);
        assertTrue(card.findViewById(R.id.select_tag).isShown());

        // the main screen signs the device in anonymously at start
        waitFor(() -> CommentsManager.isLoggedInSilently());

        // signed in: the vote counts at once on the card
        voteSecondTag(main, card(list));
        waitFor(() -> card(list).findViewById(R.id.tag).isShown());
        View voted = card(list).findViewById(R.id.tag);
        assertEquals("1", ((TextView) voted.findViewById(R.id.tag_count)).getText().toString());
        assertEquals(TagsManager.getTag(1).getName(), ((TextView) voted.findViewById(R.id.tag_name)).getText().toString());

        // tapping the voted tag again cancels the vote
        voteSecondTag(main, card(list));
        waitFor(() -> card(list).findViewById(R.id.select_tag).isShown());
    }

    @Test
    public void languageFromSettingsSwitchesFeedUrlsAndTagCatalog() throws Exception {
        final MainActivity main = AppTestSupport.launchMain().get();
        final RecyclerView list = main.findViewById(R.id.recycler_view);
        waitFor(() -> TagsManager.canShowTags() && list.getAdapter() != null && list.getAdapter().getItemCount() > 2);
        final long tagsStamp = SharedPreference.readLong("tags_r_t", 0L);
        assertTrue(tagsStamp > 0);

        main.onClickMenuActionSettings(null);
        SettingsFragmentActivity settings = AppTestSupport.follow(main, SettingsFragmentActivity.class).get();
        settings.findViewById(R.id.settings_language).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ListView locales = settings.findViewById(R.id.locale_list);
        assertEquals(2, locales.getAdapter().getCount());
        assertEquals("Русский", locales.getAdapter().getItem(1));
        locales.performItemClick(null, 1, 1);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("ru", LocaleManager.getInstance().getCurrentLocale().getLang());
        assertEquals("Русский", ((TextView) settings.findViewById(R.id.settings_language_value)).getText().toString());
        assertTrue(TagsManager.URL_POST_TAG.startsWith("https://content-ru."));
        // the catalog is fetched again for the new language
        waitFor(() -> SharedPreference.readLong("tags_r_t", 0L) > tagsStamp && TagsManager.canShowTags());
        // the feed behind follows
        waitFor(() -> {
            SummaryViewAdapter adapter = (SummaryViewAdapter) list.getAdapter();
            if (adapter.getClusters().isEmpty()) return false;
            for (Clusters c : adapter.getClusters()) if (c.getShowedItem().getItemID() < 200000) return false;
            return true;
        });
    }
}
