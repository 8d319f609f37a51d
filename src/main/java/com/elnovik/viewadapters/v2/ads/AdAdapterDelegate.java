package com.elnovik.viewadapters.v2.ads;

import android.content.Context;
import android.support.v7.util.DiffUtil;
import android.support.v7.widget.RecyclerView;

import com.elnovik.nfa.AdConsumerV2;
import com.elnovik.utilities.LogUtils;
import com.elnovik.viewadapters.v2.recyclermodels.NativeAdModel;
import com.elnovik.viewadapters.v2.recyclermodels.RecyclerViewModel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Keeps the adapter's model list in step with ads: it places ad slots, binds ads to free slots and
 * notifies the adapter of the rows that changed.
 */
public class AdAdapterDelegate {

    private RecyclerView.Adapter adapter;

    public AdAdapterDelegate(RecyclerView.Adapter adapter) {
        this.adapter = adapter;
    }

    /**
     * @param ads    the list of ads that have just been consumed
     * @param models the list of models to consume them from
     * @return the positions in the models list where there are newly populated ads
     */
    public List<Integer> onAdConsumed(List<NativeAd> ads, List<RecyclerViewModel<?, RecyclerView.ViewHolder>> models) {
        // Each entry is an index into models at the time of the call, and each ad adds at most one
        // index.
        List<Integer> consumedAtPositions = new ArrayList<>();
        if (ads != null && !ads.isEmpty()) {
            // Only slots of the first ad's type are searched, so an ad of any other type in the
            // same batch is never bound.
            int type = ads.get(0).getType();
            List<RecyclerViewModel> adModels = getAdModels(type, models);

            // "Manually" create binding between ads and models
            for (NativeAd ad : ads) {
                // Stops one ad from filling several free slots; the inner loop keeps running but
                // skips every slot after the first match.
                boolean justAdded = false;
                for (RecyclerViewModel model : adModels) {
                    // Match ad to model according to type
                    if (!justAdded && model.getModel() instanceof NativeAdItem) {
                        NativeAdItem nativeAdItem = (NativeAdItem) model.getModel();
                        if (nativeAdItem.getAssignedAd() == null && nativeAdItem.getAdType() == ad.getType()) {
                            nativeAdItem.assignAd(ad);
                            // indexOf goes by equals; on -1 the ad stays assigned to the item, but
                            // no position is reported and no row is refreshed.
                            int idx = models.indexOf(model);
                            // Update the view holder only if the element isn't gone
                            if (idx != -1) {
                                consumedAtPositions.add(idx);
                                adapter.notifyItemChanged(idx);
                                justAdded = true;
                            }
                        }
                    }
                }
            }
            LogUtils.LOGI(LogUtils.TAG_MONETIZATION, "Consumed at positions " + Arrays.toString(consumedAtPositions.toArray()));
        } else {
            LogUtils.LOGI(LogUtils.TAG_MONETIZATION, "onAdConsumed with empty ads");
        }
        return consumedAtPositions;
    }

    /**
     * @param adType the type of ads whose models should be returned
     * @param models the models to search ads in
     * @return a list of models containing {@link NativeAdItem}s of the specified `adType`
     */
    public ArrayList<RecyclerViewModel> getAdModels(int adType, List<RecyclerViewModel<?, RecyclerView.ViewHolder>> models) {
        ArrayList<RecyclerViewModel> adModels = new ArrayList<>();
        for (RecyclerViewModel<?, RecyclerView.ViewHolder> model : models) {
            if (model.getModel() instanceof NativeAdItem) {
                NativeAdItem adItem = (NativeAdItem) model.getModel();
                if (adItem.getAdType() == adType) {
                    adModels.add(model);
                }
            }
        }
        return adModels;
    }

    /**
     *
     * @param models the models to search
     * @return a list of models containing {@link NativeAdItem}s that haven't loaded an ad
     */
    public ArrayList<RecyclerViewModel> getEmptyAdModels(List<RecyclerViewModel<?, RecyclerView.ViewHolder>> models) {
        ArrayList<RecyclerViewModel> adModels = new ArrayList<>();
        for (RecyclerViewModel<?, RecyclerView.ViewHolder> model : models) {
            if (model.getModel() instanceof NativeAdItem) {
                NativeAdItem adItem = (NativeAdItem) model.getModel();
                if (adItem != null && !adItem.isLoaded()) {
                    adModels.add(model);
                }
            }
        }
        return adModels;
    }

    /**
     * Fill the models with empty ad holders at the positions found by the {@link AdConsumerV2} instance.
     * If there already were models for empty ads, they are conserved and moved in such positions. In case
     * of a shortage, new models are created with empty {@link NativeAdItem}s, whereas if there were too
     * many they're removed. New positions are then dispatched to the {@link AdAdapterV2} and the {@link AdConsumerV2}
     * is asked to fill the ads to the dispatched items.
     *
     * @param context the context for create new {@link NativeAdItem}s and {@link com.elnovik.viewadapters.v2.recyclermodels.NativeAdModel}s
     * @param adView the {@link AdConsumerV2} holding a reference to the ad manager
     * and to the ad type that should be consumed
     * @param models the list of models to fill
     */
    public void fillAds(Context context, final AdConsumerV2 adView, final List<RecyclerViewModel<?, RecyclerView.ViewHolder>> models) {
        // models is left unchanged as the old list for DiffUtil, while both lists share the same
        // model objects.
        final List<RecyclerViewModel<?, RecyclerView.ViewHolder>> newModels = new ArrayList<>(models); // Shallow copy
        List<RecyclerViewModel> adModels = getAdModels(adView.getAdType(), newModels);
        // Try to reuse them as slots, pay attention to the nativeAds too
        List<NativeAd> existingNativeAds = adView.getNativeAds();
        int nextNativeAdIndex = 0;

        // Remove ad models from this list
        for (RecyclerViewModel adModel : adModels) {
            int indexOf = newModels.indexOf(adModel);
            newModels.remove(indexOf);
        }

        // Find positions in which the adapter should add new elements
        List<Integer> adPositions = new ArrayList<>(adView.getPositions(newModels, adModels));
        LogUtils.LOGI(LogUtils.TAG_MONETIZATION, "Filling ads in positions " + Arrays.toString(adPositions.toArray()));

        while (!adPositions.isEmpty()) {
            int nextAdPosition = adPositions.get(0); // MUST be ascending
            // If we have a previous ad, try to use it instead of a new one
            if (!adModels.isEmpty()) {
                RecyclerViewModel adModel = adModels.get(0);
                if (nextAdPosition <= newModels.size()) {
                    newModels.add(nextAdPosition, adModel);
                } else {
                    LogUtils.LOGW(LogUtils.TAG_MONETIZATION, "Wrong ad position");
                }
                // The position is used up even when it was out of range, and then the reused model
                // is left out of the new list.
                adPositions.remove(0);
                // Reused slots that get no position are never put back, so extra ad models are
                // dropped.
                adModels.remove(adModel);
            } else { // Create new ad
                // Each new item is built with its own target position.
                NativeAdItem adItem = new NativeAdItem(adView.getAdManager(), nextAdPosition, adView.getAdType());
                RecyclerViewModel newAdModel = new NativeAdModel(context, adItem);
                // Cached ads go to newly created slots in order. A null or unloaded ad is skipped
                // but still uses up its index.
                if (nextNativeAdIndex < existingNativeAds.size()) {
                    NativeAd ad = existingNativeAds.get(nextNativeAdIndex);
                    if (ad != null && ad.isLoaded()) {
                        adItem.assignAd(ad);
                    }
                    nextNativeAdIndex++;
                }
                if (nextAdPosition <= newModels.size()) {
                    newModels.add(nextAdPosition, newAdModel);
                } else {
                    LogUtils.LOGW(LogUtils.TAG_MONETIZATION, "Wrong ad position");
                }
                adPositions.remove(0);
            }
        }

        // Compares the untouched original list against the rebuilt one, using each model's own
        // item and content checks.
        DiffUtil.DiffResult diffResult = DiffUtil.calculateDiff(new DiffUtil.Callback() {
            @Override
            public int getOldListSize() {
                return models.size();
            }

            @Override
            public int getNewListSize() {
                return newModels.size();
            }

            @Override
            public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
                RecyclerViewModel oldModel = models.get(oldItemPosition);
                RecyclerViewModel newModel = newModels.get(newItemPosition);
                return oldModel.isSameItem(newModel);
            }

            @Override
            public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
                RecyclerViewModel oldModel = models.get(oldItemPosition);
                RecyclerViewModel newModel = newModels.get(newItemPosition);
                return oldModel.isSameContent(newModel);
            }
        });
        ((AdAdapterV2) adapter).setModels(newModels);
        diffResult.dispatchUpdatesTo(adapter);
        // Runs only once the adapter already holds the new slots.
        adView.fill();
    }
}
