/*
 * Runs each entry of the main toolbar's menu under Robolectric and checks the intent or stored
 * setting it produces. setUp launches a main screen and keeps its toolbar menu. tap() fires an
 * item by id and peeks at the next started activity without consuming it. A test can then inspect
 * that intent or hand it on through AppTestSupport.follow. The tests cover settings, the feedback
 * mail, the share chooser, rating, the about page, the cross-promoted apps added to the menu, the
 * night mode toggle that restarts the screen, and search results shown in a dialog.
 */
package com.elnovik;

import static com.elnovik.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v7.app.AppCompatDelegate;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import com.elnovik.menu.SendFeedbackActivity;
import com.elnovik.menu.SettingsFragmentActivity;
import com.elnovik.utilities.Constants;
import com.elnovik.utilities.SharedPreference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/** The main screen's menu (R.menu.tabs) and its search box. */
@RunWith(RobolectricTestRunner.class)
public class MainMenuTest {

    /**
     * Rebuilt for each test in setUp; every tap goes to this activity's menu.
     */
    private MainActivity main;
    private Menu menu;

    @Before
    public void setUp() throws Exception {
        AppTestSupport.setUp();
        main = AppTestSupport.launchMain().get();
        menu = ((Toolbar) main.findViewById(R.id.toolbar)).getMenu();
    }

    private Intent tap(int id) {
        // True means some handler consumed the item id; the test fails if none did.
        assertTrue(menu.performIdentifierAction(id, 0));
        // Peeking leaves the intent queued, so a later getNextStartedActivity or follow still
        // receives the same intent.
        return shadowOf(main).peekNextStartedActivity();
    }

    @Test
    public void menuItemsOpenTheirScreens() throws Exception {
        tap(R.id.action_settings);
        SettingsFragmentActivity settings = AppTestSupport.follow(main, SettingsFragmentActivity.class).get();
        CheckBox skip = settings.findViewById(R.id.settings_skip_to_site);
        // The click writes the preference at once; the next line checks it without leaving the
        // settings screen.
        skip.performClick();
        assertTrue(SharedPreference.readBoolean(SharedPreference.SKIP_TO_SITE_ENABLED, false));

        tap(R.id.action_feedback);
        SendFeedbackActivity feedback = AppTestSupport.follow(main, SendFeedbackActivity.class).get();
        ((EditText) feedback.findViewById(R.id.feedback_text)).setText("Great app");
        feedback.findViewById(R.id.feedback_send).performClick();
        // The mail intent is taken from the feedback activity's shadow, since that activity
        // started it.
        Intent mail = shadowOf(feedback).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals(Constants.MAIL_TO, mail.getData().toString());
        // startsWith allows more text to follow the user's message in the body.
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).startsWith("Great app"));

        tap(R.id.action_remove_ads);
        AppTestSupport.follow(main, AdsRemovalActivity.class);

        // A device has some app that shares text; the chooser offers it with the app's landing page.
        ComponentName mailApp = new ComponentName("com.example.mail", "com.example.mail.Compose");
        // Registers an activity that handles ACTION_SEND for text/plain so that resolving the
        // share intent finds a match. The target checked below must name this package.
        shadowOf(main.getPackageManager()).addActivityIfNotPresent(mailApp);
        IntentFilter send = new IntentFilter(Intent.ACTION_SEND);
        send.addDataType("text/plain");
        shadowOf(main.getPackageManager()).addIntentFilterForActivity(mailApp, send);
        // tap only peeks, so getNextStartedActivity on the next line consumes the same chooser
        // intent.
        Intent chooser = tap(R.id.action_share_app);
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(main).getNextStartedActivity().getAction());
        Intent target = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("com.example.mail", target.getPackage());
        assertTrue(target.getStringExtra(Intent.EXTRA_TEXT).contains("http://www.publisher.example/app"));

        tap(R.id.action_rate);
        // Rating opens the store page for the app's own package.
        assertEquals("market://details?id=com.elnovik", shadowOf(main).getNextStartedActivity().getDataString());

        tap(R.id.action_about_us);
        Intent about = shadowOf(main).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), about.getComponent().getClassName());
        // The about page reaches the in-app web view as its "uri" extra.
        assertEquals("http://www.elnovik.com", about.getStringExtra("uri"));
    }

    @Test
    public void recommendedAppsAreListedAndOpenTheirDownloadLink() throws Exception {
        List<MenuItem> apps = new ArrayList<>();
        // The cross-promo items appear only after loading, so the list is rebuilt on every poll.
        // Clearing it first stops counts from adding up across polls. The icons are awaited as
        // well, since they can arrive after the titles.
        waitFor(() -> {
            apps.clear();
            for (int i = 0; i < menu.size(); i++) {
                if (menu.getItem(i).getGroupId() == Constants.GROUPID_CROSSPROMO) {
                    apps.add(menu.getItem(i));
                }
            }
            return apps.size() == 2 && apps.get(0).getIcon() != null && apps.get(1).getIcon() != null;
        });
        assertEquals("Elnovik Sports", apps.get(0).getTitle());
        assertEquals("Elnovik Markets", apps.get(1).getTitle());

        // Acts on the MenuItem object itself, so no id is needed to find it.
        assertTrue(((MenuBuilder) menu).performItemAction(apps.get(1), 0));
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("http://www.publisher.example/apps/markets", open.getDataString());
    }

    @Test
    public void nightModeToggleRestartsTheScreenInNightMode() throws Exception {
        assertFalse(menu.findItem(R.id.night_mode).isChecked());
        Intent restart = tap(R.id.night_mode);
        // Enabling stores 2 and disabling stores 1. The read default is also 1, so a preference
        // never written reads as off.
        assertEquals(2, SharedPreference.readInteger("night_mode", 1));
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        // The toggle finishes this activity and starts MainActivity with CLEAR_TASK, so the whole
        // task is recreated in the new mode.
        assertTrue(main.isFinishing());
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);

        // The second tap goes to the same finishing activity's menu and switches the mode back.
        tap(R.id.night_mode);
        assertEquals(1, SharedPreference.readInteger("night_mode", 1));
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode());
    }

    @Test
    public void searchSubmitListsTheFoundArticles() throws Exception {
        menu.findItem(R.id.actionOpenSearch).expandActionView();
        SearchView search = (SearchView) menu.findItem(R.id.actionOpenSearch).getActionView();
        // The second argument submits the query instead of only filling the box.
        search.setQuery("summit", true);
        // The results arrive asynchronously, and the dialog appears only once the response is in.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView items = ((android.support.v7.app.AlertDialog) dialog).getListView();
        assertEquals("Leaders reach first climate deal in a decade at northern summit", items.getAdapter().getItem(0));
        // Submitting also collapses the search action view.
        assertFalse(menu.findItem(R.id.actionOpenSearch).isActionViewExpanded());
    }
}
