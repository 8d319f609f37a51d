/*
 * Drives the main screen under Robolectric with the Flurry and Amplitude event calls replaced by
 * recording shadows, so the tests can assert which analytics events the app fires and with which
 * parameters. One test follows the invite challenge from start to finish. A feed card starts the
 * app-invite flow, the test feeds the invite result back by hand, and other clients' installs are
 * posted to the server. A freshly built main screen must then show the finished card and its
 * dialog. The other test checks the parameters of the start event and that two scrolls log the
 * scroll event only once. Posting, looper idling and polling come from ProfileTest and
 * AppTestSupport.
 */
package com.elnovik;

import static com.elnovik.AppTestSupport.waitFor;
import static com.elnovik.ProfileTest.idle;
import static com.elnovik.ProfileTest.post;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.amplitude.api.AmplitudeClient;
import com.elnovik.fragments.MassiveInviteCompletedDialog;
import com.elnovik.grow.GPlusItem;
import com.elnovik.utilities.SharedPreference;
import com.flurry.android.FlurryAgent;
import com.flurry.android.FlurryEventRecordStatus;
import com.google.android.gms.appinvite.AppInviteInvitation;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Invite challenge cards and analytics events, from the main screen against the replacement server. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {GrowTest.ShadowFlurryAgent.class, GrowTest.ShadowAmplitudeClient.class},
        instrumentedPackages = {"com.flurry.android", "com.amplitude.api"})
public class GrowTest {

    /** Records what reaches the Flurry SDK's event calls. */
    @Implements(FlurryAgent.class)
    public static class ShadowFlurryAgent {
        /**
         * Event names in call order, duplicates kept, so a test can count repeats. The field is
         * static so tests read it without reaching a shadow instance.
         */
        static final List<String> events = new ArrayList<>();
        /**
         * Parameters keyed by event name; put replaces, so a repeated event keeps only its latest
         * parameters.
         */
        static final Map<String, Map<String, String>> params = new HashMap<>();

        @Implementation
        public static FlurryEventRecordStatus logEvent(String event) {
            // Routes the one-argument form through the two-argument one with an empty map, so
            // every event lands in both collections.
            return logEvent(event, new HashMap<String, String>());
        }

        @Implementation
        public static FlurryEventRecordStatus logEvent(String event, Map<String, String> parameters) {
            // The lock on the list keeps the append and the map update together if SDK calls
            // arrive from more than one thread.
            synchronized (events) {
                events.add(event);
                params.put(event, parameters);
            }
            // Reports success so that app code checking the status takes its normal path.
            return FlurryEventRecordStatus.kFlurryEventRecorded;
        }
    }

    /** Records the events that reach Amplitude. */
    @Implements(AmplitudeClient.class)
    public static class ShadowAmplitudeClient {
        /**
         * A repeated event overwrites the earlier properties under the same name.
         */
        static final Map<String, JSONObject> events = new HashMap<>();

        /**
         * An instance method, matching the client method it shadows, unlike Flurry's static calls.
         */
        @Implementation
        public void logEvent(String event, JSONObject properties) {
            events.put(event, properties);
        }
    }

    @Before
    public void setUp() throws Exception {
        AppTestSupport.setUp();
        // Only the Flurry name list is reset; params and the Amplitude map keep their entries, so
        // lookups by name return the latest write.
        ShadowFlurryAgent.events.clear();
    }

    // Returns the first adapter index with the given view type, or -1. Callers test > 0, so a card
    // at index 0 also counts as absent.
    static int position(RecyclerView feed, int viewType) {
        for (int i = 0; i < feed.getAdapter().getItemCount(); i++) {
            if (feed.getAdapter().getItemViewType(i) == viewType) {
                return i;
            }
        }
        return -1;
    }

    static View card(RecyclerView feed, int viewType) throws Exception {
        // Scrolls to the card before checking for it, because RecyclerView binds holders only for
        // laid-out positions. findViewHolderForAdapterPosition returns null for an off-screen
        // card. The position is recomputed on each poll because items keep arriving while the feed
        // loads.
        waitFor(() -> {
            if (position(feed, viewType) > 0) {
                feed.scrollToPosition(position(feed, viewType));
                idle(Duration.ofMillis(100));
            }
            return position(feed, viewType) > 0 && feed.findViewHolderForAdapterPosition(position(feed, viewType)) != null;
        });
        // After the wait the holder is known to be non-null, so itemView is returned without a
        // check.
        return feed.findViewHolderForAdapterPosition(position(feed, viewType)).itemView;
    }

    @Test
    public void inviteChallengeFromPromoterToCompletedDialog() throws Exception {
        // The user declined the +1 card earlier: the feed's ten articles leave room for two cards (in-feed and challenge).
        SharedPreference.writeBoolean(new GPlusItem().engKey(), true);
        // Returns the identity fields without braces; they are wrapped in braces below to form a
        // request body.
        String me = ProfileTest.signIn("device-invite", "Ivy");
        MainActivity main = AppTestSupport.launchMain().get();
        RecyclerView feed = main.findViewById(R.id.recycler_view);
        // The card with view type 204 must carry the invite promotion text.
        View promoter = card(feed, 204);
        assertEquals(1, ProfileTest.withText(promoter, "Invite 3 friends and read without ads").size());

        promoter.findViewById(R.id.right).performClick();
        // Robolectric does not run the invite UI, so the test captures the started intent and
        // delivers its result itself on the next lines.
        ShadowActivity.IntentForResult invite = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(AppInviteInvitation.ACTION_APP_INVITE, invite.intent.getAction());
        assertEquals(2020, invite.requestCode);
        // Three invitation ids stand for one send to three friends. The server's pending count
        // below must reach exactly 3.
        Intent sent = new Intent().putExtra(AppInviteInvitation.EXTRA_INVITATION_IDS, new String[]{"inv-1", "inv-2", "inv-3"});
        shadowOf(main).receiveResult(invite.intent, Activity.RESULT_OK, sent);
        // Polls the server until it records the three pending invites, which shows the app
        // reported the ids after receiving the result.
        waitFor(() -> post("api/en/invite_friends.json", "{" + me + "}").get("numPendingInvites").getAsInt() == 3);

        // Three friends install from the invites; the next start shows the challenge won.
        for (int i = 1; i <= 3; i++) {
            // Each install is posted as another client would post it, with its own device per
            // invite id.
            post("api/en/installed_from_invite.json", "{\"inviteId\":\"inv-" + i + "\",\"deviceId\":\"friend-" + i + "\"}");
        }
        // Builds a new activity instead of reusing the first one, so the feed is rebuilt from
        // server state that now includes the three installs.
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView feed2 = again.findViewById(R.id.recycler_view);
        View progress = card(feed2, 205);
        assertEquals(1, ProfileTest.withText(progress, "ads free").size());
        progress.findViewById(R.id.right).performClick();
        // Lets the dialog fragment's transaction commit before the lookup by tag.
        idle(Duration.ofMillis(100));
        DialogFragment done = (DialogFragment) again.getSupportFragmentManager().findFragmentByTag(MassiveInviteCompletedDialog.TAG);
        // The anonymous user is offered to move the data to a network.
        assertEquals(View.VISIBLE, done.getDialog().findViewById(R.id.migrate_container).getVisibility());
        // Checked with contains because neither the order of events nor other events matter here.
        assertTrue(ShadowFlurryAgent.events.contains("Invite sent"));
    }

    @Test
    public void startAndFirstScrollReachFlurryOncePerSession() throws Exception {
        MainActivity main = AppTestSupport.launchMain().get();
        // Launching alone must already have logged the start event, with the language among its
        // parameters.
        assertEquals("English", ShadowFlurryAgent.params.get("Analytics started").get("language"));
        // It carries the manifest's version, and reaches Amplitude too.
        assertEquals("1.0", ShadowFlurryAgent.params.get("Analytics started").get("app versionName"));
        assertEquals("English", ShadowAmplitudeClient.events.get("Analytics started").getString("language"));
        RecyclerView feed = main.findViewById(R.id.recycler_view);
        // Waits for more than five items so there is content to scroll past.
        waitFor(() -> feed.getAdapter().getItemCount() > 5);
        // Two separate scrolls of 300 pixels. The count below must still be one, so the event is
        // logged once per session and not once per scroll.
        feed.scrollBy(0, 300);
        feed.scrollBy(0, 300);
        idle(Duration.ofMillis(100));
        // Counted by hand because contains would not detect a duplicate event.
        int scrolled = 0;
        for (String event : ShadowFlurryAgent.events) {
            if (event.equals("User scrolled a bit in this session")) {
                scrolled++;
            }
        }
        assertEquals(1, scrolled);
    }
}
