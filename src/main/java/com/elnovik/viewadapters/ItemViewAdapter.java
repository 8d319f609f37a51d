/*
 * Shows one article in a RecyclerView as an ordered list of row models: a header, then the article
 * body, metadata and tags rows, then a comment-count row and comments, with native ads placed
 * between them. The `models` list is the single source of rows, and every method that changes it
 * also reports the change to RecyclerView. After any insert or removal that sets
 * `adPositionsChanged`, the registered data observer calls `fillAds`, which asks each ad consumer
 * through `AdAdapterDelegate` to place ads in the current list. Tag votes, blocked authors,
 * text-size changes and comment-count updates arrive through public callbacks and rebind or remove
 * rows.
 */
package com.elnovik.viewadapters;

import android.content.Context;
import android.graphics.Typeface;
import android.support.annotation.Nullable;
import android.support.v7.util.DiffUtil;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.elnovik.ItemViewActionListener;
import com.elnovik.R;
import com.elnovik.data.DataManager;
import com.elnovik.extras.TagsManager;
import com.elnovik.fragments.ItemViewFragment;
import com.elnovik.fullcontent.FullContentToViewModelTransformer;
import com.elnovik.grow.AnalyticsManager;
import com.elnovik.grow.EventParameter;
import com.elnovik.model.Clusters;
import com.elnovik.model.Comment;
import com.elnovik.model.ItemMetadata;
import com.elnovik.model.LatestComment;
import com.elnovik.model.RelatedItems;
import com.elnovik.model.Tag;
import com.elnovik.nfa.AdConsumerV2;
import com.elnovik.nfa.CommentsAdConsumerV2;
import com.elnovik.nfa.ConfigFetcher;
import com.elnovik.nfa.DetailedAdConsumerV2;
import com.elnovik.nfa.FullContentAdConsumer;
import com.elnovik.social.CommentsManager;
import com.elnovik.utilities.AdapterUtils;
import com.elnovik.utilities.ImageLoader;
import com.elnovik.utilities.LogUtils;
import com.elnovik.utilities.Predicate;
import com.elnovik.viewadapters.v2.ads.AdAdapterDelegate;
import com.elnovik.viewadapters.v2.ads.AdAdapterV2;
import com.elnovik.viewadapters.v2.ads.NativeAd;
import com.elnovik.viewadapters.v2.ads.NativeAdItem;
import com.elnovik.viewadapters.v2.recyclermodels.BottomItemViewHeaderModel;
import com.elnovik.viewadapters.v2.recyclermodels.CommentModel;
import com.elnovik.viewadapters.v2.recyclermodels.ItemMetadataModel;
import com.elnovik.viewadapters.v2.recyclermodels.ItemViewHeaderModel;
import com.elnovik.viewadapters.v2.recyclermodels.ItemViewTagsModel;
import com.elnovik.viewadapters.v2.recyclermodels.NativeAdModel;
import com.elnovik.viewadapters.v2.recyclermodels.OptionalModelProvider;
import com.elnovik.viewadapters.v2.recyclermodels.RecyclerViewModel;
import com.elnovik.viewadapters.v2.recyclermodels.SimplePreviewTextModel;
import com.elnovik.viewadapters.v2.recyclermodels.TextProvider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class ItemViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements AdAdapterV2, TagsManager.TagsActionsListener {
    private static final String TAG = ItemViewAdapter.class.getCanonicalName();
    private final RecyclerView recyclerView;
    private final ItemViewActionListener itemViewActionListener;

    private Context context;
    private RelatedItems item;
    private Clusters cluster;
    private TagsManager tagsManager;
    private ItemMetadata itemMetadata;

    /**
     * Position of the last comments ad whose impression opportunity was reported; -1 until the
     * first report.
     */
    private int lastCommentAdPosition = -1;
    private ArticleOptionsListener optionListener;
    private final CommentsAdConsumerV2 commentsAdConsumer;
    private final DetailedAdConsumerV2 detailedAdConsumer;
    private final FullContentAdConsumer fullContentAdConsumer;

    private List<RecyclerViewModel<?, RecyclerView.ViewHolder>> models;
    private LayoutInflater inflater;

    private AdAdapterDelegate adAdapterDelegate;

    private LinearLayoutManager layoutManager;
    private ImageLoader imageLoader;
    /**
     * Set by `addModel` and `removeEntries`; while true, the observer refills ads on the next
     * insert or removal, and `fillAds` clears it.
     */
    private boolean adPositionsChanged;
    private boolean keepScrollPositionAfterAdLoad;
    private FullContentToViewModelTransformer transformer;
    private RecyclerView.AdapterDataObserver observer;

    private boolean hasScrolled;
    private boolean fetchedMetadata;
    private boolean fetchedComments;

    /**
     * Set by `setItemData` and cleared after one report, so an item-view ad reports at most one
     * opportunity per metadata load.
     */
    private boolean reportItemViewAdOpportunity = false;

    public ItemViewAdapter(Context context, RecyclerView recyclerView,
                           ItemViewActionListener itemViewActionListener,
                           CommentsAdConsumerV2 commentsAdConsumer,
                           DetailedAdConsumerV2 detailedAdConsumer,
                           FullContentAdConsumer fullContentAdConsumer,
                           FullContentToViewModelTransformer transformer) {
        this.context = context;
        this.recyclerView = recyclerView;
        this.itemViewActionListener = itemViewActionListener;

        imageLoader = new ImageLoader(this.context);
        tagsManager = TagsManager.getInstance(this.context);

        this.commentsAdConsumer = commentsAdConsumer;
        this.detailedAdConsumer = detailedAdConsumer;
        this.fullContentAdConsumer = fullContentAdConsumer;

        models = new ArrayList<>();
        inflater = LayoutInflater.from(context);
        adAdapterDelegate = new AdAdapterDelegate(this);

        // The RecyclerView must already have a LinearLayoutManager, or this cast throws;
        // `onAdConsumed` reads visible positions from it.
        layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();

        this.transformer = transformer;

        // RecyclerView calls this observer synchronously from each notifyItemRange* call, so
        // `addModel` sets the flag, reports the insert, and ads are refilled before it returns.
        observer = new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                if (adPositionsChanged) fillAds();
            }

            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                if (adPositionsChanged) fillAds();
            }
        };
        registerAdapterDataObserver(observer);
    }

    @Override
    public void onItemTagged(long itemId, Tag tag) {
        // All item ids of the current cluster; `setModels` must have run first, because `cluster`
        // comes from it and is also read for analytics below.
        List<Long> itemIds = DataManager.getInstance().getAllItemIds(cluster);
        // Read before the vote, so a tag already voted means this tap untags the item.
        boolean cancelVote = tagsManager.isTagVoted(tag, itemId, itemIds);

        // Analytics and the rebind run only when the vote call returns true.
        if (tagsManager.voteTag(itemId, itemIds, tag)) {
            String actionName = cancelVote ? "Item untagged" : "Item tagged";
            EventParameter p1 = EventParameter.from("Tag", tag.getName()),
                    p2 = EventParameter.from("Existing count", tag.getCount()),
                    p3 = EventParameter.from("From", "Item"),
                    p4 = EventParameter.from("First topic", cluster.getFirstTopic());
            AnalyticsManager.log(actionName, p1, p2, p3, p4);

            int idx = AdapterUtils.indexOfClass(models, ItemViewTagsModel.class);
            // The tag is passed as a payload, so the payload overload of `onBindViewHolder` lets
            // the tags model update in place instead of doing a full rebind.
            if (idx > 0) notifyItemChanged(idx, tag);
        }
    }

    /**
     * Removes every comment row by the blocked author, together with each comment returned by
     * `flatten()` on those comments. Rows are matched by comment id, not by reference.
     */
    public void onUserBlocked(String authorNetworkID) {
        List<Comment> allComments = getAllComments();
        final ArrayList<Comment> flatten = new ArrayList<>();
        for (Comment cmt : allComments) {
            if(cmt.getAuthorNetworkID().equals(authorNetworkID)) {
                flatten.addAll(cmt.flatten());
            }
        }

        removeEntries(new Predicate<Comment>() {
            @Override
            public boolean apply(Comment comment) {
                boolean found = false;
                for (Comment cmt : flatten) {
                    if (comment.getId() == cmt.getId()) {
                        found = true;
                        break;
                    }
                }
                return found;
            }
        });
    }

    /**
     * Collects the wrapped Comment of every row whose model is a Comment, in list order.
     */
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

    /**
     * Finds matching comment rows first and removes them afterwards, so the iterator is never
     * disturbed by a removal.
     */
    public void removeEntries(Predicate<Comment> filter) {
        Iterator<RecyclerViewModel<?, RecyclerView.ViewHolder>> it = models.iterator();
        List<Integer> removedIndices = new ArrayList<>();

        while (it.hasNext()) {
            RecyclerViewModel model = it.next();
            if (model.getModel() instanceof Comment) {
                Comment entry = (Comment) model.getModel();
                if (filter.apply(entry)) {
                    int index = models.indexOf(model);
                    removedIndices.add(index);
                }
            }
        }

        // Removing from the highest index down keeps lower indices valid: for indices [2, 5], row
        // 5 goes first and row 2 is still at position 2.
        Collections.sort(removedIndices, Collections.<Integer>reverseOrder());

        for (int index : removedIndices) {
            models.remove(index);
            notifyItemRemoved(index);
        }

        // The flag is set only after the removals, so the observer did not refill during the loop;
        // `fillAds` runs here once for the whole batch.
        if (removedIndices.size() > 0) {
            adPositionsChanged = true;
            fillAds();
        }
    }

    @Override
    public int getItemViewType(int position) {
        RecyclerViewModel model = models.get(position);
        // A null model gives type -1, which `onBindViewHolder` handles by collapsing the row.
        return model != null ? model.getItemType() : -1;
    }

    @Override public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int type) {
        return RecyclerViewModel.createViewHolder(viewGroup, type, inflater);
    }

    @Override public void onBindViewHolder(RecyclerView.ViewHolder holder, int position,
                                           List<Object> payloads) {
        // Non-empty payloads, such as the tag sent from `onItemTagged`, go to the model's partial
        // bind; otherwise the base class calls the two-argument overload below.
        if (payloads != null && !payloads.isEmpty()) {
            models.get(position).onBindViewHolder(holder, position, payloads);
        } else {
            super.onBindViewHolder(holder, position, payloads);
        }
    }

    @Override public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (getItemViewType(position) == -1) {
            bindUnknown(holder, position);
        } else {
            models.get(position).onBindViewHolder(holder, position);
        }
    }

    @Override public int getItemCount() {
        return models.size();
    }

    /**
     * Collapses a row that has no model to zero height instead of binding anything.
     */
    private void bindUnknown(RecyclerView.ViewHolder holder, int position) {
        RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) holder.itemView.getLayoutParams();
        if (lp != null) lp.height = 0;
    }

    /**
     * Builds "<count> <comments label>" and, when some comments were blocked, a second line. For
     * example, with 3 comments and blocked=true, the spans cover everything from the end of the
     * first line (the newline included) to the end, so only the notice is smaller (0.75x), italic
     * and gray.
     */
    private CharSequence getCommentCountText(int totalComments, boolean blockedComments) {
        CharSequence sequence;

        String commentsCounts = String.valueOf(totalComments).concat(" ").concat(context.getString(R.string.comments));
        if (blockedComments) {
            String wholeText = commentsCounts.concat("\n").concat(context.getString(R.string.some_comments_been_blocked));
            SpannableString spannableText = new SpannableString(wholeText);
            spannableText.setSpan(new RelativeSizeSpan(0.75f), commentsCounts.length(), wholeText.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            spannableText.setSpan(new StyleSpan(Typeface.ITALIC), commentsCounts.length(), wholeText.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            spannableText.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.gray_1)), commentsCounts.length(), wholeText.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            sequence = spannableText;
        } else {
            sequence = commentsCounts;
        }

        return sequence;
    }

    /**
     * Stores the item and its cluster, builds the shared options listener, and appends the header
     * row. The insert is reported at position 0, which matches the new row only when the list was
     * empty, so this is meant as the first call.
     */
    public void setModels(RelatedItems item, boolean isShowingCluster) {
        this.item = item;
        this.cluster = item.clusters;

        ArticleOptionsListener.Builder optionBuilder = new ArticleOptionsListener.Builder();
        optionListener = optionBuilder.from(context)
                .cluster(this.cluster)
                .item(this.item)
                .readOnWebListener(this.itemViewActionListener)
                .shareTag(ItemViewFragment.TAG)
                .build();

        RecyclerViewModel headerModel = new ItemViewHeaderModel(context, imageLoader, this.item, optionListener, isShowingCluster);

        models.add(headerModel);
        notifyItemRangeInserted(0, 1);
    }

    /**
     * Replaces the comment rows with `commentsModels` and animates the difference. It does nothing
     * but mark comments as fetched when commenting is disabled or the list is null.
     */
    public void setComments(@Nullable List<RecyclerViewModel<Comment, RecyclerView.ViewHolder>> commentsModels) {
        fetchedComments = true;
        if (CommentsManager.isEnabled() && commentsModels != null) {
            // Adds the comment-count row to `models` before the copy below is made, so that row is
            // kept in both the old and new lists.
            maybeAddCommentCount();
            final List<RecyclerViewModel<?, RecyclerView.ViewHolder>> newModels = new ArrayList<>(models);
            List<Integer> commentPositions = getCommentPositions();

            // Removes from the back so earlier positions stay valid; new comments are then
            // appended at the end.
            for (int i = commentPositions.size() - 1; i >= 0; i--) {
                int position = commentPositions.get(i);
                newModels.remove(position);
            }
            if (commentsModels.size() > 0) {
                newModels.addAll(newModels.size(), commentsModels);
            }

            // The callback reads the `models` field, so the diff must be computed before `models`
            // is reassigned below; otherwise both sides would be the new list.
            DiffUtil.DiffResult result = DiffUtil.calculateDiff(new DiffUtil.Callback() {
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

            // The new list is installed before dispatch so any bind that the updates trigger reads
            // the new rows.
            models = newModels;
            result.dispatchUpdatesTo(this);

            if (commentsAdConsumer != null) {
                // Only the comments consumer is asked to place ads here; other ad types are placed
                // through `fillAds`.
                adAdapterDelegate.fillAds(context, commentsAdConsumer, models);
            }
        }
    }

    /**
     * Adds the comment-count row at the end only if none exists yet, so repeated `setComments`
     * calls do not duplicate it.
     */
    private void maybeAddCommentCount() {
        if (AdapterUtils.indexOfClass(models, BottomItemViewHeaderModel.class) == -1) {
            // The text is computed on every bind rather than once, so `notifyCommentCountChanged`
            // shows the current count and blocked state.
            RecyclerViewModel commentsCount = new BottomItemViewHeaderModel(context, new TextProvider() {
                @Override public CharSequence provide() {
                    CharSequence sequence;

                    if (item != null && cluster != null) {
                        CommentsManager manager = CommentsManager.getInstance(context);
                        LatestComment latestComment = manager.getLatestComment(cluster.clusterID);
                        int totalComments = 0;
                        // With no latest-comment record the count stays 0.
                        if (latestComment != null) {
                            totalComments = latestComment.getMaxCommentsInCluster();
                        }

                        if (CommentsManager.isEnabled()) {
                            boolean filtered = manager.hasAnyFilteredComments(0, cluster.clusterID, totalComments);
                            sequence = getCommentCountText(totalComments, filtered);
                        } else {
                            sequence = "";
                        }
                    } else {
                        LogUtils.LOGW(TAG, "Cluster/item is null!");
                        sequence = "";
                    }
                    return sequence;
                }
            });
            models.add(commentsCount);
            notifyItemInserted(models.size() - 1);
        }
    }

    /**
     * Inserts the article body block right after the header. A null argument is ignored, and the
     * fetched flag is left unchanged.
     */
    public void setItemData(@Nullable final ItemMetadata itemMetadata) {
        if (itemMetadata != null) {
            this.itemMetadata = itemMetadata;
            fetchedMetadata = true;
            ArrayList<RecyclerViewModel<?, RecyclerView.ViewHolder>> newModels = new ArrayList<>();

            int headerIndex = AdapterUtils.indexOfClass(models, ItemViewHeaderModel.class, 0);
            RecyclerViewModel tagsModel = new ItemViewTagsModel(context, item, this);
            RecyclerViewModel itemMetadataModel = new ItemMetadataModel(context, item, optionListener, new OptionalModelProvider<ItemMetadata>() {
                @Override
                public ItemMetadata provide() {
                    return itemMetadata;
                }
            });

            // Full content, when present, is turned into several rows and reported to the
            // full-content ad consumer with the header's index. Otherwise a single preview-text
            // row is used.
            if (itemMetadata.fullContentItems != null && !itemMetadata.fullContentItems.isEmpty()) {
                List<RecyclerViewModel<?, RecyclerView.ViewHolder>> fullContentModels = transformer.transform(itemMetadata.fullContentItems, item);
                newModels.addAll(fullContentModels);
                fullContentAdConsumer.onFullContentReceived(headerIndex, itemMetadata.fullContentItems);
            } else {
                RecyclerViewModel previewTextModel = new SimplePreviewTextModel(context, new TextProvider() {
                    @Override
                    public CharSequence provide() {
                        return itemMetadata.previewText;
                    }
                });
                newModels.add(previewTextModel);
            }
            newModels.add(itemMetadataModel);
            newModels.add(tagsModel);

            // Example: with the header at 0 and full content producing 3 rows, those rows take
            // positions 1 to 3, metadata takes 4 and tags take 5, and the insert is reported as
            // (1, 5).
            this.models.addAll(headerIndex + 1, newModels);
            notifyItemRangeInserted(headerIndex + 1, newModels.size());

            // Called directly because the adPositionsChanged flag was not set before the insert,
            // so the observer did not refill.
            fillAds();
            reportItemViewAdOpportunity = true;
        }
    }

    public void onTextSizeChanged(int fontIncrement) {
        // Every row is rebound, so each row that sizes its text from the preference reads it again.
        notifyItemRangeChanged(0, models.size());
    }

    /**
     * Returns the positions of CommentModel rows in ascending order.
     */
    private List<Integer> getCommentPositions() {
        List<Integer> positions = new ArrayList<>();
        for (RecyclerViewModel<?, ?> model : models) {
            if (model instanceof CommentModel) {
                int indexOfModel = models.indexOf(model);
                if (indexOfModel != -1) {
                    positions.add(indexOfModel);
                }
            }
        }
        return positions;
    }

    public void setProgressBarVisibility(int visibility) {
        AdapterUtils.indexOfClass(models, SimplePreviewTextModel.class, 0);
    }

    /**
     * Returns the position of the first row wrapping a comment with this id, or -1.
     */
    public int getCommentIndex(long commentId) {
        for (RecyclerViewModel<?, ?> model : models) {
            if (!(model.getModel() instanceof Comment)) continue;

            Comment cmt = (Comment) model.getModel();
            if (cmt.getId() == commentId) return models.indexOf(model);
        }

        return -1;
    }

    /**
     * After this call, inserts and removals no longer trigger ad refills.
     */
    public void unregisterObserver() {
        unregisterAdapterDataObserver(observer);
    }

    public void onResume() {
    }

    /**
     * Reports ad impression opportunities when an ad row attaches, but only after the user has
     * scrolled. Item-view ads report once per metadata load, comments ads do not report twice in a
     * row for the same position, and full-content ads report on every attach while their consumer
     * is visible.
     */
    @Override
    public void onViewAttachedToWindow(RecyclerView.ViewHolder holder) {
        int position = holder.getAdapterPosition();
        // A holder can attach after its row has been removed, and it then has no position to look
        // up.
        if (position == RecyclerView.NO_POSITION) return;
        RecyclerViewModel model = models.get(position);
        if (model instanceof NativeAdModel) {
            NativeAdItem adItem = ((NativeAdModel) model).getModel();
            if (adItem != null && hasScrolled) {
                if (adItem.getAdType() == ConfigFetcher.ITEM_VIEW && reportItemViewAdOpportunity && detailedAdConsumer.isVisible()) {
                    adItem.reportImpressionOpportunityEvent();
                    reportItemViewAdOpportunity = false;
                }

                if (adItem.getAdType() == ConfigFetcher.COMMENTS && position != lastCommentAdPosition && commentsAdConsumer.isVisible()) {
                    adItem.reportImpressionOpportunityEvent();
                    lastCommentAdPosition = position;
                }

                if (adItem.getAdType() == ConfigFetcher.FULL_CONTENT && fullContentAdConsumer != null && fullContentAdConsumer.isVisible()) {
                    adItem.reportImpressionOpportunityEvent();
                }
            }
        }
    }

    @Override
    public void onAdConsumed(List<NativeAd> nativeAds) {
        // The delegate returns the positions it filled with the consumed ads.
        List<Integer> consumedPositions = adAdapterDelegate.onAdConsumed(nativeAds, models);
        // When an ad lands at position 1 and keeping the scroll position is enabled, the list is
        // scrolled to the last visible row.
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
        // Clearing the flag first means inserts reported while ads are being placed do not call
        // back into this method.
        adPositionsChanged = false;
        List<AdConsumerV2> consumers = getConsumers();
        // Consumers are asked in the order detailed, comments, full content; if the list is empty,
        // no ads are placed.
        for (AdConsumerV2 consumer : consumers) {
            if(!models.isEmpty()){
                adAdapterDelegate.fillAds(context, consumer, models);
            }
        }
    }

    public void setHasScrolled(boolean hasScrolled) {
        this.hasScrolled = hasScrolled;
    }

    @Override
    public List<AdConsumerV2> getConsumers() {
        return Arrays.asList(new AdConsumerV2[]{detailedAdConsumer, commentsAdConsumer, fullContentAdConsumer});
    }

    /**
     * Replaces the list without notifying RecyclerView, so the caller must report the change.
     */
    @Override
    public void setModels(List<RecyclerViewModel<?, RecyclerView.ViewHolder>> models) {
        this.models = models;
    }

    /**
     * Inserts at the index that `AdapterUtils.indexOfModelClass` returns for the wrapped model's
     * class, searching from `position`, or appends when it returns -1. The model must wrap a
     * non-null object. Returns the index used.
     */
    public int addModel(RecyclerViewModel model, int position) {
        int index = AdapterUtils.indexOfModelClass(this.models, model.getModel().getClass(), position);
        if (index == -1) {
            index = this.models.size();
        }
        // Set before the insert is reported, so the observer refills ads around the new row.
        adPositionsChanged = true;
        this.models.add(index, model);
        notifyItemInserted(index);
        return index;
    }

    /**
     * Rebinds the comment-count row, if present, so its text provider recomputes the count.
     */
    public void notifyCommentCountChanged() {
        int index = AdapterUtils.indexOfClass(this.models, BottomItemViewHeaderModel.class, 0);
        if (index != -1) {
            notifyItemChanged(index);
        }
    }
}
