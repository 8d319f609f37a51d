/*
 * Robolectric tests of how the app starts: the first launch straight into the feed, the splash
 * background, the rule that a long stay on one screen keeps the same session, and a later session
 * still reaching MainActivity. Each test resets state through AppTestSupport.setUp, then drives
 * launches through AppTestSupport.launchMain or Robolectric activity controllers. Session counting
 * and IDs are read through GrowManager and ElnoVikApplication before and after a launch or a pause
 * and resume.
 */
package com.elnovik;

import static com.elnovik.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.LayerDrawable;
import android.support.v7.widget.RecyclerView;

import com.elnovik.extras.ElnoVikApplication;
import com.elnovik.grow.GPlusItem;
import com.elnovik.grow.GrowManager;
import com.elnovik.utilities.Constants;
import com.elnovik.utilities.SharedPreference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Before
    public void setUp() throws Exception {
        AppTestSupport.setUp();
    }

    @Test
    public void firstStartGoesStraightToTheFeed() throws Exception {
        // The user declined the +1 card: the feed's ten articles leave room for the invite promoter.
        SharedPreference.writeBoolean(new GPlusItem().engKey(), true);
        // After setUp the session count is zero; one launch of MainActivity must raise it to
        // exactly one.
        assertEquals(0, GrowManager.getSessionCount());
        MainActivity main = AppTestSupport.launchMain().get();
        final RecyclerView list = main.findViewById(R.id.recycler_view);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 2);
        assertEquals(1, GrowManager.getSessionCount());
        // Not logged in: the main screen signs the device in anonymously, then asks for the invite status: its promoter shows.
        waitFor(() -> !SharedPreference.readString("tags_sk", "").isEmpty());
        GrowTest.card(list, 204);
    }

    @Test
    public void splashShowsTheLogoOnABackgroundItStandsOutFrom() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Layer 0 of the window background is a plain color and layer 1 the logo bitmap; only the
        // logo's center pixel is compared with that color.
        LayerDrawable background = (LayerDrawable) splash.getWindow().getDecorView().getBackground();
        Bitmap logo = ((BitmapDrawable) background.getDrawable(1)).getBitmap();
        assertNotEquals(((ColorDrawable) background.getDrawable(0)).getColor(),
                logo.getPixel(logo.getWidth() / 2, logo.getHeight() / 2));
    }

    @Test
    public void aLongStayOnOneScreenIsOneSession() throws Exception {
        ActivityController<MainActivity> main = AppTestSupport.launchMain();
        long session = ElnoVikApplication.getCurrentSessionID();
        // resumed again more than a session's time after the last resume, never in the background
        SharedPreference.writeLong(SharedPreference.LAST_FOREGROUND_END_TIME, System.currentTimeMillis() - Constants.SESSION_TIME - 1);
        // LAST_FOREGROUND_END_TIME is set older than SESSION_TIME, yet a pause and resume with no
        // background stay must keep the same session ID.
        main.pause().resume();
        assertEquals(session, ElnoVikApplication.getCurrentSessionID());
    }

    @Test
    public void laterSessionTakesTheInterstitialPathAndStillReachesMain() throws Exception {
        // Raising the count before launch makes this a later session, so the start goes through
        // the interstitial path.
        GrowManager.incSessionCount();
        MainActivity main = AppTestSupport.launchMain().get();
        // A non-empty manager list shows that MainActivity finished its setup after the
        // interstitial path.
        assertTrue(main.getManagers().size() > 0);
    }
}
