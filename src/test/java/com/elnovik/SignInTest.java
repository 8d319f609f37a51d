/*
 * Robolectric tests of the sign-in screens, the anonymous device identity and the retry on a stale
 * server key. Static helpers are shared with other tests: loginScreen opens LoginActivity with an
 * action, dialog waits for a tagged dialog fragment to be showing, click presses an AlertDialog
 * button, twitter installs an active Twitter session, and deviceLogin asks the server for this
 * device's login record. setUp resets app state and logs out of Twitter so no session is carried
 * from one test to the next. Each test then walks a flow from button taps to stored preferences
 * and server state.
 */
package com.elnovik;

import static com.elnovik.AppTestSupport.waitFor;
import static com.elnovik.CommentsTest.shows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.elnovik.social.CommentsManager;
import com.elnovik.social.SocialManager;
import com.elnovik.social.SocialNetwork;
import com.elnovik.utilities.SharedPreference;
import com.twitter.sdk.android.core.TwitterAuthToken;
import com.twitter.sdk.android.core.TwitterCore;
import com.twitter.sdk.android.core.TwitterSession;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The sign-in screen and panels, the anonymous identity (nickname, link) and the server key recovery. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    @Before
    public void setUp() throws Exception {
        AppTestSupport.setUp();
        // A session set by twitter() in an earlier test would otherwise let the Twitter row sign
        // in without any interaction.
        TwitterCore.getInstance().logOut();
    }

    /**
     * action is one of the LoginActivity ACTION_ constants, passed under
     * login_activity_action_type; setup() brings the activity to resumed so its views can be
     * clicked at once.
     */
    static LoginActivity loginScreen(int action) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class).putExtra("login_activity_action_type", action);
        return Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
    }

    static DialogFragment dialog(android.support.v4.app.FragmentManager fm, String tag) throws Exception {
        // Both must exist: getDialog stays null until the fragment has built its dialog, and click
        // casts that dialog and uses its buttons.
        waitFor(() -> fm.findFragmentByTag(tag) != null && ((DialogFragment) fm.findFragmentByTag(tag)).getDialog() != null);
        return (DialogFragment) fm.findFragmentByTag(tag);
    }

    static void click(DialogFragment f, int button) throws Exception {
        ((AlertDialog) f.getDialog()).getButton(button).performClick();
        // Runs waitFor once after the click so the work queued by the button can proceed before
        // the caller checks the result.
        waitFor(() -> true);
    }

    @Test
    public void signInScreenAndPanels() throws Exception {
        LoginActivity login = loginScreen(LoginActivity.ACTION_SIGNUP);
        CheckBox terms = login.findViewById(R.id.checkbox);
        assertTrue(login.findViewById(R.id.tos_container).isShown());
        // no network starts before the terms are agreed
        login.findViewById(R.id.google_container).performClick();
        waitFor(() -> shows(login.getWindow().getDecorView(), login.getString(R.string.please_agree_tos)));
        // The Google row started nothing for a result while the terms were not accepted.
        assertEquals(null, shadowOf(login).getNextStartedActivityForResult());
        // the terms dialog stores the acceptance and the box follows it
        login.findViewById(R.id.tos_text).performClick();
        // tos is the tag under which the terms dialog is shown; its positive button both checks
        // the box and records acceptance.
        click(dialog(login.getSupportFragmentManager(), "tos"), DialogInterface.BUTTON_POSITIVE);
        assertTrue(terms.isChecked());
        assertTrue(CommentsManager.isTOSAccepted());
        // each row starts its network; the stand-ins answer cancelled or failed and the screen stays
        login.findViewById(R.id.facebook_container).performClick();
        login.findViewById(R.id.twitter_container).performClick();
        login.findViewById(R.id.google_container).performClick();
        waitFor(() -> true);
        // Only the Google row is expected to leave a for-result intent here; it is answered with
        // RESULT_CANCELED, and the screen must stay open and signed out.
        android.content.Intent google = shadowOf(login).getNextStartedActivityForResult().intent;
        shadowOf(login).receiveResult(google, Activity.RESULT_CANCELED, null);
        waitFor(() -> true);
        assertFalse(login.isFinishing());
        assertFalse(CommentsManager.isLoggedIn());
        waitFor(() -> shows(login.getWindow().getDecorView(), login.getString(R.string.error_try_again_later)));

        // the panel of the comment screens: terms box, then the network's failure is reported
        SharedPreference.writeBoolean("comments_tos", false);
        new com.elnovik.fragments.CommentLoginDialog().show(login.getSupportFragmentManager(), "CommentLogin");
        DialogFragment panel = dialog(login.getSupportFragmentManager(), "CommentLogin");
        ViewGroup panelView = (ViewGroup) panel.getDialog().getWindow().getDecorView();
        click(panel, DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> shows(panelView, login.getString(R.string.please_agree_tos)));
        ((CheckBox) panel.getDialog().findViewById(R.id.checkbox)).setChecked(true);
        assertTrue(CommentsManager.isTOSAccepted());
        click(panel, DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> shows(panelView, login.getString(R.string.connection_error)));

        // the sign-in panel of the profile screen
        CreateUserProfileActivity profile = Robolectric.buildActivity(CreateUserProfileActivity.class).setup().get();
        // The Facebook row on the profile screen reports unknown_error, while the Twitter row
        // leaves the screen open.
        profile.findViewById(R.id.login_facebook_container).performClick();
        waitFor(() -> shows(profile.getWindow().getDecorView(), profile.getString(R.string.unknown_error)));
        profile.findViewById(R.id.login_twitter_container).performClick();
        waitFor(() -> true);
        assertFalse(profile.isFinishing());
    }

    @Test
    public void aListenerThatLeavesOnAFailedSignInLetsTheNextOneHearIt() throws Exception {
        List<String> told = new ArrayList<>();
        SocialManager social = SocialManager.getInstance();
        // the first one leaves when told, as a silent login's listener does
        social.addSocialListener(new SocialManager.SocialListener() {
            public void onLoggedIn(SocialNetwork network) { }
            public void onLoggedOut(SocialNetwork network) { }
            // Removes itself while onError is being delivered; the test then requires the second
            // listener to hear the same error, so removal during dispatch must not skip the next
            // listener.
            public void onError(SocialNetwork network) { told.add("silent login"); social.removeSocialListener(this); }
        });
        social.addSocialListener(new SocialManager.SocialListener() {
            public void onLoggedIn(SocialNetwork network) { }
            public void onLoggedOut(SocialNetwork network) { }
            public void onError(SocialNetwork network) { told.add("screen"); }
        });
        // A plain Activity hosts the Facebook login, and the failed attempt is reported through
        // onError.
        social.getFacebookSocial().login(Robolectric.buildActivity(Activity.class).setup().get());
        waitFor(() -> told.size() == 2);
        // Order matters: listeners are told in the order they were added.
        assertEquals(Arrays.asList("silent login", "screen"), told);
    }

    @Test
    public void anonymousIdentityGetsANicknameAndLinks() throws Exception {
        // the device identity signs in at start
        AppTestSupport.launchMain();
        waitFor(CommentsManager::isLoggedInSilently);
        // tags_un holds the user name of the device identity, which begins with device-.
        String device = SharedPreference.readString("tags_un", "");
        assertTrue(device.startsWith("device-"));

        // after a sign-in the identities are offered; the anonymous one first asks for a nickname
        SharedPreference.writeBoolean("comments_tos", true);
        // With an active Twitter session and the terms already accepted, the Twitter row signs in
        // without further screens.
        twitter("carol");
        LoginActivity login = loginScreen(LoginActivity.ACTION_SIGNUP);
        login.findViewById(R.id.twitter_container).performClick();
        DialogFragment choose = dialog(login.getSupportFragmentManager(), "choose_identity");
        ViewGroup rows = choose.getDialog().findViewById(R.id.container);
        // Two identities are offered; the second is the anonymous one, which shows choose_nickname
        // because it has no display name yet.
        assertEquals(2, rows.getChildCount());
        assertEquals(login.getString(R.string.choose_nickname), ((TextView) rows.getChildAt(1).findViewById(R.id.text_identity)).getText().toString());
        rows.getChildAt(1).performClick();
        // The nickname dialog is shown from the identity dialog, so it is found through that
        // dialog's child fragment manager.
        DialogFragment nick = dialog(choose.getChildFragmentManager(), com.elnovik.fragments.CommentChangeDisplayNameDialog.TAG);
        EditText name = nick.getDialog().findViewById(R.id.change_nickname);
        TextView error = nick.getDialog().findViewById(R.id.text_error);
        // Maria K is expected to be taken on the server, so the first press shows
        // error_nickname_in_use and keeps the dialog open.
        name.setText("Maria K");
        click(nick, DialogInterface.BUTTON_POSITIVE);
        waitFor(error::isShown);
        assertEquals(login.getString(R.string.error_nickname_in_use, "Maria K"), error.getText().toString());
        name.setText("Night Owl");
        click(nick, DialogInterface.BUTTON_POSITIVE);
        waitFor(CommentsManager::isLoggedInAnonymously);
        // The user name stays the device identity; the chosen nickname is stored on the server as
        // displayName instead.
        assertEquals(device, CommentsManager.getUserName());
        waitFor(() -> "Night Owl".equals(CommentsTest.server("api/en/user_profile.json", "{networkName:'AndroidDevice',userName:'" + device + "'}").get("displayName").getAsString()));
        // The number of linked identities before linking, used as the baseline for the count after
        // linking.
        int linked = deviceLogin().getAsJsonArray("linkedIdentities").size();

        // link mode: linking the anonymous account to another network account closes the screen
        twitter("dave");
        // ACTION_LINK hides the terms box and, on success, finishes with RESULT_OK.
        LoginActivity link = loginScreen(LoginActivity.ACTION_LINK);
        assertFalse(link.findViewById(R.id.tos_container).isShown());
        link.findViewById(R.id.twitter_container).performClick();
        waitFor(link::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(link).getResultCode());
        assertEquals(linked + 1, deviceLogin().getAsJsonArray("linkedIdentities").size());
    }

    @Test
    public void staleServerKeyLogsInAgainAndRetriesOnce() throws Exception {
        CommentsTest.signInWithTwitter("erin", true);
        String key = CommentsManager.getServerKey();
        ItemViewActivity item = CommentsTest.openFirstArticle(new String[2]);
        // comments_sk holds the key that getServerKey returns; overwriting it makes the next send
        // fail, log in again and retry, after which the stored key must equal the one from the
        // first sign-in.
        SharedPreference.writeString("comments_sk", "stale-key");
        ((EditText) item.findViewById(R.id.enter_comment)).setText("Posted after a new login");
        item.findViewById(R.id.send_comment).performClick();
        // Polls the server until the comment appears on item 100101, which shows that the retry
        // reached it.
        waitFor(() -> CommentsTest.serverComment(100101, "Posted after a new login") != null);
        assertEquals(key, CommentsManager.getServerKey());
        android.support.v7.widget.RecyclerView list = item.findViewById(R.id.recycler_view);
        waitFor(() -> CommentsTest.row(list, "Posted after a new login") != null);
    }

    /**
     * Token and secret are built from the name, and the user ID is the name's hashCode, so each
     * name gives its own session.
     */
    static void twitter(String user) {
        TwitterCore.getInstance().getSessionManager().setActiveSession(
                new TwitterSession(new TwitterAuthToken("token-" + user, "secret-" + user), user.hashCode(), user));
    }

    static com.google.gson.JsonObject deviceLogin() throws Exception {
        // The device logs in as network AndroidDevice with access token Anonymous and its
        // ANDROID_ID as the secret; the same values fetch its login record.
        String id = android.provider.Settings.Secure.getString(RuntimeEnvironment.getApplication().getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
        return CommentsTest.server("api2/login_for_comments.json", "{networkName:'AndroidDevice',accessToken:'Anonymous',accessSecret:'" + id + "'}");
    }
}
