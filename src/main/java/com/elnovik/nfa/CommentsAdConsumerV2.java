/*
 * Supplies native ads to a comment list. It works out insertion indexes among top-level comments,
 * keeps the ads the manager hands over in collapsed layout, and reports how many more it wants.
 * Binding comment rows through onCommentBind posts fill requests to the main thread, and the
 * manager answers by calling consume, which also tells the adapter. Until getPositions stores
 * positions, that list is empty, so missingAdsCount asks for nothing. The share of held ads with
 * recorded impressions gates both automatic fills and the missing count.
 */
package com.elnovik.nfa;

import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;

import com.elnovik.model.Comment;
import com.elnovik.utilities.Constants;
import com.elnovik.utilities.LogUtils;
import com.elnovik.viewadapters.v2.ads.AdAdapterV2;
import com.elnovik.viewadapters.v2.ads.NativeAd;
import com.elnovik.viewadapters.v2.ads.NativeAdItem;
import com.elnovik.viewadapters.v2.ads.NativeAdsManager;
import com.elnovik.viewadapters.v2.recyclermodels.CommentModel;
import com.elnovik.viewadapters.v2.recyclermodels.RecyclerViewModel;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class CommentsAdConsumerV2 implements AdConsumerV2 {

    private static final String TAG = CommentsAdConsumerV2.class.getCanonicalName();
    private static final int startFrom = 6;
    /**
     * Long threads get an ad after every seventh top-level comment; the same number is the bind
     * distance that triggers a fill in onCommentBind.
     */
    private static final int frequency = 7;
    /**
     * Threads with at most this many top-level comments get one ad at the end instead of interval
     * placement.
     */
    private static final int firstAdPosition = 6;
    /**
     * With fewer top-level comments than this, getPositions returns no positions.
     */
    private static final int minimumCountForAds = 3;
    private final ArrayList<NativeAd> ads = new ArrayList<>();
    private boolean isVisible;
    private NativeAdsManager adsManager;
    private List<Integer> positions;
    private AdAdapterV2 adapter;
    private Handler handler;
    /**
     * Starts at 0, so the first automatic fill needs a bind at position 8 or later.
     */
    private int lastBindPosition;
    private Runnable fillRunnable;

    public CommentsAdConsumerV2(NativeAdsManager adsManager) {
        this.adsManager = adsManager;
        handler = new Handler(Looper.getMainLooper());
        positions = new ArrayList<>();

        // Fills only while visible and while more than half of the held ads have recorded
        // impressions; with no ads the rate is 1, so the first fill passes.
        fillRunnable = new Runnable() {
            @Override
            public void run() {
                if (isVisible() && getImpressionRate() > .5) {
                    adsManager.fillConsumer(CommentsAdConsumerV2.this);
                }
            }
        };
    }

    @Override
    public void consume(List<NativeAd> newAds) {
        for (int i = 0; i < newAds.size(); i++) {
            NativeAd nativeAd = newAds.get(i);
            nativeAd.setLayoutMode(Constants.MODE_COLLAPSED);
            ads.add(nativeAd);
            String networkName = "";
            if (nativeAd.getNetwork() != null) networkName = nativeAd.getNetwork().getNetworkName();
            LogUtils.LOGI(NativeAdsManager.TAG, String.format("%s consumed ad #%d  %s", getTag(), i, networkName));
        }
        // The adapter is notified once, with just the new batch, after all of its ads are stored.
        if (adapter != null) adapter.onAdConsumed(newAds);
    }

    @Override public void recycleAds() {
        // Removing through the iterator lets recycled ads be dropped during the walk; ads that are
        // not recyclable stay.
        Iterator<NativeAd> adIterator = ads.iterator();
        while (adIterator.hasNext()) {
            NativeAd ad = adIterator.next();
            if (ad != null && ad.recyclable()) {
                ad.recycle(adsManager);
                adIterator.remove();
            }
        }
    }

    @Override public int missingAdsCount() {
        // Can be negative when more ads are held than positions exist.
        int totalMissing = positions.size() - ads.size();
        // Returns 0 while ads are held but under half have impressions; otherwise at most 3 per
        // request. Example: 5 positions and 1 ad with its impression recorded gives rate 1 and
        // min(4, 3) = 3.
        return getImpressionRate() < 0.5 && !ads.isEmpty() ? 0 : Math.min(totalMissing, 3);
    }

    @Override public List<NativeAdItem> getAds() {
       return null;
    }

    public double getImpressionRate() {
        double rate;
        // An empty list counts as fully seen, so fills are not blocked before any ad arrives.
        // Example: 4 ads with 1 impression gives 0.25.
        if (ads.isEmpty()) rate = 1;
        else {
            int totalSeen = getImpressionCount();
            rate = (double) totalSeen / (double) ads.size();
        }
        return rate;
    }

    @Override public void onDestroy() {
        // Drops pending fill posts so fillRunnable cannot reach the manager after teardown.
        handler.removeCallbacksAndMessages(null);
        for (NativeAd ad : ads) if (ad != null) ad.destroy();
        ads.clear();
        adapter = null;
    }

    @Override public boolean improveAd(NativeAd ad) {
        return false;
    }

    @Override
    public int canImproveAd(int bestPriority) {
        return -1;
    }

    @Override
    public boolean isVisible() {
            return isVisible;
    }

    @Override
    public String getTag() {
        return "Comments";
    }

    @Override
    public int getAdType() {
        return ConfigFetcher.COMMENTS;
    }

    @Override
    public List<Integer> getPositions(List<RecyclerViewModel<?, RecyclerView.ViewHolder>> models, List<RecyclerViewModel> adModels) {
        ArrayList<Integer> positions = new ArrayList<>();
        int adModelsCount = 0;
        LogUtils.LOGD("getting comments positions " + models.size());

        // Only comments without a parent count; replies never advance placement.
        int nonReplyCount = 0;
        for (RecyclerViewModel<?, RecyclerView.ViewHolder> model : models) {
            if (model.getModel() instanceof Comment) {
                Comment comment = (Comment) model.getModel();
                if (comment.getParent() == null) {
                    nonReplyCount++;
                }
            }
        }

        // Below the minimum, the positions field keeps whatever an earlier call stored.
        if (nonReplyCount >= minimumCountForAds) {
            if (nonReplyCount <= firstAdPosition) {
                // The single slot is models.size(), after the last row.
                positions.add(models.size());
                this.positions = positions;
            } else {
                int j = 0;
                int i = 0;
                while (i < models.size()) {
                    RecyclerViewModel model = models.get(i);
                    Comment cmt;

                    // Non-comment rows, including existing ad rows, are skipped without counting.
                    if (!(model instanceof CommentModel)) {
                        if (adModels.contains(model)) adModelsCount++;
                        i++;
                    } else {
                        cmt = (Comment) models.get(i).getModel();
                        if (cmt.getParent() == null) {
                            j++;
                            if (j == frequency) {
                                // advance past a comment that has replies before placing the ad
                                while (i + 1 < models.size() && cmt.getReplies() != null && !cmt.getReplies().isEmpty()) {
                                    cmt = (Comment) models.get(++i).getModel();
                                }
                                int alreadyAdded = positions.size();
                                LogUtils.LOGV(TAG, "Adding ad at position " + (i + alreadyAdded + 1));
                                // Adding the count of ads already placed shifts each index to
                                // where it will sit once the earlier ads are inserted. Example:
                                // the seventh top-level comment at i = 10 with no replies gives
                                // 11; the next one at i = 20 gives 20 + 1 + 1 = 22.
                                positions.add(i + alreadyAdded + 1);
                                j = 0;
                            }
                        }
                        i++;
                    }
                }
                this.positions = positions;
            }
        }

        return positions;
    }

    @Override
    public List<NativeAd> getNativeAds() {
        return ads;
    }

    @Override public NativeAdsManager getAdManager() {
        return adsManager;
    }

    @Override public void fill() {
        // Unlike fillRunnable, this ignores the impression rate.
        if(isVisible) {
            adsManager.fillConsumer(this);
        }
    }

    public int getFilledAdsCount() {
        return ads.size();
    }

    public void setVisible(boolean visible) {
        isVisible = visible;
    }

    public NativeAdsManager getAdsManager() {
        return adsManager;
    }

    public void setAdapter(AdAdapterV2 adapter) {
        this.adapter = adapter;
    }

    public int getImpressionCount() {
        int totalSeen = 0;
        for (int i = 0; i < ads.size(); i++) {
            NativeAd ad = ads.get(i);
            if (ad.isImpressionRecorded()) totalSeen++;
        }
        return totalSeen;
    }

    public void onCommentBind(int position) {
        // Only a bind more than seven rows away from the last trigger posts a fill, and the
        // trigger point moves only then.
        if(Math.abs(lastBindPosition - position) > frequency) {
            lastBindPosition = position;
            handler.post(fillRunnable);
        }
    }
}
