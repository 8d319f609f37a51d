package com.elnovik.viewadapters.v2;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.bumptech.glide.GenericRequestBuilder;
import com.bumptech.glide.ListPreloader;
import com.bumptech.glide.util.ViewPreloadSizeProvider;
import com.elnovik.database.ClusterDBAdapter;
import com.elnovik.database.TopicDBAdapter;
import com.elnovik.grow.GrowItem;
import com.elnovik.model.Clusters;
import com.elnovik.model.Photo;
import com.elnovik.model.RelatedItems;
import com.elnovik.nfa.SummaryAdConsumer;
import com.elnovik.tasks.GetClustersTask;
import com.elnovik.utilities.ImageLoader;
import com.elnovik.viewadapters.ArticleOptionsListener;
import com.elnovik.viewadapters.v2.ads.AdAdapter;
import com.elnovik.viewadapters.v2.ads.NativeAdItem;
import com.elnovik.viewadapters.v2.delegators.ClusterAdapterDelegate;
import com.elnovik.viewadapters.v2.delegators.GrowItemDelegate;
import com.elnovik.viewadapters.v2.delegators.NativeAdDelegate;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * The news feed list. Its rows are the clusters, with grow items spliced in at their feed positions
 * and native ad slots merged in by the SummaryAdConsumer, followed by one footer row: the loading
 * indicator (loading state 1) or the all-done view (state 2); state 0 shows no footer.
 * The clusters list (getClusters) holds only the clusters; items holds what is on screen.
 */
public class SummaryViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
        implements AdAdapter, ListPreloader.PreloadModelProvider<Photo> {

    private static final int VIEW_TYPE_LOADING = 300;
    private static final int VIEW_TYPE_LOADING_COMPLETED = 301;

    private final Context context;
    @Nullable
    private final SummaryAdConsumer consumer;
    private final AdapterDelegatesManager<Object> delegatesManager;
    private final ClusterAdapterDelegate clusterDelegate;
    private final GrowItemDelegate growItemDelegate;
    private final ImageLoader imageLoader;
    private final List<Clusters> clusters = new ArrayList<>();
    private final List<Object> items = new ArrayList<>();
    private View loadingIndicator;
    private View loadingCompletedView;
    private int loadingState;

    public SummaryViewAdapter(Context context, @Nullable SummaryAdConsumer consumer,
                              SummaryClickListener clickListener,
                              ViewPreloadSizeProvider<Photo> preloadSizeProvider) {
        this.context = context;
        this.consumer = consumer;
        this.imageLoader = new ImageLoader(context);
        clusterDelegate = new ClusterAdapterDelegate(context, clickListener, null, preloadSizeProvider);
        growItemDelegate = new GrowItemDelegate(context);
        delegatesManager = new AdapterDelegatesManager<>(context);
        delegatesManager.addDelegate(clusterDelegate);
        delegatesManager.addDelegate(growItemDelegate);
        delegatesManager.addDelegate(new NativeAdDelegate(context));
    }

    /**
     * Rebuilds the shown rows from the clusters: grow items first, then the ad slots, which are
     * placed by counting every non-ad row.
     */
    private void rebuildItems() {
        items.clear();
        items.addAll(clusters);
        if (!clusters.isEmpty()) {
            growItemDelegate.fillGrowItems(items);
            if (consumer != null) {
                consumer.fillAds(items);
            }
        }
        notifyDataSetChanged();
    }

    public void addClusters(List<Clusters> newClusters) {
        clusters.addAll(newClusters);
        rebuildItems();
    }

    public void clear() {
        clusters.clear();
        items.clear();
        notifyDataSetChanged();
    }

    public List<Clusters> getClusters() {
        return clusters;
    }

    /**
     * Removes the rows showing the given item (the Saved tab shows one item per row).
     */
    public void removeRelatedItem(long itemId) {
        boolean removed = false;
        Iterator<Clusters> it = clusters.iterator();
        while (it.hasNext()) {
            RelatedItems shown = it.next().getShowedItem();
            if (shown != null && shown.getItemID() == itemId) {
                it.remove();
                removed = true;
            }
        }
        if (removed) {
            rebuildItems();
        }
    }

    /**
     * Drops the clusters filed under a topic that is now blocked.
     */
    public void filterBlockedTopics() {
        Set<String> blockedTopics = new HashSet<>(TopicDBAdapter.getInstance(context).getBlockedTopicName());
        boolean removed = false;
        Iterator<Clusters> it = clusters.iterator();
        while (it.hasNext()) {
            if (ClusterDBAdapter.isClusterBlocked(it.next(), blockedTopics)) {
                it.remove();
                removed = true;
            }
        }
        if (removed) {
            rebuildItems();
        }
    }

    /**
     * Removes the items of blocked sources from each cluster and drops the clusters left empty,
     * as the feed task does for fresh data.
     */
    public void filterBlockedSources() {
        GetClustersTask.filterBlockedSources(clusters, context);
        rebuildItems();
    }

    public void addGrowItem(GrowItem growItem) {
        if (!growItemDelegate.hasGrowItemOfType(growItem.getType())) {
            growItemDelegate.addGrowItem(growItem);
            if (growItemDelegate.hasGrowItemOfType(growItem.getType())) {
                rebuildItems();
            }
        }
    }

    public void removeGrowItem(int type) {
        GrowItem removed = growItemDelegate.removeItemByType(type);
        if (removed != null) {
            int position = items.indexOf(removed);
            if (position != -1) {
                items.remove(position);
                notifyItemRemoved(position);
            }
        }
    }

    /**
     * The rows change layout with the list mode, and the ad frequency and font keys with it.
     */
    public void onListModeChanged() {
        clusterDelegate.updateFontSize();
        rebuildItems();
    }

    public void updateFontSize() {
        clusterDelegate.updateFontSize();
        notifyDataSetChanged();
    }

    /**
     * Applies the stored flags to the loaded clusters: each value of readClustersMap holds [0] read
     * and [1] read later; an item is saved for later when its id is in readLaterIds.
     */
    public void updateReadItems(List<Long> readLaterIds, HashMap<Long, boolean[]> readClustersMap) {
        for (Clusters cluster : clusters) {
            boolean[] flags = readClustersMap.get(cluster.getClusterID());
            if (flags != null) {
                cluster.setClusterRead(flags[0]);
            }
            boolean clusterReadLater = false;
            for (RelatedItems item : cluster.getRelatedItems()) {
                boolean readLater = readLaterIds.contains(item.getItemID());
                item.setReadLater(readLater);
                clusterReadLater |= readLater;
            }
            cluster.setReadLater(clusterReadLater);
        }
    }

    /**
     * Rebinds the rows of the clusters holding the item.
     */
    public void notifyOnArticleChanged(long itemId) {
        for (int i = 0; i < items.size(); i++) {
            Object item = items.get(i);
            if (item instanceof Clusters && ((Clusters) item).containsItemWithID(itemId)) {
                notifyItemChanged(i);
            }
        }
    }

    /**
     * The rows are whole clusters (ClusterAdapterDelegate's normal mode), not the sources of one
     * cluster.
     */
    public boolean isShowingCluster() {
        return true;
    }

    public void setLoadingIndicator(View loadingIndicator) {
        this.loadingIndicator = loadingIndicator;
    }

    public void setLoadingCompletedView(View loadingCompletedView) {
        this.loadingCompletedView = loadingCompletedView;
    }

    /**
     * @param state 0 no footer, 1 loading indicator, 2 all-done view
     */
    public void onLoadingStateChanged(int state) {
        if (state == loadingState) {
            return;
        }
        boolean hadFooter = hasFooter();
        loadingState = state;
        boolean hasFooter = hasFooter();
        int footerPosition = items.size();
        if (hadFooter && hasFooter) {
            notifyItemChanged(footerPosition);
        } else if (hadFooter) {
            notifyItemRemoved(footerPosition);
        } else if (hasFooter) {
            notifyItemInserted(footerPosition);
        }
    }

    private boolean hasFooter() {
        return (loadingState == 1 && loadingIndicator != null)
                || (loadingState == 2 && loadingCompletedView != null);
    }

    public void setOnReadLaterChangedListener(ArticleOptionsListener.OnReadLaterChangedListener listener) {
        clusterDelegate.setOnReadLaterChangedListener(listener);
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return items.size() + (hasFooter() ? 1 : 0);
    }

    @Override
    public int getItemViewType(int position) {
        if (position == items.size()) {
            return loadingState == 1 ? VIEW_TYPE_LOADING : VIEW_TYPE_LOADING_COMPLETED;
        }
        return delegatesManager.getItemViewType(items.get(position), position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == VIEW_TYPE_LOADING || viewType == VIEW_TYPE_LOADING_COMPLETED) {
            View footer = viewType == VIEW_TYPE_LOADING ? loadingIndicator : loadingCompletedView;
            if (footer.getParent() != null) {
                ((ViewGroup) footer.getParent()).removeView(footer);
            }
            if (footer.getLayoutParams() == null) {
                footer.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
            }
            return new RecyclerView.ViewHolder(footer) {
            };
        }
        return delegatesManager.onCreateViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (position < items.size()) {
            delegatesManager.onBindViewHolder(items.get(position), position, holder);
        }
    }

    /**
     * A slot got its ad: its row changes from the empty fallback row to the ad's layout.
     */
    @Override
    public void onAdConsumed(NativeAdItem item) {
        int position = items.indexOf(item);
        if (position != -1) {
            notifyItemChanged(position);
        }
    }

    @Override
    public List<Photo> getPreloadItems(int position) {
        if (position < items.size() && items.get(position) instanceof Clusters) {
            RelatedItems shown = ((Clusters) items.get(position)).getShowedItem();
            if (shown != null && shown.getPhoto() != null && shown.getPhoto().hasImage()) {
                return Collections.singletonList(shown.getPhoto());
            }
        }
        return Collections.emptyList();
    }

    @Override
    public GenericRequestBuilder getPreloadRequestBuilder(Photo item) {
        return imageLoader.loadImage(item);
    }

    public interface SummaryClickListener {
        void onRelatedItemClicked(RelatedItems item, Clusters clusters);

        void onLatestCommentClick(RelatedItems item, long commentId);

        void onRelatedItemLongClickListener(RelatedItems item, Clusters clusters);
    }
}
