/*
 * Drives a RecyclerView of soapbox posts and polls from one shared list of view models, and mixes
 * in native ads when it is built with a consumer. Row types, binding and item ids all come from
 * the model at each position, and null entries become zero-height rows. A data observer registered
 * on the adapter itself refills ads after inserts, removals or full changes, but only while a flag
 * set by data changes is up; fillAds clears that flag. onResume and onPause add and remove the
 * poll listener, whose callbacks refresh the matching row, and onDestroy unregisters the observer.
 */
package com.elnovik.viewadapters.v2;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.elnovik.R;
import com.elnovik.model.SoapboxEntry;
import com.elnovik.nfa.AdConsumerV2;
import com.elnovik.social.CommentsManager;
import com.elnovik.social.SoapboxManager;
import com.elnovik.utilities.CommonUtilities;
import com.elnovik.utilities.LogUtils;
import com.elnovik.utilities.Predicate;
import com.elnovik.viewadapters.v2.ads.AdAdapterDelegate;
import com.elnovik.viewadapters.v2.ads.AdAdapterV2;
import com.elnovik.viewadapters.v2.ads.NativeAd;
import com.elnovik.viewadapters.v2.ads.NativeAdCarrier;
import com.elnovik.viewadapters.v2.ads.NativeAdItem;
import com.elnovik.viewadapters.v2.recyclermodels.NativeAdModel;
import com.elnovik.viewadapters.v2.recyclermodels.RecyclerViewModel;
import com.elnovik.viewadapters.v2.recyclermodels.SoapboxPollModel;
import com.elnovik.viewadapters.v2.recyclermodels.SoapboxPostModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Soapbox adapter built on recycler view models, with optional native ads.
 */
public class SoapboxAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements AdAdapterV2 {

    /**
     * Holds only the consumer given to the constructor; stays null when none was given, and
     * getConsumers then returns null.
     */
    private List<AdConsumerV2> consumers;

    /**
     * Indexed by adapter position; entries may be null. setData and setModels replace it by
     * reference.
     */
    private List<RecyclerViewModel<?, RecyclerView.ViewHolder>> models;
    private Context context;
    private SoapboxManager soapboxManager;
    /**
     * Registered with the manager only between onResume and onPause.
     */
    private SoapboxManager.SoapboxListener soapboxListener;

    private AdConsumerV2 consumer;

    private LayoutInflater inflater;
    private AdAdapterDelegate adAdapterDelegate;
    private RecyclerView.AdapterDataObserver observer;

    /**
     * Starts at -1 when ads are on and is otherwise left at 0; only onBindViewHolder changes it.
     */
    private int lastVisiblePosition;

    private boolean showAds;
    /**
     * Set by setData and both remove methods, and cleared at the start of fillAds, so
     * notifications raised during a refill do not refill again until the flag is set anew.
     */
    private boolean adPositionsChanged;
    /**
     * Position of the last ad row that reported an impression opportunity; -1 means none yet.
     */
    private int lastAdPosition = -1;

    public SoapboxAdapter(Context context) {
        // A null consumer leaves ads off, so the ad fields below stay null.
        this(context, null);
    }

    public SoapboxAdapter(Context context, AdConsumerV2 consumer) {
        this.context = context;
        soapboxManager = SoapboxManager.getInstance(context);
        inflater = LayoutInflater.from(context);
        models = new ArrayList<>();

        // Both callbacks look the entry up by id and refresh only its row; entries no longer in
        // the list give -1 and are ignored.
        soapboxListener = new SoapboxManager.SoapboxListener() {
            @Override
            public void onPollResultReceived(SoapboxEntry entry) {
                int position = indexById(entry.getId());
                if (position != -1) {
                    notifyItemChanged(position);
                }
            }

            @Override
            public void onPollVoted(SoapboxEntry entry, boolean isUpVote) {
                int position = indexById(entry.getId());
                if (position != -1) {
                    notifyItemChanged(position);
                }
            }
        };

        if (consumer != null) {
            showAds = true;
            this.consumer = consumer;
            consumers = new ArrayList<>();
            consumers.add(consumer);
            lastVisiblePosition = -1;
            // Each callback refills ads only while adPositionsChanged is set, so notifications
            // that follow a plain addModel do not move ads.
            observer = new RecyclerView.AdapterDataObserver() {
                @Override
                public void onItemRangeInserted(int positionStart, int itemCount) {
                    if (adPositionsChanged) {
                        fillAds();
                    }
                }

                @Override
                public void onItemRangeRemoved(int positionStart, int itemCount) {
                    if (adPositionsChanged) {
                        fillAds();
                    }
                }

                @Override
                public void onChanged() {
                    if (adPositionsChanged) {
                        fillAds();
                    }
                }
            };
            // Registered on this adapter, so its own notify calls reach the observer.
            registerAdapterDataObserver(observer);

            adAdapterDelegate = new AdAdapterDelegate(this);
        }
    }

    /**
     * Null or empty input is ignored and the old list kept. No notification is sent here; the flag
     * makes the next one refill ads.
     */
    public void setData(List<RecyclerViewModel<?, RecyclerView.ViewHolder>> models) {
        if (models == null || models.isEmpty()) {
            return;
        }

        this.adPositionsChanged = true;
        this.models = models;
    }

    /**
     * The position counts only models whose payload has the new payload's class. For example, with
     * rows [post A, poll, post B] and a new post at position 1, post B is found at index 2 and the
     * new model goes there. With too few matches it goes to the top.
     */
    public void addModel(RecyclerViewModel model, int position) {
        int indexToInsertAt = indexOfModelClass(model.getModel().getClass(), position);
        if (indexToInsertAt != -1) {
            models.add(indexToInsertAt, model);
            notifyItemInserted(indexToInsertAt);
        } else {
            models.add(0, model);
            notifyItemInserted(0);
        }
    }

    /**
     * Returns the list index of the offset-th (zero-based) model whose payload is an instance of
     * clazz, or -1 if there are not that many. Null entries are skipped for matching but still
     * counted in the index.
     */
    private int indexOfModelClass(Class<?> clazz, int offset) {
        int counter = 0;
        int index = 0;

        for (RecyclerViewModel<?, RecyclerView.ViewHolder> vm : models) {
            if (vm != null && clazz.isInstance(vm.getModel())) {
                if (counter == offset) {
                    return index;
                }
                counter++;
            }
            index++;
        }
        return -1;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int type) {
        RecyclerView.ViewHolder viewHolder;
        // Any type not handled by the cases, including -1 for null rows, gets a post holder so
        // bindUnknown can collapse it.
        if (type == 1) { // soapbox post
            View v = inflater.inflate(
                    R.layout.list_item_soapbox_post, viewGroup, false);
            viewHolder = new SoapboxPostModel.PostViewHolder(v);
        } else if (type == 2) { // soapbox poll
            View v = inflater.inflate(
                    R.layout.list_item_soapbox_poll, viewGroup, false);
            viewHolder = new SoapboxPollModel.PollViewHolder(v);
        } else if (CommonUtilities.isAdType(type)) {
            viewHolder = NativeAdCarrier.createViewHolder(inflater, viewGroup, type);
        } else {
            // just use soapbox post to make it invisible
            View v = inflater.inflate(R.layout.list_item_soapbox_post, viewGroup, false);
            viewHolder = new SoapboxPostModel.PostViewHolder(v);
        }

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Type -1 marks a null model, which has nothing to bind.
        if (getItemViewType(position) == -1) {
            final SoapboxPostModel.PostViewHolder postViewHolder = ((SoapboxPostModel.PostViewHolder) holder);
            bindUnknown(postViewHolder, position);
        } else {
            RecyclerViewModel<? extends Object, RecyclerView.ViewHolder> viewModel
                    = models.get(position);
            viewModel.onBindViewHolder(holder, position);
        }

        // With ads on and the stored value a multiple of 5, it jumps to the bound position once
        // that is more than 5 rows away; for example, a stored 0 while binding row 8 stores 8.
        if (lastVisiblePosition % 5 == 0) {
            if (consumer != null && Math.abs(lastVisiblePosition - position) > 5) {
                lastVisiblePosition = position;
            }
        }
    }

    /**
     * Sets the view to have 0 height.
     */
    private void bindUnknown(final SoapboxPostModel.PostViewHolder postViewHolder, int position) {
        // Height is set on the container's existing params object, which is cast to RecyclerView's
        // layout params.
        RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) postViewHolder.container.getLayoutParams();
        layoutParams.height = 0;
    }

    @Override
    public int getItemCount() {
        // A null list counts as no rows.
        return models == null ? 0 : models.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Null entries report -1, which onCreateViewHolder and onBindViewHolder treat as a hidden
        // row.
        RecyclerViewModel vm = models.get(position);
        return vm != null ? vm.getItemType() : -1;
    }

    @Override
    public void onViewAttachedToWindow(RecyclerView.ViewHolder holder) {
        super.onViewAttachedToWindow(holder);
        // The lookups below need a valid position, so holders already detached from the data are
        // skipped.
        if (holder.getAdapterPosition() == RecyclerView.NO_POSITION) {
            return;
        }

        // The manager decides whether results are needed; fetched results come back through
        // onPollResultReceived, which refreshes the row.
        if (holder instanceof SoapboxPollModel.PollViewHolder) {
            final SoapboxEntry entry = getSoapboxEntry(holder);
            if (soapboxManager.shouldFetchPollResults(entry)) {
                soapboxManager.getPollResult(entry);
            }
        }
        int position = holder.getAdapterPosition();
        RecyclerViewModel vm = models.get(position);
        if (vm instanceof NativeAdModel) {
            // The report is made only when the position differs from the last one reported, so
            // reattaching the same ad row twice in a row reports once; ads at 4, then 9, then 4
            // report three times.
            if (lastAdPosition != position) {
                // report an impression opportunity when an ad at a new position is attached
                NativeAdItem nativeAdItem = ((NativeAdModel) vm).getModel();
                nativeAdItem.reportImpressionOpportunityEvent();
                lastAdPosition = position;
            }
        }
    }

    /**
     * Assumes the model at the holder's position carries a SoapboxEntry, which holds for the poll
     * holders this is used with.
     */
    private SoapboxEntry getSoapboxEntry(RecyclerView.ViewHolder holder) {
        int position = holder.getAdapterPosition();
        RecyclerViewModel<?, RecyclerView.ViewHolder> recyclerViewModel = models.get(position);
        return (SoapboxEntry) recyclerViewModel.getModel();
    }

    @Override
    public void onViewDetachedFromWindow(RecyclerView.ViewHolder holder) {
        super.onViewDetachedFromWindow(holder);

        if (holder instanceof SoapboxPollModel.PollViewHolder) {
            SoapboxPollModel.PollViewHolder pollViewHolder = (SoapboxPollModel.PollViewHolder) holder;
            // Running animations are stopped when the poll row leaves the window.
            pollViewHolder.pollOptionsContainer.animate().cancel();
            pollViewHolder.pollProgressBar.animate().cancel();
        }
    }

    /**
     * Must call this in your activity class in onResume
     */
    public void onResume() {
        soapboxManager.addListener(soapboxListener);
        // Rebinds every row to pick up changes made while the listener was removed.
        notifyItemRangeChanged(0, models.size());
    }

    public void filterBlocked() {
        removeEntries(new Predicate<SoapboxEntry>() {
            // Looked up once, when the predicate is created.
            public CommentsManager commentsManager = CommentsManager.getInstance(context);

            @Override
            public boolean apply(SoapboxEntry entry) {
                // Matches entries that the manager marks deleted or reported, or whose author is
                // blocked from commenting.
                return soapboxManager.isDeleted(entry) || soapboxManager.isReported(entry) || commentsManager.isCommentingUserBlocked(entry.authorNetworkID);
            }
        });
    }

    /**
     * Must call this in your activity class in onPause
     */
    public void onPause() {
        soapboxManager.removeListener(soapboxListener);
    }

    /**
     * Linear scan that skips null and non-entry models such as ads; the index still counts every
     * row. Returns -1 when the id is absent.
     */
    public int indexById(long soapboxId) {
        int index = 0;
        for (RecyclerViewModel<?, RecyclerView.ViewHolder> model : models) {
            if (model != null && model.getModel() instanceof SoapboxEntry) {
                SoapboxEntry entry = (SoapboxEntry) model.getModel();
                if (entry.getId() == soapboxId) {
                    return index;
                }
            }
            index++;
        }
        return -1;
    }

    public void removeEntry(SoapboxEntry entry) {
        int index = indexById(entry.getId());
        if (index != -1) {
            // The flag is set before the notification so the observer refills ads after this
            // removal.
            adPositionsChanged = true;
            models.remove(index);
            notifyItemRemoved(index);
        }
    }

    public void removeEntries(Predicate<SoapboxEntry> predicate) {
        // Indices are collected first and removed afterwards, so the list is not changed while it
        // is iterated.
        Iterator<RecyclerViewModel<?, RecyclerView.ViewHolder>> modelsIter = models.iterator();

        List<Integer> indicesToRemove = new ArrayList<>();

        while (modelsIter.hasNext()) {
            RecyclerViewModel<?, RecyclerView.ViewHolder> model = modelsIter.next();
            if (model != null && model.getModel() instanceof SoapboxEntry) {
                SoapboxEntry entry = (SoapboxEntry) model.getModel();
                if (predicate.apply(entry)) {
                    int index = models.indexOf(model);
                    indicesToRemove.add(index);
                }
            }
        }

        // Removing from the highest index down keeps the lower ones valid; for example, [2, 5]
        // removes 5 and then 2.
        Collections.sort(indicesToRemove, Collections.<Integer>reverseOrder());

        for (int index : indicesToRemove) {
            models.remove(index);
            notifyItemRemoved(index);
        }

        // The flag is set only after all removals, and the refill then runs once directly.
        if(indicesToRemove.size() > 0) {
            adPositionsChanged = true;
            // the removals shift the ad positions
            fillAds();
        }
    }

    @Override
    public void onAdConsumed(List<NativeAd> nativeAds) {
        // Forwards the new ads to the delegate together with the current list.
        adAdapterDelegate.onAdConsumed(nativeAds, models);
    }

    @Override
    public List<RecyclerViewModel> getAdModels(int adType) {
        return adAdapterDelegate.getAdModels(adType, models);
    }

    @Override
    public void fillAds() {
        // Does nothing without a consumer.
        if(showAds) {
            adPositionsChanged = false;
            List<AdConsumerV2> consumers = getConsumers();
            for (AdConsumerV2 consumer : consumers) {
                // An empty list is skipped, so no ads are placed into a list with no content.
                if (models.isEmpty()) {
                    continue;
                }

                adAdapterDelegate.fillAds(context, consumer, models);
            }
        }
    }

    @Override
    public List<AdConsumerV2> getConsumers() {
        return consumers;
    }

    /**
     * Sets the models without notifying the adapter.
     */
    @Override
    public void setModels(List<RecyclerViewModel<?, RecyclerView.ViewHolder>> viewModels) {
        // Sends no notification and leaves adPositionsChanged unchanged.
        this.models = viewModels;
    }

    public void onDestroy() {
        if(observer != null) {
            // The observer exists only when a consumer was given.
            unregisterAdapterDataObserver(observer);
        }
    }

    @Override
    public boolean onFailedToRecycleView(RecyclerView.ViewHolder holder) {
        LogUtils.LOGD("onFailedViewHolder " + holder.getAdapterPosition());

        // Logs the position but keeps the default recycle decision.
        return super.onFailedToRecycleView(holder);
    }

    @Override
    public long getItemId(int position) {
        // Ids come from each model; a null entry at the position would throw here.
        return models.get(position).getItemId();
    }
}
