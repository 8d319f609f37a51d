package com.elnovik;

import static com.elnovik.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;

import com.elnovik.grow.GrowManager;
import com.elnovik.utilities.SharedPreference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Before
    public void setUp() throws Exception {
        AppTestSupport.setUp();
    }

    @Test
    public void firstStartGoesStraightToTheFeed() throws Exception {
        assertEquals(0, GrowManager.getSessionCount());
        MainActivity main = AppTestSupport.launchMain().get();
        final RecyclerView list = main.findViewById(R.id.recycler_view);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 2);
        assertEquals(1, GrowManager.getSessionCount());
        // Not logged in: the main screen signs the device in anonymously.
        waitFor(() -> !SharedPreference.readString("tags_sk", "").isEmpty());
    }

    @Test
    public void laterSessionTakesTheInterstitialPathAndStillReachesMain() throws Exception {
        GrowManager.incSessionCount();
        MainActivity main = AppTestSupport.launchMain().get();
        assertTrue(main.getManagers().size() > 0);
    }
}
