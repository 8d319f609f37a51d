package com.elnovik;

import static com.elnovik.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Binder;
import android.os.IBinder;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;

import com.elnovik.grow.GrowManager;
import com.elnovik.nfa.CapLimit;
import com.elnovik.nfa.CapLimiter;
import com.elnovik.nfa.interstitial.DFPInterstitialManager;
import com.elnovik.nfa.interstitial.NFAInterstitialManager;
import com.elnovik.nfa.interstitial.adapters.InterstitialItem;
import com.elnovik.social.CommentsManager;
import com.elnovik.utilities.AdsRemovalHelper;
import com.elnovik.utilities.SharedPreference;
import com.elnovik.viewadapters.v2.ads.NativeAd;
import com.elnovik.viewadapters.v2.ads.NativeAdItem;
import com.elnovik.viewadapters.v2.ads.NativeAdsManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Ads and ad removal: the native waterfall of the feed and the article, the interstitial after the splash and the
 * ad-removal screen, on a device with the Play Store's billing service (the stand-in, which answers unpaid) and the
 * anonymous device sign-in that the ad-removal check needs.
 */
@RunWith(RobolectricTestRunner.class)
public class AdsTest {

    private Application app;

    @Before
    public void setUp() throws Exception {
        AppTestSupport.setUp();
        app = RuntimeEnvironment.getApplication();
        playDevice(new Binder());
    }

    /** The device: the Play Store's billing service bound for its intent. */
    private void playDevice(IBinder billing) {
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        ResolveInfo info = new ResolveInfo();
        info.serviceInfo = new ServiceInfo();
        info.serviceInfo.packageName = "com.android.vending";
        info.serviceInfo.name = "InAppBillingService";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(bind, info);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.android.vending", "InAppBillingService"), billing);
    }

    private void signInDevice() throws Exception {
        CommentsManager.getInstance(app).loginSilently(null);
        waitFor(CommentsManager::isLoggedInSilently);
    }

    private static Object field(Object owner, String name) throws Exception {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    /** Runs the clock in half seconds and lists each network the manager's loading ads move to, until none loads. */
    private static List<String> walk(NativeAdsManager manager) throws Exception {
        List<String> seen = new ArrayList<>();
        for (int i = 0; i < 60; i++) {
            List<?> loading = (List<?>) field(manager, "loadingAds");
            for (Object ad : loading) {
                String name = ((NativeAd) ad).getNetworkName();
                if (seen.isEmpty() || !seen.get(seen.size() - 1).equals(name)) {
                    seen.add(name);
                }
            }
            if (loading.isEmpty() && !seen.isEmpty()) {
                return seen;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            Thread.sleep(20);
        }
        return seen;
    }

    /** Ad slots in a list stay rows of no height until an ad has loaded into them. */
    private static void assertNoAdRows(RecyclerView list) {
        RecyclerView.Adapter<?> adapter = list.getAdapter();
        list.measure(0, 0);
        list.layout(0, 0, 1080, 20000);
        for (int i = 0; i < list.getChildCount(); i++) {
            RecyclerView.ViewHolder holder = list.getChildViewHolder(list.getChildAt(i));
            if (holder.getItemViewType() == com.elnovik.utilities.Constants.ViewTypes.UNKNOWN) {
                assertEquals(0, holder.itemView.getHeight());
            }
        }
        for (int i = 0; i < adapter.getItemCount(); i++) {
            int type = adapter.getItemViewType(i);
            assertFalse("ad row at " + i, type >= 102 && type <= 121);
        }
    }

    @Test
    public void feedWalksTheWaterfallByPriorityAndShowsNoEmptyAdRows() throws Exception {
        signInDevice();
        MainActivity main = AppTestSupport.launchMain().get();
        NativeAdsManager feed = main.getManagers().get(0);
        // the ad-removal check (billing stand-in: nothing bought) let the ads in
        waitFor(feed::canShowAds);
        assertTrue(AdsRemovalHelper.canShowAdsCached());

        // each ad asks the next network once the one before it answered no fill (after one retry); DFP_DS, the last, is
        // never reached
        assertEquals("[Facebook, Flurry, Admob, MoPub]", walk(feed).toString());
        // the config is cached for the next screens
        assertTrue(SharedPreference.readString("NFA_feed", "").contains("DFP_DS"));
        assertTrue(SharedPreference.readLong("NFA_feed_EXP", 0) > 0);

        RecyclerView list = main.findViewById(R.id.recycler_view);
        boolean slots = false;
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            slots |= list.getAdapter().getItemViewType(i) == com.elnovik.utilities.Constants.ViewTypes.UNKNOWN;
        }
        assertTrue("the feed keeps its ad slot", slots);
        assertNoAdRows(list);

        // an article: comments, item view and full content each walk their own config
        clickFirstCard(list);
        ItemViewActivity article = AppTestSupport.follow(main, ItemViewActivity.class).get();
        for (NativeAdsManager manager : article.getManagers()) {
            assertTrue(manager.canShowAds());
        }
        // (the article's first network may already be behind it when the screen is up)
        String walked = walk(article.getManagers().get(1)).toString();
        assertTrue(walked, walked.endsWith("Flurry, Admob, MoPub]") && "[Facebook, Flurry, Admob, MoPub]".endsWith(walked.substring(1)));
        for (String type : new String[]{"comments", "itemview", "full_content"}) {
            assertTrue(type, SharedPreference.readString("NFA_" + type, "").contains("MoPub"));
        }
        waitFor(() -> article.findViewById(R.id.recycler_view) != null);
        assertNoAdRows((RecyclerView) article.findViewById(R.id.recycler_view));
    }

    @Test
    public void feedFallsBackToDfpWhenTheAdConfigFailsAndRetriesTheConfigOnResume() throws Exception {
        signInDevice();
        // the ad config host answers an error: the server has no ad config to read
        String dataDir = System.getProperty("server.dir", "stubs/server");
        System.setProperty("server.dir", java.nio.file.Files.createTempDirectory("no-ad-config").toString());
        ActivityController<MainActivity> controller;
        NativeAdsManager feed;
        try {
            controller = AppTestSupport.launchMain();
            feed = controller.get().getManagers().get(0);
            // the feed's ads are asked from DFP (no waterfall: no delegate)
            waitFor(() -> (Boolean) field(feed, "isUsingDFP"));
            assertNull(field(feed, "nfaDelegator"));
            // DFP has no fill: the ads go, the feed shows no ad rows
            waitFor(((List<?>) field(feed, "loadingAds"))::isEmpty);
            assertTrue(((java.util.Collection<?>) field(feed, "loadedAds")).isEmpty());
            assertNoAdRows((RecyclerView) controller.get().findViewById(R.id.recycler_view));
            assertEquals(0, NativeAd.totalAsFilled);
            assertEquals("", SharedPreference.readString("NFA_feed", ""));
        } finally {
            System.setProperty("server.dir", dataDir);
        }
        // back on the screen, the manager asks for the config again and walks the waterfall
        controller.pause().resume();
        waitFor(() -> field(feed, "nfaDelegator") != null);
        assertFalse((Boolean) field(feed, "isUsingDFP"));
        String walked = walk(feed).toString();
        assertTrue(walked, walked.endsWith("Flurry, Admob, MoPub]"));
    }

    @Test
    public void feedStaysWithDfpOnResumeWhenDfpIsTheStoredMode() throws Exception {
        SharedPreference.writeBoolean("IOS_CONFIG_USE_DFP", true);
        ActivityController<MainActivity> controller = AppTestSupport.launchMain();
        NativeAdsManager feed = controller.get().getManagers().get(0);
        controller.pause().resume();
        assertTrue((Boolean) field(feed, "isUsingDFP"));
        assertNull(field(feed, "nfaDelegator"));
    }

    private static void clickFirstCard(RecyclerView list) {
        list.measure(0, 0);
        list.layout(0, 0, 1080, 20000);
        android.view.View card = clickable(list.getChildAt(0));
        assertTrue(card != null && card.performClick());
    }

    private static android.view.View clickable(android.view.View view) {
        if (view.hasOnClickListeners()) {
            return view;
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                android.view.View found = clickable(((android.view.ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void interstitialAfterTheSplashGoesRoundTheNetworksAndGoesAwayWhenNothingLoaded() throws Exception {
        GrowManager.incSessionCount();
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        NFAInterstitialManager interstitial = (NFAInterstitialManager) field(splash.get(), "interstitialManager");
        waitFor(() -> (Boolean) field(interstitial, "isAfterInit"));
        List<?> items = (List<?>) field(interstitial, "items");
        assertEquals(4, items.size());
        List<String> asked = new ArrayList<>();
        for (int i = 0; i < 40 && asked.size() < 5; i++) {
            int index = (Integer) field(interstitial, "currentItemIndex");
            String name = ((InterstitialItem) items.get(index)).getNetwork().getNetworkName();
            if (asked.isEmpty() || !asked.get(asked.size() - 1).equals(name)) {
                asked.add(name);
            }
            shadowOf(Looper.getMainLooper()).runOneTask();
            Thread.sleep(10);
        }
        // in the order of the config's priorities, round and round
        List<String> order = new ArrayList<>();
        for (Object item : items) {
            order.add(((InterstitialItem) item).getNetwork().getNetworkName());
        }
        assertEquals("[Facebook, Flurry, Admob, MoPub]", order.toString());
        for (int i = 1; i < asked.size(); i++) {
            assertEquals(asked.toString(), (order.indexOf(asked.get(i - 1)) + 1) % 4, order.indexOf(asked.get(i)));
        }
        assertFalse(interstitial.hasLoadedAd());

        // the splash gives way to MainActivity, and the manager with nothing loaded destroys itself
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        splash.pause();
        MainActivity main = AppTestSupport.follow(splash.get(), MainActivity.class).get();
        splash.stop().destroy();
        assertTrue((Boolean) field(interstitial, "destroyed"));
        assertTrue(items.isEmpty());
        assertTrue(main.getManagers().size() > 0);
    }

    @Test
    public void interstitialFallsBackToDfpWhenItsConfigFails() throws Exception {
        GrowManager.incSessionCount();
        String dataDir = System.getProperty("server.dir", "stubs/server");
        System.setProperty("server.dir", java.nio.file.Files.createTempDirectory("no-ad-config").toString());
        ActivityController<SplashActivity> splash;
        try {
            splash = Robolectric.buildActivity(SplashActivity.class).setup();
            waitFor(() -> dfpInterstitial() != null);
        } finally {
            System.setProperty("server.dir", dataDir);
        }
        // DFP was asked at once and had nothing to show
        DFPInterstitialManager dfp = dfpInterstitial();
        assertTrue((Long) field(dfp, "requestStart") > 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(field(dfp, "mInterstitialItem"));

        // the splash gives way to MainActivity, whose pauses the DFP manager follows
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        splash.pause();
        ActivityController<MainActivity> main = AppTestSupport.follow(splash.get(), MainActivity.class);
        splash.stop().destroy();
        assertFalse((Boolean) field(dfp, "isPaused"));
        main.pause();
        assertTrue((Boolean) field(dfp, "isPaused"));
    }

    private DFPInterstitialManager dfpInterstitial() throws Exception {
        Field callbacks = Application.class.getDeclaredField("mActivityLifecycleCallbacks");
        callbacks.setAccessible(true);
        for (Object callback : (List<?>) callbacks.get(app)) {
            if (callback instanceof DFPInterstitialManager) {
                return (DFPInterstitialManager) callback;
            }
        }
        return null;
    }

    @Test
    public void interstitialKeepsItsCapAndItsItemsWhenTheConfigAnswersTwice() throws Exception {
        GrowManager.incSessionCount();
        // four interstitials within the hour: the ad unit's cap of the config
        CapLimiter adUnit = new CapLimiter(com.elnovik.extras.ElnoVikApplication.getDFPInterstitialUnitID(), new CapLimit(4, 1));
        for (int i = 0; i < 4; i++) {
            adUnit.recordImpression();
        }
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        NFAInterstitialManager interstitial = (NFAInterstitialManager) field(splash.get(), "interstitialManager");
        waitFor(() -> (Boolean) field(interstitial, "isAfterInit"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(0, field(interstitial, "currentItemIndex"));
        assertFalse((Boolean) field(interstitial, "isRequesting"));
        interstitial.onDestroy();

        // a cached config past its 2 h answers from the cache, then from the server: the items stay one per network
        SharedPreference.writeLong("NFA_interstitial_EXP", System.currentTimeMillis() - 3 * 3600_000L);
        ActivityController<SplashActivity> again = Robolectric.buildActivity(SplashActivity.class).setup();
        NFAInterstitialManager second = (NFAInterstitialManager) field(again.get(), "interstitialManager");
        waitFor(() -> SharedPreference.readLong("NFA_interstitial_EXP", 0) > System.currentTimeMillis() - 3600_000L);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(4, ((List<?>) field(second, "items")).size());
        second.onDestroy();
    }

    @Test
    public void adRemovalShowsThePriceRefusesTheTrialAndBuysNothing() throws Exception {
        signInDevice();
        MainActivity main = AppTestSupport.launchMain().get();
        waitFor(() -> main.getManagers().get(0).canShowAds());
        final List<String> events = new ArrayList<>();
        android.support.v4.content.LocalBroadcastManager.getInstance(app).registerReceiver(new android.content.BroadcastReceiver() {
            @Override
            public void onReceive(android.content.Context context, Intent intent) {
                events.add(intent.getAction());
            }
        }, eventsFilter());

        Toolbar toolbar = main.findViewById(R.id.toolbar);
        assertTrue(toolbar.getMenu().performIdentifierAction(R.id.action_remove_ads, 0));
        AdsRemovalActivity screen = AppTestSupport.follow(main, AdsRemovalActivity.class).get();
        waitFor(() -> screen.findViewById(R.id.trial_button) != null);
        android.widget.TextView removeAds = screen.findViewById(R.id.remove_ads);
        assertEquals(screen.getString(R.string.remove_ads) + " $1.99", removeAds.getText().toString());

        // the trial server refuses: the screen moves on to after the trial, ads stay
        screen.findViewById(R.id.trial_button).performClick();
        waitFor(() -> screen.findViewById(R.id.no_tnx) != null);
        assertTrue(SharedPreference.readBoolean("started_trial", false));
        assertFalse(AdsRemovalHelper.onTrial());
        assertTrue(AdsRemovalHelper.canShowAdsCached());
        assertEquals("[EVENT_IAB_TRIAL_STARTED]", events.toString());

        // a later check tells of no new trial
        AdsRemovalHelper.getInstance(screen).checkAdRemovalStatus();
        waitFor(() -> true);
        Thread.sleep(500);
        waitFor(() -> true);
        assertEquals("[EVENT_IAB_TRIAL_STARTED]", events.toString());

        // the purchase does not complete: no Play purchase screen is started
        removeAds = screen.findViewById(R.id.remove_ads);
        removeAds.performClick();
        assertNull(shadowOf(screen).getLastIntentSenderRequest());
        // a purchase screen that closes without data, or with another item, buys nothing
        java.lang.reflect.Method result = AdsRemovalActivity.class.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
        result.setAccessible(true);
        result.invoke(screen, 1001, android.app.Activity.RESULT_CANCELED, null);
        Intent other = new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", "{\"productId\":\"android.test.purchased\"}");
        result.invoke(screen, 1001, android.app.Activity.RESULT_OK, other);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(events.contains("EVENT_AD_REMOVAL_PURCHASED"));
        assertTrue(AdsRemovalHelper.canShowAdsCached());
        assertTrue(main.getManagers().get(0).canShowAds());
    }

    private static android.content.IntentFilter eventsFilter() {
        android.content.IntentFilter filter = new android.content.IntentFilter("EVENT_IAB_TRIAL_STARTED");
        filter.addAction("EVENT_AD_REMOVAL_PURCHASED");
        return filter;
    }
}
