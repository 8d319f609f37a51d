/*
 * Fetches a network list once, builds one item per network, and loads ads from them as a
 * waterfall. The current index starts at 0; each failure moves it to the next item, wrapping
 * around, and schedules a retry on a main-thread handler. Loading never shows an ad by itself.
 * Callers invoke showAd, or it runs automatically when MainActivity is created right after
 * SplashActivity was paused. Showing is gated by the pause state, canShowAds, completed setup, a
 * per-manager cap limiter and a static guardian shared by all instances. onDestroy stops every
 * later callback from acting.
 */
package com.elnovik.nfa.interstitial;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;

import com.elnovik.MainActivity;
import com.elnovik.SplashActivity;
import com.elnovik.extras.ElnoVikApplication;
import com.elnovik.grow.AnalyticsManager;
import com.elnovik.grow.EventParameter;
import com.elnovik.nfa.CapLimit;
import com.elnovik.nfa.CapLimiterFactory;
import com.elnovik.nfa.ConfigFetcher;
import com.elnovik.nfa.ICapLimiter;
import com.elnovik.nfa.InterstitialImpressionGuardian;
import com.elnovik.nfa.NFAResponse;
import com.elnovik.nfa.Network;
import com.elnovik.nfa.interstitial.adapters.InterstitialItem;
import com.elnovik.utilities.AdsRemovalHelper;
import com.elnovik.utilities.CommonUtilities;
import com.elnovik.utilities.LogUtils;
import com.elnovik.utilities.SharedPreference;

import java.util.ArrayList;
import java.util.List;

public class NFAInterstitialManager implements InterstitialLoader, Application.ActivityLifecycleCallbacks {

    /**
     * Retry delay in milliseconds, used only when the list has a single item and a failure wraps
     * back to the same index.
     */
    private static long NO_FILL_RETRY = 10 * 1000L;
    /**
     * Static, so impressions recorded by any manager instance in the process count toward the same
     * limit.
     */
    private static InterstitialImpressionGuardian impressionGuardian = new InterstitialImpressionGuardian();
    @Nullable
    private ICapLimiter mAdUnitCapLimiter;
    /**
     * Simple class name of the activity paused most recently; onActivityCreated uses it to detect
     * a return from the splash screen.
     */
    private String lastPausedActivity;

    private List<InterstitialItem> items;
    private Handler handler;
    private InterstitialItem.OnInterstitialDismissedListener dismissedListener;

    private Context context;

    /**
     * Index into items; only onAdRequestFailed changes it, always modulo the list size.
     */
    private int currentItemIndex;
    /**
     * Keeps at most one load in flight; the loaded and failed callbacks clear it.
     */
    private boolean isRequesting;
    private long requestStart;
    private long requestEnd;
    private boolean canShowAds;
    /**
     * Set only after items and the cap limiter exist, so requestAd and showAd do nothing before
     * the config is handled.
     */
    private boolean isAfterInit;
    private boolean isPaused;
    private boolean destroyed;

    public NFAInterstitialManager(Context context) {
        this(context, null);
    }

    public NFAInterstitialManager(Context context, InterstitialItem.OnInterstitialDismissedListener dismissedListener) {
        this.context = context;
        this.items = new ArrayList<>();
        // Started at construction so the measured load time includes the config fetch.
        requestStart = System.currentTimeMillis();
        handler = new Handler(Looper.getMainLooper());
        canShowAds = AdsRemovalHelper.canShowAdsCached();
        this.dismissedListener = dismissedListener;

        ConfigFetcher configFetcher = new ConfigFetcher(context);
        configFetcher.fetchConfig(1, new ConfigFetcher.onConfigFetchedListener() {
            @Override
            public void onFetched(NFAResponse response) {
                // The context is cast to Activity here, so the manager must be built with an
                // Activity or a ClassCastException is thrown.
                if (!CommonUtilities.isActivityDestroyed((Activity) NFAInterstitialManager.this.context) && !destroyed) {
                    // A second answer (the network after an expired cache) keeps the items of the first.
                    if (!items.isEmpty()) return;
                    List<Network> networks = response.getNetworks();
                    for (Network n : networks) {
                        InterstitialItem item = InterstitialItem.InterstitialItemFactory.getInterstitialItem(
                                NFAInterstitialManager.this.context, NFAInterstitialManager.this, n);
                        if (item != null) {
                            items.add(item);
                        }
                    }

                    CapLimit capLimit = response.getCapLimit();
                    if(capLimit == null){
                        // Without a cap in the response, the factory default applies, so the
                        // limiter is never left null once setup completes.
                        capLimit = CapLimiterFactory.getDefaultCapLimit(context);
                    }

                    mAdUnitCapLimiter = CapLimiterFactory.getInstance(context,capLimit);
                    isAfterInit = true;
                    // This is the first real request; earlier calls only log "Cannot request ad".
                    requestAd();
                }
            }

            @Override
            public void onError(){
                // On failure no items are built and isAfterInit stays false, so the manager stays
                // inert; listeners of this local broadcast are told to react.
                final Intent intent = new Intent("EVENT_INTERSTITIAL_LOADER_CHANGE");
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            }
        });

        ElnoVikApplication.getinstance().registerActivityLifecycleCallbacks(this);
    }

    public void requestAd() {
        if (isAfterInit && !items.isEmpty() && !destroyed) {
            // The cap is checked before loading, so no new ads are fetched once the unit's
            // impressions are used up.
            if (mAdUnitCapLimiter != null && mAdUnitCapLimiter.hasReachedCap() ) {
                LogUtils.LOG_MONETIZATION("Interstitial", "Reached cap limit, won't request for ad");
                return;
            }
            if (requestStart == 0) requestStart = System.currentTimeMillis();
            InterstitialItem item = getCurrentItem();
            if (item != null && item.canShowAd() && !isRequesting) {
                if (item.getNetwork() != null) {
                    LogUtils.LOG_MONETIZATION("Interstitial", "Requesting interstitial ad from %s", item.getNetwork().getNetworkName());
                }
                isRequesting = true;
                item.requestAd();
            }
        } else {
            LogUtils.LOG_MONETIZATION("Interstitial", "Cannot request ad");
        }
    }

    @Nullable
    private InterstitialItem getCurrentItem() {
        return currentItemIndex < items.size() ? items.get(currentItemIndex) : null;
    }

    @Override
    public void onAdRequestLoaded(InterstitialItem interstitialItem) {
        // The end time only feeds logging and hasLoadedAd; nothing is shown from here.
        isRequesting = false;
        requestEnd = System.currentTimeMillis();
        LogUtils.LOG_MONETIZATION("Interstitial", "Loaded ad from %s in %f ms",
                interstitialItem.getNetwork().getNetworkName(), getTotalRequestTime());
    }

    public void showAd(boolean enforcePauseChecking) {
        if ((enforcePauseChecking && isPaused) || destroyed) {
            LogUtils.LOGI(LogUtils.TAG_MONETIZATION, "Tried to show interstitial while is paused");
            return;
        }
        if (!canShowAds) {
            LogUtils.LOGI(LogUtils.TAG_MONETIZATION, "Called showAd() while interstitial canShowAd is false");
            return;
        }
        if (!isAfterInit) {
            LogUtils.LOGI(LogUtils.TAG_MONETIZATION, "Skipping showAd(), isAfterInit = false");
            return;
        }

        InterstitialItem item = getCurrentItem();

        // Both the per-unit limiter and the process-wide guardian must allow an impression.
        if (
                (mAdUnitCapLimiter == null || mAdUnitCapLimiter.hasReachedCap()) ||
                impressionGuardian.hasReachedCap()
        ) {
            return;
        }

        if (item != null && item.canShowAd()) {

            String filledBy = "NONE";

            // A false return means the item could not display, so another load starts on the same
            // item. The opportunity is still logged with filledBy "NONE".
            if(item.showAd(dismissedListener)){
                filledBy = item.getNetwork().getNetworkName();
                mAdUnitCapLimiter.recordImpression();
                impressionGuardian.recordImpression();
                LogUtils.LOG_MONETIZATION("Interstitial", "Showing ad - %s", filledBy);
                AnalyticsManager.logRevenue("Ad impression","0.003");
            }else {
                requestAd();
            }

            AnalyticsManager.log("Ad Impression Opportunity", EventParameter.from("Type", "interstitial"),
                    EventParameter.from("Filled By", filledBy));
        } else if (item == null) {
            requestAd();
        }
    }

    @Override
    public void init(boolean canShowAds) {
        if (destroyed) return;
        LogUtils.LOG_MONETIZATION("Interstitial", "Setting interstitial canShowAd = %b", canShowAds);
        this.canShowAds = canShowAds;
    }

    @Override
    public void onAdRequestFailed(InterstitialItem interstitialItem) {
        isRequesting = false;
        int lastIndex = currentItemIndex;
        // Example: with three items, a failure at index 2 moves to 0 with no delay. With one item,
        // index 0 stays at 0 and the retry waits NO_FILL_RETRY.
        currentItemIndex = (currentItemIndex + 1) % items.size();
        long delay = 0;
        if (currentItemIndex == lastIndex) {
            delay = NO_FILL_RETRY;
        }
        LogUtils.LOG_MONETIZATION("Interstitial",
                "Failed to load interstitial ad from %s requesting new one in %d seconds",
                interstitialItem.getNetwork().getNetworkName(), delay);

        // Posting to the handler lets onPause and onDestroy cancel a pending retry with
        // removeCallbacksAndMessages.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                requestAd();
            }
        }, delay);
    }

    public boolean hasLoadedAd() {
        // canShowAd is only the network cap: an ad has loaded once onAdRequestLoaded set requestEnd.
        return requestEnd > 0 && getCurrentItem() != null && getCurrentItem().canShowAd();
    }

    public void onDestroy() {
        // Setting this first makes a late config answer, requestAd, showAd and init return without
        // acting.
        destroyed = true;
        ElnoVikApplication.getinstance().unregisterActivityLifecycleCallbacks(this);
        handler.removeCallbacksAndMessages(null);
        for (InterstitialItem item : items) {
            if (item != null) {
                item.destroy();
            }
        }
        items.clear();
        dismissedListener = null;
    }

    public void onPause() {
        // Only drops scheduled retries; nothing restarts them until requestAd is called again.
        handler.removeCallbacksAndMessages(null);
    }

    public void setStartTime(long currentTimeMillis) {
        requestStart = currentTimeMillis;
    }

    private double getTotalRequestTime() {
        return (requestEnd - requestStart) / 1000d;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {
        // Runs when MainActivity is created while SplashActivity was the last paused activity. The
        // pause check is skipped there. If no ad is ready and a dismissed listener was supplied,
        // the manager destroys itself.
        if (isMainActivity(activity) && SplashActivity.class.getSimpleName().equals(lastPausedActivity)) {
            LogUtils.LOG_MONETIZATION("Interstitial", "Trying to show ad after splash");
            if (hasLoadedAd()) {
                showAd(false);
            } else if (dismissedListener != null) {
                LogUtils.LOG_MONETIZATION("Interstitial", "No ad available after splash, calling onDestroy()");
                onDestroy();
            }
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // Start and stop follow MainActivity's visibility and go only to the item at the current
        // index.
        if (isMainActivity(activity) && getCurrentItem() != null) {
            getCurrentItem().start();
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        if (isMainActivity(activity)) {
            isPaused = false;
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        if (isMainActivity(activity)) {
            isPaused = true;
        }
        // The same name is kept in memory for the splash check and is also written to shared
        // preferences.
        lastPausedActivity = activity.getClass().getSimpleName();
        SharedPreference.writeString("last_activity_paused", activity.getClass().getSimpleName());
    }

    @Override
    public void onActivityStopped(Activity activity) {
        if (isMainActivity(activity) && getCurrentItem() != null) {
            getCurrentItem().stop();
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }

    private boolean isMainActivity(Activity activity) {
        return activity instanceof MainActivity;
    }
}
