/*
 * Keeps a pool of native ads for one ad type and hands them to whichever AdConsumer is active. A
 * config fetch through ConfigFetcher either builds an NFADelegate, whose networks feed a
 * waterfall, or fails over to DFP mode, where ads are created without a network. cacheAds starts
 * loads into loadingAds, and the shared listener moves finished ads into the loadedAds priority
 * queue. fillConsumer then polls from that queue into the consumer. A repeating 10-second
 * main-thread task swaps higher-priority ads into the consumer. The host activity must forward
 * onPause, onResume and onDestroy, because paused, destroyed and the posted tasks gate every load
 * and fill.
 */
package com.elnovik.viewadapters.v2.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.elnovik.nfa.AdConsumer;
import com.elnovik.nfa.ConfigFetcher;
import com.elnovik.nfa.NFADelegate;
import com.elnovik.nfa.NFAResponse;
import com.elnovik.nfa.Network;
import com.elnovik.utilities.AdsRemovalHelper;
import com.elnovik.utilities.CommonUtilities;
import com.elnovik.utilities.LogUtils;
import com.elnovik.utilities.SharedPreference;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.PriorityQueue;

import static com.elnovik.utilities.LogUtils.LOGI;
import static com.elnovik.utilities.LogUtils.LOG_MONETIZATION;

public class NativeAdsManager {

    /**
     * Batch size for one cacheAds call, and half of the per-queue cap checked in canCacheAds (2 *
     * 3 = 6 loading, 6 loaded).
     */
    protected static final int BASE_CAPACITY = 3;
	public static final String TAG = NativeAdsManager.class.getSimpleName();

    /**
     * Lets an activity expose all of its managers, for example so that each can be paused or
     * destroyed with it.
     */
    public interface INativeAdActivity {
        List<NativeAdsManager> getManagers();
    }

    /**
     * Ads whose loadAd has been called but whose listener callback has not fired yet.
     */
    protected ArrayList<NativeAd> loadingAds = new ArrayList<>(BASE_CAPACITY);
	/**
	 * Finished ads ordered by NativeAd's own ordering; peek and poll always take the head, which
	 * the improve logic compares by priority.
	 */
	protected PriorityQueue<NativeAd> loadedAds =new PriorityQueue<>();

	protected final Activity context;
	protected NFADelegate nfaDelegator;
	/**
	 * Every ad started by this manager reports here, on whatever thread NativeAd calls back on;
	 * the actual fill work is posted to the main-thread handler.
	 */
	protected NativeAd.NativeAdListener listener = new NativeAd.NativeAdListener() {
		@Override
		public void onAdLoaded(NativeAd ad) {
			// A failed load reports through the same callback, so isLoaded decides whether the ad
			// is kept or discarded.
			if (ad.isLoaded()) {
				LOG_MONETIZATION(TAG, String.format("Ad loaded - %s", ad.toString()));
				loadingAds.remove(ad);
				loadedAds.add(ad);
				// While paused, the ad stays queued until onResume calls fillConsumer.
				if (!paused) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							fillConsumer(activeConsumer);
						}
					});
					// Gives the fill a second to run before trying to swap a better-priority ad
					// into the consumer.
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							improveAdInConsumer();
						}
					}, 1000);
				}

			} else {
				// Failed ads are dropped and destroyed, never retried here.
				loadingAds.remove(ad);
				ad.destroy();
			}

            // The flag keeps only one periodic improve loop alive; onPause clears it so that the
            // next load can start the loop again.
            if (!hasImprovingTaskPending && !paused) {
                hasImprovingTaskPending = true;
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        hasImprovingTaskPending = false;
                        // Internal improve ads
                        if (!isUsingDFP) {
                            // A dedicated higher-priority load is requested only when nothing else
                            // is loading and the queue head's priority beats bestPriority.
                            if (activeConsumer != null && loadingAds.isEmpty()
                                    && !loadedAds.isEmpty() && loadedAds.peek().priority > bestPriority) {
                                // The consumer answers with the priority it would accept; only a
                                // value above bestPriority triggers a targeted load.
                                int toImprovePriority = activeConsumer.canImproveAd(bestPriority);
                                if (toImprovePriority > bestPriority) {
                                    loadImproveAbleAd(toImprovePriority);
                                }
                            }
                            improveAdInConsumer();
                        }
                        // Kept true while the task reschedules itself, so new loads do not start a
                        // second loop.
                        hasImprovingTaskPending = true;
                        // Do it after 10 seconds
                        if (!paused) {
                            // Re-posting this same Runnable makes the loop repeat every 10 seconds
                            // until pause, when removeCallbacksAndMessages cancels it.
                            handler.postDelayed(this, 10000);
                        }

                    }
                }, 10000);
            }
		}
	};

    private AdConsumer activeConsumer;
    private String usedSource;
    /**
     * Best network priority reported by the delegate after a successful config fetch; it stays 0
     * in DFP mode.
     */
    private int bestPriority;

    /**
     * Bound to the main looper, so fills, improvements and the periodic task all run on the UI
     * thread.
     */
    protected Handler handler = new Handler(Looper.getMainLooper());

	private boolean destroyed;
    private boolean hasImprovingTaskPending;
    private boolean isUsingDFP;
    private boolean canShowAds;
    private final int adType;
    private final boolean autoFetch;
    private boolean isReady;
    private boolean paused;

    public NativeAdsManager(Activity context, int adType) {
        this(context, adType, true);
    }

	/**
	 * With autoFetch false, loading only starts after fetchConfigWithSource is called.
	 */
	public NativeAdsManager(Activity context, int adType, boolean autoFetch) {
		this.context = context;
        this.isUsingDFP = SharedPreference.readBoolean("IOS_CONFIG_USE_DFP", false);
        this.adType = adType;
        this.canShowAds=AdsRemovalHelper.canShowAdsCached();
        this.autoFetch = autoFetch;
        LOGI(LogUtils.TAG_MONETIZATION, "Initialized canShowAds " + canShowAds);
        if (autoFetch) {
            fetchNFAConfig(adType, null);
        }
	}

    /**
     * Skips a refetch when this source was already applied; a different source, or none yet,
     * fetches again.
     */
    public void fetchConfigWithSource(@NonNull String nfaSource) {
        // Don't repeat force fetching
        if (!TextUtils.isEmpty(usedSource) && usedSource.equals(nfaSource)) {
            return;
        }
        fetchNFAConfig(adType, nfaSource);
    }

    /**
     * isReady is false while a fetch is in flight, which blocks canCacheAds and fillConsumer until
     * a callback sets it back to true.
     */
    protected void fetchNFAConfig(int adType, @Nullable String nfaSource) {
        if (!isUsingDFP) {
            isReady = false;
            ConfigFetcher configFetcher = new ConfigFetcher(context);
            configFetcher.fetchConfig(adType, nfaSource, new ConfigFetcher.onConfigFetchedListener() {
                @Override
                public void onFetched(@NonNull NFAResponse response) {
                    LOG_MONETIZATION(TAG, "NFA is ready");
                    // The fetch is asynchronous, so onDestroy may have run first; skipping then
                    // avoids creating a delegate for a dead manager.
                    if (destroyed) {
                        LOG_MONETIZATION(TAG, "AdsManager already destroyed, skipping initialization ");
                    } else {
                        usedSource = response.sourceUsed;
                        isReady = true;
                        nfaDelegator = new NFADelegate(context, response, adType, NativeAdsManager.this);
                        bestPriority = nfaDelegator.getBestPriority();
                        // When ads are currently disallowed, factories are not initialised here;
                        // setCanShowAds does that later.
                        if (isReady && canShowAds()) {
                            nfaDelegator.initFactories();
                            cacheAds(BASE_CAPACITY);
                        }
                    }
                }

                @Override
                public void onError() {
                    // A failed fetch switches to DFP mode and still marks the manager ready;
                    // onResume later retries NFA unless the stored preference asks for DFP.
                    setIsUsingDFP(true);
                    LOG_MONETIZATION(TAG, "NFA Failed, using DFP");
                    if (nfaDelegator != null) {
                        nfaDelegator.onDestroy(null);
                    }
                    nfaDelegator = null;
                    // Will start loading in onResume
                    isReady = true;
                }
            });
        } else {
            isReady = true;
        }
    }

    /**
	 * CacheAds will load available ads until provided minimum count is reached or the cap
     * is reached for the current adManager
	 */
	protected void cacheAds(int forCount) {

        // forCount is the target size of loadingAds: with forCount 3 and one ad already loading,
        // count is min(3, 3 - 1) = 2, and with three or more loading, count is 0 or negative and
        // nothing is added.
        if (!canCacheAds() || forCount == 0) {
            return;
        }

        final int old = loadingAds.size();
        final int count = Math.min(BASE_CAPACITY, forCount - old);

        fillLoadingAds(count);

        // New ones were added
        if (old != loadingAds.size()) {
            LOG_MONETIZATION(TAG, "Loading %d ads", loadingAds.size());
            // Iterate over a copy, loading may modify loadingAds
            ArrayList<NativeAd> snapshotList = new ArrayList<>(loadingAds.subList(old, loadingAds.size()));
            // Only the ads appended by fillLoadingAds are started; older entries are already
            // loading.
            for (NativeAd ad : snapshotList) {
                ad.setListener(listener);
                ad.setAdType(adType);
                ad.loadAd();
            }
        }
    }

    private void fillLoadingAds(int count) {
        if (isUsingDFP) {
            for (int i = 0; i < count; i++) {
                loadingAds.add(new NativeAd(context));
            }
        } else {
            // Initialize waterfall
            Network base = getNetworksAt(0);
            // getNetworksAt never returns null (it falls back to an empty Network), so only the
            // parallel network needs the null check.
            Network parallel = getNetworksAt(1);
            // The loop runs count*2 times: the first count ads use the base network, and the
            // remaining count use the parallel one only if it is valid; for example, count 2
            // yields 2 base ads plus up to 2 parallel ads.
            for (int i = 0; i < count*2; i++) {
                if (i < count) {
                    loadingAds.add(new NativeAd(context, this, base));

                } else if (parallel != null && parallel.isValuble()) {
                    loadingAds.add(new NativeAd(context, this, parallel));
                }
            }
        }
    }

    /**
     * Every load path goes through this check, so a destroyed or finishing activity, a reached
     * ad-unit cap, a pause, an unfinished fetch, a full queue, a missing consumer or disallowed
     * ads each stop new loads.
     */
    private boolean canCacheAds() {
        return !CommonUtilities.isActivityDestroyed(context)
                && !context.isFinishing()
                && !hasReachedAdUnitCapLimit()
                && !paused
                && isReady
                && loadedAds.size() < 2 * BASE_CAPACITY
                && loadingAds.size() < 2 * BASE_CAPACITY
                && activeConsumer != null
                && canShowAds();
    }

    public void improveAdInConsumer() {
        // canImproveAd returns -1 when the consumer cannot use the queue head; any other value
        // hands that head ad over.
        if (activeConsumer != null && !isUsingDFP && !loadedAds.isEmpty() && activeConsumer.canImproveAd(loadedAds.peek().priority) > -1) {
            NativeAd ad = loadedAds.poll();
            activeConsumer.improveAd(ad);
        }
    }

    private void loadImproveAbleAd(int forPriority) {
        if (canCacheAds()) {
            // Improvement loads always target the first network in the waterfall, with the
            // requested priority passed to loadAd.
            Network network = nfaDelegator.getNetworksAt(0);
            NativeAd ad = new NativeAd(context, this, network);
            ad.setAdType(adType);
            ad.setListener(listener);
            loadingAds.add(ad);
            ad.loadAd(forPriority);
        }
    }

	/**
	 * Recyclable ads go back into the priority queue for reuse; others are destroyed.
	 */
	public void recycle(NativeAd ad) {
		if (ad != null) {
			if (ad.recyclable()) {
				loadedAds.add(ad);
			} else {
				ad.destroy();
			}
		}
	}

	public void recycle(NativeAdItem item) {
		if (item != null)
			recycle(item.getAssignedAd());
	}


	public void setActiveConsumer(AdConsumer consumer) {
		if (consumer != activeConsumer) {
			LOG_MONETIZATION(TAG, String.format("Setting new AdConsumer - %s", consumer.getTag()));
			if (activeConsumer != null) {
				// The previous consumer returns its ads before the new one is filled, so those ads
				// can be reused straight away.
				activeConsumer.recycleAds();
			}
			activeConsumer = consumer;
			fillConsumer(activeConsumer);
		}
	}

	public boolean hasReachedAdUnitCapLimit() {
        return nfaDelegator != null && nfaDelegator.hasReachedAdUnitCapLimit();
	}

	public boolean hasReachedNetworkCapLimit(NativeAdItem item) {
		return item.getAssignedAd().hasReachedNetworkCapLimit();
	}

	public void setIsUsingDFP(boolean b) {
		this.isUsingDFP=b;
	}

	public @Nullable
    SharethroughAdFactory getSharethroughAdFactory() {
        return nfaDelegator == null ? null : nfaDelegator.getSharethroughAdFactory();
    }

    public boolean canShowAds() {
        return canShowAds;
    }

    public void setCanShowAds(boolean canShowAds) {
        LOG_MONETIZATION(TAG, "Setting canShowAds = " + canShowAds);
        this.canShowAds=canShowAds;
        // Enabling ads after the config is ready starts caching immediately; disabling only stops
        // future fills and loads.
        if (isReady && canShowAds) {
            if (nfaDelegator != null) {
                nfaDelegator.initFactories();
            }
            cacheAds(BASE_CAPACITY);
        }
    }

    public void onPause() {
        paused = true;
        // Cancels pending fills, the delayed improvement and the periodic improve loop in one
        // call.
        handler.removeCallbacksAndMessages(null);
        hasImprovingTaskPending = false;
        if (activeConsumer != null) {
            activeConsumer.recycleAds();
        }
    }

    public void onResume() {
        // A DFP mode that came from a failed fetch (the stored preference is false) triggers a new
        // NFA fetch on each resume.
        if (isReady && isUsingDFP && !SharedPreference.readBoolean("IOS_CONFIG_USE_DFP", false)) {
            // Retry fetching the NFA config after a failed one; a configured DFP mode stays
            setIsUsingDFP(false);
            isReady = false;
            fetchNFAConfig(adType, null);
        }

        paused = false;
        fillConsumer(activeConsumer);
    }

    public void onDestroy() {
        LOG_MONETIZATION(TAG, "onDestroy()");
        // Set first so that a config callback still in flight skips initialization.
        destroyed=true;
        if (nfaDelegator != null) {
            // The delegate sees the loaded ads before clearAds destroys them.
            nfaDelegator.onDestroy(loadedAds);
        }
        clearAds();
        handler.removeCallbacksAndMessages(null);
    }

    public void onListModeChanged() {
        clearAds();
    }

    /**
     * Destroys all the loaded ads
     */
    public void clearAds() {
        for (NativeAd loadingAd : loadingAds) {
            loadingAd.destroy();
        }
        for (NativeAd loadedAd : loadedAds) {
            loadedAd.destroy();
        }

        loadedAds.clear();
        loadingAds.clear();
    }

	public @Nullable
    Network getNetworkByRetryCount(int currentRetryCount, Network network) {
        return nfaDelegator == null ? null : nfaDelegator.getNextNetwork(currentRetryCount, network);
	}

	/**
	 * With no delegate, as in DFP mode or before a fetch, this returns a new empty Network instead
	 * of null.
	 */
	public Network getNetworksAt(int forRetryCount) {
        Network network ;
        if (nfaDelegator == null) {
            LOGI(TAG, "Called while delegate is null,returning dummy Network");
            network = new Network();
        } else {
            network  = nfaDelegator.getNetworksAt(forRetryCount);
        }
		return network;
	}

	/**
	 * The fillConsumer will give available /loadedAds to consumer until its requirements are satisfied,
     * if ads are not enough it will load more ads if possible
	 */
	public void fillConsumer(AdConsumer consumer) {
		if (CommonUtilities.isActivityDestroyed(context) || context.isFinishing()) {
			LOG_MONETIZATION(TAG, "Ah no! Tried to fill ads with destroyed context");
			return;
		}

        if (!canShowAds()) {
            LOG_MONETIZATION(TAG, "canShowAds is false");
            return;
        }

		if (consumer != null && isReady) {
			if (consumer.missingAdsCount() == 0) {
				LOG_MONETIZATION(TAG, "Consumer doesn't need anything right now");
			} else {
                // Takes the highest-ordered ads up to the shortfall: for 4 loaded ads and 2
                // missing, 2 are polled and 2 stay queued.
                int count = Math.min(loadedAds.size(), consumer.missingAdsCount());
                ArrayList<NativeAd> ads = new ArrayList<>();
                for (int i = 0; i < count; i++) {
                    ads.add(loadedAds.poll());
                }

                // Capped ads are destroyed, not returned, so the consumer may receive fewer ads
                // than it is missing, or none.
                removeCapLimitedAds(ads);
                if (!ads.isEmpty())
                    consumer.consume(ads);

                // Refills only when both queues are empty; otherwise the loading ads will fill the
                // consumer as their callbacks arrive.
                if (loadedAds.isEmpty() && loadingAds.isEmpty()) {
					// Ask for ads immediately!
					LOG_MONETIZATION(TAG, "No more ads left, will fill now");
                    cacheAds(BASE_CAPACITY);
				}

				LOG_MONETIZATION(TAG, this.toString());
			}
		} else {
			LOG_MONETIZATION(TAG, "Can't fill with consumer with ads");
		}
	}

    private void removeCapLimitedAds(List<NativeAd> ads) {
        Iterator<NativeAd> it = ads.iterator();
        while (it.hasNext()) {
            NativeAd ad = it.next();
            // Once the ad-unit cap is reached, every ad in the batch is destroyed regardless of
            // its own network.
            if (hasReachedAdUnitCapLimit() || ad.hasReachedNetworkCapLimit()) {
                ad.destroy();
                it.remove();
            }
        }
    }

    public FacebookAdFactory getFacebookAdFactory() {
        return nfaDelegator.getFacebookAdFactory();
    }

    public @Nullable
    FlurryAdFactory getFlurryAdFactory() {
        return nfaDelegator != null ? nfaDelegator.getFlurryAdFactory() : null;
    }

    public @Nullable
    Network getNetworkWithFilledAds() {
        return nfaDelegator != null ? nfaDelegator.getNetworkWithFilledAds() : null;
    }

    public int getAdType() {
        return adType;
    }

    @Override
    public String toString() {
        return String.format("[Loaded : %d,Loading : %d, AdType: %s]", loadedAds.size(), loadingAds.size(), ConfigFetcher.adTypeToString(adType));
    }

    public int getMaxNetworkPriority() {
        // DFP mode reports -1 because there is no network waterfall.
        return isUsingDFP ? -1 : nfaDelegator.getMaxNetworkPriority();
    }

    private int getMinimumFillCount() {
        // The result is at most 1: a consumer missing 5 ads gives 1, while one missing none, or no
        // consumer at all, gives 0.
        return activeConsumer != null ? Math.min(1, Math.min(BASE_CAPACITY, activeConsumer.missingAdsCount())) : 0;
    }
}
