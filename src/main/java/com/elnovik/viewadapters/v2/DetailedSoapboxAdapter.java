/*
 * Feeds a thread screen: a main soapbox post or poll at position 0, comment rows after it, and
 * native ads placed by AdAdapterDelegate for two ad consumers. All rows live in one list of
 * RecyclerViewModel objects. This class picks a layout for each view type, and each model binds
 * its own holder. The adPositionsChanged flag works with a data observer: a method sets it before
 * an insert or remove, so the observer calls fillAds, which clears it again. Bulk removals clear
 * the flag first so ads are refilled once, not per row. onDestroy unregisters the observer.
 */
package com.elnovik.viewadapters.v2;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.elnovik.R;
import com.elnovik.model.Comment;
import com.elnovik.model.SoapboxEntry;
import com.elnovik.nfa.AdConsumerV2;
import com.elnovik.nfa.CommentsAdConsumerV2;
import com.elnovik.nfa.DetailedAdConsumerV2;
import com.elnovik.social.CommentsManager;
import com.elnovik.social.SoapboxManager;
import com.elnovik.utilities.AdapterUtils;
import com.elnovik.utilities.CommonUtilities;
import com.elnovik.utilities.LogUtils;
import com.elnovik.utilities.Predicate;
import com.elnovik.viewadapters.v2.ads.AdAdapterDelegate;
import com.elnovik.viewadapters.v2.ads.AdAdapterV2;
import com.elnovik.viewadapters.v2.ads.NativeAd;
import com.elnovik.viewadapters.v2.ads.NativeAdCarrier;
import com.elnovik.viewadapters.v2.ads.NativeAdItem;
import com.elnovik.viewadapters.v2.recyclermodels.CommentModel;
import com.elnovik.viewadapters.v2.recyclermodels.NativeAdModel;
import com.elnovik.viewadapters.v2.recyclermodels.RecyclerViewModel;
import com.elnovik.viewadapters.v2.recyclermodels.SoapboxPollModel;
import com.elnovik.viewadapters.v2.recyclermodels.SoapboxPostModel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class DetailedSoapboxAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
        implements AdAdapterV2 {
    private final DetailedAdConsumerV2 detailedAdConsumer;
    private final CommentsAdConsumerV2 commentsAdConsumer;
    private SoapboxManager soapboxManager;
    /**
     * Rows in display order, so an index here is the adapter position. setData and setModels
     * replace the whole list.
     */
    private List<RecyclerViewModel<?, RecyclerView.ViewHolder>> models;

    private LayoutInflater inflater;
    /**
     * Adapter position of the ad whose impression opportunity was reported last; it starts at 0.
     */
    private int lastAdPosition;
    private AdAdapterDelegate adAdapterDelegate;
    private boolean keepScrollPositionAfterAdLoad;
    private final CommentsManager commentsManager;
    private final RecyclerView recyclerView;
    private final LinearLayoutManager layoutManager;
    private boolean hasScrolled;
    private RecyclerView.AdapterDataObserver observer;
    /**
     * Set true just before an insert or remove that should trigger fillAds through the observer;
     * fillAds sets it false.
     */
    private boolean adPositionsChanged;
    private Context context;

    public DetailedSoapboxAdapter(Context context, RecyclerView recyclerView,
                                  boolean keepScrollPositionAfterAdLoad,
                                  DetailedAdConsumerV2 detailedAdConsumer,
                                  CommentsAdConsumerV2 commentsAdConsumer) {

        this.context = context;
        soapboxManager = SoapboxManager.getInstance(context);
        commentsManager = CommentsManager.getInstance(context);
        this.detailedAdConsumer = detailedAdConsumer;
        this.commentsAdConsumer = commentsAdConsumer;
        this.keepScrollPositionAfterAdLoad = keepScrollPositionAfterAdLoad;
        this.recyclerView = recyclerView;
        // The RecyclerView must already have a LinearLayoutManager (or a subclass) when this runs,
        // because the cast happens here and onAdConsumed later uses the result.
        this.layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
        this.inflater = LayoutInflater.from(context);
        models = new ArrayList<>();
        // The delegate gets this adapter and is handed the current models list in each fill or
        // consume call.
        adAdapterDelegate = new AdAdapterDelegate(this);

        // Refill ads whenever items move after the ad positions were invalidated
        observer = new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                // Only inserts and removals are watched. notifyItemChanged and
                // notifyDataSetChanged reach neither callback, so they never trigger fillAds.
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
        };
        registerAdapterDataObserver(observer);
    }

    public void setData(List<RecyclerViewModel<?, RecyclerView.ViewHolder>> models) {
        // A null or empty list is ignored and the current rows stay, so this method can never
        // clear the adapter.
        if (models == null || models.isEmpty()) {
            return;
        }

        this.models = models;

        notifyDataSetChanged();
    }

    public void setMainEntry(RecyclerViewModel<SoapboxEntry, RecyclerView.ViewHolder> entry) {
        // In the replace branch only notifyItemChanged fires, which the observer ignores, so the
        // flag stays true until the next insert or remove.
        adPositionsChanged = true;
        // Replacement always writes index 0, whatever index getSoapboxEntryPosition returned.
        if (getSoapboxEntryPosition() != -1) {
            LogUtils.LOGD("setting main entry");
            // Replace
            models.set(0, entry);
            notifyItemChanged(0);
        } else {
            // Add to
            LogUtils.LOGD("adding main entry");
            models.add(0, entry);
            notifyItemInserted(0);
        }

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int type) {
        RecyclerView.ViewHolder holder;

        // 1 = soapbox post, 2 = soapbox poll, 20 = comment
        if (type == 1) {
            View v = inflater.inflate(
                    R.layout.list_item_soapbox_post,
                    viewGroup,
                    false
            );
            holder = new SoapboxPostModel.PostViewHolder(v);
        } else if (type == 2) {
            View v = inflater.inflate(
                    R.layout.list_item_soapbox_poll,
                    viewGroup,
                    false
            );
            holder = new SoapboxPollModel.PollViewHolder(v);
        } else if (type == 20) {
            View v = inflater.inflate(
                    R.layout.list_item_comment,
                    viewGroup,
                    false
            );
            holder = new CommentModel.CommentViewHolder(v);
        } else if (CommonUtilities.isAdType(type)) {
            holder = NativeAdCarrier.createViewHolder(inflater, viewGroup, type);
        } else {
            // Any other type gets an empty layout in a PostViewHolder. That includes -1 from a
            // null model unless isAdType accepts it, and bindUnknown later collapses a -1 row.
            View v = inflater.inflate(
                    R.layout.list_item_empty,
                    viewGroup,
                    false
            );
            holder = new SoapboxPostModel.PostViewHolder(v);
        }

        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Type -1 means the model is null and cannot bind itself, so the row is hidden instead.
        if (getItemViewType(position) == -1) {
            bindUnknown(holder, position);
            return;
        }

        RecyclerViewModel model = models.get(position);
        if (model instanceof CommentModel) {
            // The comments consumer hears about the bind before the model binds its holder.
            commentsAdConsumer.onCommentBind(position);
        }

        models.get(position).onBindViewHolder(holder, position);
    }

    /**
     * Height 0 hides the row but keeps it in models, so no positions shift.
     */
    private void bindUnknown(RecyclerView.ViewHolder holder, int position) {
        ((RecyclerView.LayoutParams) holder.itemView.getLayoutParams()).height = 0;
    }

    @Override
    public int getItemCount() {
        return models == null ? 0 : models.size();
    }

    @Override
    public int getItemViewType(int position) {
        RecyclerViewModel model = models.get(position);
        return model != null ? model.getItemType() : -1;
    }


    public void addComments(List<RecyclerViewModel<Comment, RecyclerView.ViewHolder>> commentsModels) {
        LogUtils.LOGD("removing old comments");
        // The positions come back in ascending order.
        List<Integer> commentPositions = getCommentPositions();
        // Cleared so that each removal below does not make the observer refill ads.
        adPositionsChanged = false;
        // Removal goes from the highest index down so the remaining indices stay valid; for
        // example, positions [2, 3, 4] are removed as 4, 3, 2.
        for (int i = commentPositions.size() - 1; i >= 0; i--) {
            int position = commentPositions.get(i);
            models.remove(position);
            notifyItemRemoved(position);
        }
        LogUtils.LOGD("setting comments");
        // Set before the insert so the observer runs fillAds once for the whole range. With no new
        // comments the flag stays true and no refill happens here.
        adPositionsChanged = true;
        if (commentsModels.size() > 0) {
            // New comments are appended after every existing row, ads included.
            int insertStart = models.size();
            models.addAll(insertStart, commentsModels);
            notifyItemRangeInserted(insertStart, commentsModels.size());
            // Row 0, the main entry slot, is also rebound when comments arrive.
            notifyItemChanged(0);
        }
    }


    private List<Integer> getCommentPositions() {
        List<Integer> positions = new ArrayList<>();
        for (RecyclerViewModel<?, RecyclerView.ViewHolder> model : models) {
            if ((Object) model instanceof CommentModel) {
                // indexOf returns the first equal model, which is this one's index as long as
                // models are distinct.
                int indexOfModel = models.indexOf(model);
                if (indexOfModel != -1) {
                    positions.add(indexOfModel);
                }
            }
        }
        return positions;
    }

    public int addModel(RecyclerViewModel model, int position) {
        // The search uses the class of the model's payload, not the wrapper, starting from
        // position. If no index is found, the model is appended at the end.
        int index = indexOfModelClass(model.getModel().getClass(), position);
        if (index == -1) {
            index = models.size();
        }
        // Set so that the observer refills ads after the insert.
        adPositionsChanged = true;
        models.add(index, model);
        notifyItemInserted(index);
        return index;
    }

    private int indexOfModelClass(Class<?> clazz, int position) {
        return AdapterUtils.indexOfModelClass(models, clazz, position);
    }

    public int getCommentIndex(Comment comment) {
        return getCommentIndex(comment.getId());
    }

    /**
     * Linear scan over payloads that are Comment; returns -1 when no row has this id.
     */
    public int getCommentIndex(long commentId) {
        for (RecyclerViewModel<?, RecyclerView.ViewHolder> model : models) {
            if (!(model.getModel() instanceof Comment)) {
                continue;
            }
            Comment cmt = (Comment) model.getModel();
            if (cmt.getId() == commentId) {
                return models.indexOf(model);
            }
        }
        return -1;
    }

    public void removeAtIndex(int index) {
        // Set so that the observer refills ads after the removal.
        adPositionsChanged = true;
        models.remove(index);
        notifyItemRemoved(index);
    }

    public int getFirstCommentPosition() {
        // Returns -1 when there is no comment row.
        return indexOfModelClass(Comment.class, 0);
    }

    public int getSoapboxEntryPosition() {
        // Returns -1 when there is no main entry, which makes setMainEntry insert instead of
        // replace.
        return indexOfModelClass(SoapboxEntry.class, 0);
    }

    @Override
    public void onAdConsumed(List<NativeAd> nativeAds) {
        List<Integer> consumedPositions = adAdapterDelegate.onAdConsumed(nativeAds, models);
        // An ad placed at position 1, right after the first row, pushes later rows down. When
        // asked to keep the scroll position, the list scrolls back to the last item that was
        // visible.
        if (consumedPositions.contains(1) && keepScrollPositionAfterAdLoad) {
            int lastVisibleItemPosition = layoutManager.findLastVisibleItemPosition();
            recyclerView.scrollToPosition(lastVisibleItemPosition);
        }
    }

    @Override
    public List<RecyclerViewModel> getAdModels(int adType) {
        return adAdapterDelegate.getAdModels(adType, models);
    }

    @Override
    public void fillAds() {
        // Cleared first so that calls made during filling don't re-enter fillAds through the
        // observer with the flag still true.
        adPositionsChanged = false;

        List<AdConsumerV2> consumers = getConsumers();
        for (AdConsumerV2 consumer : consumers) {
            // With no rows, no consumer is asked to fill.
            if (!models.isEmpty()) {
                adAdapterDelegate.fillAds(context, consumer, models);
            }
        }
    }

    @Override
    public List<AdConsumerV2> getConsumers() {
        // The detailed consumer comes first and the comments consumer second; fillAds runs them in
        // this order. The list is fixed-size.
        return Arrays.asList(new AdConsumerV2[]{detailedAdConsumer, commentsAdConsumer});
    }

    @Override
    public void setModels(List<RecyclerViewModel<?, RecyclerView.ViewHolder>> models) {
        // Swaps the list with no notify call, unlike setData, so the RecyclerView learns of the
        // change only through a later notify.
        this.models = models;
    }

    public void onDestroy() {
        // After this, inserts and removals no longer trigger fillAds.
        unregisterAdapterDataObserver(observer);
    }

    public RecyclerViewModel getModelAt(int index) {
        return models.get(index);
    }

    public int removeEntries(Predicate<Comment> predicate) {
        // The iterator only reads; removal waits until all matching indices are known.
        Iterator<RecyclerViewModel<?, RecyclerView.ViewHolder>> it = models.iterator();
        List<Integer> removedIndices = new ArrayList<>();
        while (it.hasNext()) {
            RecyclerViewModel model = it.next();
            if (model instanceof CommentModel) {
                Comment cmt = ((CommentModel) model).getModel();
                if (predicate.apply(cmt)) {
                    int index = models.indexOf(model);
                    removedIndices.add(index);
                }
            }
        }
        // Remove from the end so earlier indices stay valid
        Collections.sort(removedIndices, Collections.<Integer>reverseOrder());
        // Cleared so that single removals don't trigger fillAds through the observer.
        adPositionsChanged = false;
        for (int index : removedIndices) {
            models.remove(index);
            notifyItemRemoved(index);
        }
        if (!removedIndices.isEmpty()) {
            // One direct fillAds call after all removals; it clears the flag again.
            adPositionsChanged = true;
            fillAds();
        }
        // Returns the number of rows removed, 0 when nothing matched.
        return removedIndices.size();
    }

    @Override
    public void onViewAttachedToWindow(RecyclerView.ViewHolder holder) {
        int position = holder.getAdapterPosition();
        if (position == RecyclerView.NO_POSITION) {
            return;
        }
        RecyclerViewModel model = models.get(position);
        // An ad is reported once per change of position. If the ad at 5 attaches twice in a row,
        // it is reported once; if the ads attach at 5, then 9, then 5, all three attaches are
        // reported.
        if (model instanceof NativeAdModel && lastAdPosition != position) {
            NativeAdItem nativeAdItem = ((NativeAdModel) model).getModel();
            nativeAdItem.reportImpressionOpportunityEvent();
            lastAdPosition = position;
        }
    }

    public void setHasScrolled(boolean hasScrolled) {
        this.hasScrolled = hasScrolled;
    }

    public void onUserBlocked(String authorNetworkID) {

        List<Comment> allComments = getAllComments();

        // Holds what Comment.flatten returns for each comment by the blocked author, so every one
        // of those comments is removed.
        final ArrayList<Comment> flatten = new ArrayList<>();
        for (Comment cmt : allComments) {
            if (cmt.getAuthorNetworkID().equals(authorNetworkID)) {
                flatten.addAll(cmt.flatten());
            }
        }
        removeEntries(new Predicate<Comment>() {
            @Override
            public boolean apply(Comment comment) {
                // Matching is by id, not by object identity.
                for (Comment cmt : flatten) {
                    if (comment.getId() == cmt.getId()) {
                        return true;
                    }
                }
                return false;
            }
        });
    }

    private List<Comment> getAllComments() {
        ArrayList<Comment> allComments = new ArrayList<>();
        for (RecyclerViewModel<?, RecyclerView.ViewHolder> model : models) {
            if (model.getModel() instanceof Comment) {
                Comment cmt = (Comment) model.getModel();
                allComments.add(cmt);
            }
        }
        return allComments;
    }

    @Override
    public long getItemId(int position) {
        // Each model supplies its own id.
        return models.get(position).getItemId();
    }

}
