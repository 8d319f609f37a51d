package com.elnovik;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.ViewGroup;

import com.crashlytics.android.Crashlytics;
import com.elnovik.database.OrmDatabaseHelper;
import com.elnovik.database.SourceDBAdapter;
import com.elnovik.model.Clusters;
import com.elnovik.model.RelatedItems;
import com.elnovik.utilities.CommonUtilities;
import com.elnovik.viewadapters.ArticleOptionsListener;
import com.elnovik.viewadapters.v2.SummaryViewAdapter;
import com.elnovik.viewadapters.v2.delegators.ClusterAdapterDelegate;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * Lists the items of one cluster ("more coverage"), or only its videos. Rows are drawn by
 * ClusterAdapterDelegate in more-sources mode; the one stored cluster is pointed at each row's item
 * before the row is typed or bound.
 */
public class CoverageVideoFeedActivity extends ActionBarFragmentActivity implements SummaryViewAdapter.SummaryClickListener {

    private Clusters cluster;
    private OrmDatabaseHelper dbHelper;
    private List<RelatedItems> items;
    private ClusterAdapterDelegate delegate;
    private RecyclerView.Adapter<RecyclerView.ViewHolder> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_coverage_video_feed);

        int clusterId = getIntent().getIntExtra("bundle_cluster_id", 0);
        boolean isVideo = getIntent().getBooleanExtra("bundle_key_is_video", false);
        // The activity's title too: after onCreate AppCompat writes that into the toolbar.
        setTitle(isVideo ? R.string.coverage_videos_title : R.string.coverage_more_sources_title);
        setUpActionBarCoverge(getTitle().toString());

        try {
            dbHelper = new OrmDatabaseHelper(getApplicationContext());
            cluster = dbHelper.getClustersDao().queryForId(clusterId);
        } catch (SQLException e) {
            Crashlytics.logException(e);
        }

        items = new ArrayList<>();
        if (cluster != null) {
            cluster.filterBlockedSources(new HashSet<>(SourceDBAdapter.getInstance(this).getAllSourcesNames()));
            for (RelatedItems item : cluster.getRelatedItemsFiltered()) {
                if (!isVideo || item.isVideo()) {
                    // Items read from the cluster row link back to it, as saveReadLater needs.
                    item.clusters = cluster;
                    items.add(item);
                }
            }
        }

        // A read-later tap changes the item in place, so the rows are redrawn to show the new icon.
        delegate = new ClusterAdapterDelegate(this, this, new ArticleOptionsListener.OnReadLaterChangedListener() {
            @Override
            public void onChanged(boolean isReadLater, long itemID) {
                adapter.notifyDataSetChanged();
            }
        }, null, 1);

        adapter = new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public int getItemViewType(int position) {
                return delegate.getViewType(clusterShowing(position), position);
            }

            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return delegate.onCreateViewHolder(parent, viewType);
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                delegate.onBindViewHolder(clusterShowing(position), position, holder);
            }

            @Override
            public int getItemCount() {
                return items.size();
            }
        };

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);
    }

    private Clusters clusterShowing(int position) {
        cluster.setItemToShow(items.get(position).getItemID());
        return cluster;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Items opened from here come back marked as read.
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void onDestroy() {
        if (dbHelper != null) {
            dbHelper.close();
            dbHelper = null;
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Ids of the listed articles for the item screen's pager; videos are played, not paged.
     */
    private long[] getItemViewsIds() {
        List<Long> ids = new ArrayList<>();
        for (RelatedItems item : items) {
            if (!item.isVideo()) {
                ids.add(item.getItemID());
            }
        }
        long[] ret = new long[ids.size()];
        for (int i = 0; i < ret.length; i++) {
            ret[i] = ids.get(i);
        }
        return ret;
    }

    @Override
    public void onRelatedItemClicked(RelatedItems item, Clusters clusters) {
        CommonUtilities.onRelatedItemClicked(this, item, clusters, getItemViewsIds(), false);
    }

    @Override
    public void onLatestCommentClick(RelatedItems item, long commentId) {
        CommonUtilities.startItemViewActivity(this, item, commentId, getItemViewsIds(), false);
    }

    @Override
    public void onRelatedItemLongClickListener(RelatedItems item, Clusters clusters) {
        // The coverage list offers no long-tap menu.
    }
}
