/*
 * Lists every item the user marked to read later, loaded from ItemMetaDataDbAdapter and displayed
 * through the cluster list UI inherited from BasicFragment. The data is reloaded on each onResume
 * and whenever the fragment is unhidden, and the refresh gesture is turned off. Each saved item is
 * shown through a Clusters object. Un-saving an item removes it from the adapter, and the empty
 * state appears once nothing is left.
 */
package com.elnovik.fragments;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.elnovik.R;
import com.elnovik.database.ItemMetaDataDbAdapter;
import com.elnovik.model.Clusters;
import com.elnovik.model.RelatedItems;
import com.elnovik.viewadapters.ArticleOptionsListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Fragment that represents fragment for showing all saved/read later items
 */
public class SavedItemsFragment extends BasicFragment implements ArticleOptionsListener.OnReadLaterChangedListener {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_show_clusters, container, false);
        // The inherited adapter is cleared every time the view is recreated, before initViews and
        // the first fetchData run.
        adapter = null;
        initViews(view, null);
        // The list comes only from the local database, so the swipe-to-refresh gesture is
        // disabled.
        mSwipeToRefresh.setEnabled(false);
        resizeFont();

        // Re-applies the inherited visibility flag so that perspectives get hidden if the fragment
        // is already visible when its view is built.
        setUserVisibleHint(isVisible);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        fetchData();
    }

    @Override
    public void refresh(boolean manual) {
        super.refresh(manual);
    }

    @Override
    public String getEmptyTextTitle() {
        return getString(R.string.no_results_read_later);
    }

    @Override
    public String getEmptyTextSubtitle() {
        return "";
    }

    @Override
    public Drawable getEmptyDrawable() {
        return ContextCompat.getDrawable(getActivity(), R.drawable.ic_saved_empty_state);
    }

    @Override
    public void fetchData() {
        List<Clusters> savedItems = new ArrayList<>();

        List<RelatedItems> readLaterItems = ItemMetaDataDbAdapter.getInstance(getActivity()).getReadLaterItems();
        if (readLaterItems != null && readLaterItems.size() > 0) {
            for (RelatedItems r : readLaterItems) {
                // Saved items loaded from the database may have no parent cluster. A cluster
                // holding just that item lets the item use the same display path as clustered
                // items.
                if (r.clusters == null) {
                    // models in db are outside of any Clusters, create a temporary one
                    r.clusters = new Clusters();
                    r.clusters.getRelatedItems().add(r);
                }

                // set the item to show, consult the clusters
                r.clusters.setItemToShow(r.getItemID());
                savedItems.add(r.clusters);
            }

            hideEmptyText();
            recyclerView.setVisibility(View.VISIBLE);
            showClusterData(savedItems, true);
            // The listener is registered after showClusterData has filled the adapter, so that
            // un-saving from a row reaches onChanged.
            adapter.setOnReadLaterChangedListener(this);
        } else {
            showEmptyText();
        }

        // The analytics event is sent on the empty path too, with a count of zero.
        setupFlurryEvent(savedItems.size());
    }

    @Override
    public void onChanged(boolean isReadLater, long itemID) {
        // Only un-saving needs handling, because an item marked read later is already in the list.
        if (!isReadLater) {
            adapter.removeRelatedItem(itemID);
            if (adapter.getItemCount() == 0) {
                showEmptyText();
            }
        }
    }


    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            // fragment is made visible, get data from local db and update
            if (activity != null) {
                activity.hidePerspectives();
            }
            // The fragment can be hidden and shown again without onResume running, so the list is
            // reloaded here as well.
            fetchData();
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser && activity != null) {
            activity.hidePerspectives();
        }
    }
}
