/*
 * Fetches one news cluster by the id passed as the first parameter. It applies the user's saved
 * read and read-later state, stores and refreshes the cluster in the local database, removes
 * blocked sources, and returns it. Any exception along the way yields null, which the listener
 * gets as onError.
 */
package com.elnovik.tasks;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.elnovik.R;
import com.elnovik.database.ClusterDBAdapter;
import com.elnovik.database.ItemMetaDataDbAdapter;
import com.elnovik.database.SourceDBAdapter;
import com.elnovik.locale.LocaleManager;
import com.elnovik.model.Clusters;
import com.elnovik.model.RelatedItems;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class GetSingleClusterTask extends RetryNetworkTask<Long, Void, Clusters> {

    private final GetSingleClusterTaskListener listener;
    private Context mContext;

    public GetSingleClusterTask(GetSingleClusterTaskListener listener, Context context) {
        super(context);
        this.listener = listener;
        mContext = context;
    }

    @SuppressLint("DefaultLocale")
    @Override
    protected Clusters doInBackground(Long... params) {

        Clusters result;

        try {
            String apiUrl = LocaleManager.getInstance().getSingleClusterURL(params[0]);
            String data = execute(apiUrl);

            if (!TextUtils.isEmpty(data)) {
                result = new Gson().fromJson(data, Clusters.class);

                //updating user data to cluster
                HashMap<Long, boolean[]> readCluster = ItemMetaDataDbAdapter.getInstance(mContext).getReadClusterMap();
                List<Long> readLaterItems = ItemMetaDataDbAdapter.getInstance(mContext).getReadLaterItemsIds();

                // Clusters with no saved entry are reset to unread and not read later.
                boolean isReadCluster = readCluster.containsKey(result.getClusterID());
                if (isReadCluster) {
                    result.setClusterRead(readCluster.get(result.getClusterID())[0]);
                    result.setReadLater(readCluster.get(result.getClusterID())[1]);
                } else {
                    result.setClusterRead(false);
                    result.setReadLater(false);
                }

                // If any related item is in the read-later list, the item and the whole cluster
                // are marked read later, even when the map said otherwise.
                for (RelatedItems item : result.getRelatedItems()) {
                    if (readLaterItems.contains(item.getItemID())) {
                        item.setReadLater(true);
                        result.setReadLater(true);
                    }
                }

                //updating database for this cluster
                ClusterDBAdapter.getInstance(mContext).storeClusters(Collections.singletonList(result), mContext.getString(R.string.all_news));
                ClusterDBAdapter.getInstance(mContext).refreshCluster(result);

                // The names from SourceDBAdapter are copied into a set and passed as the blocked
                // list.
                Set<String> blockedSources = new HashSet<>(SourceDBAdapter.getInstance(mContext).getAllSourcesNames());
                result.filterBlockedSources(blockedSources);

                return result;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    @Override
    protected void onPostExecute(Clusters result) {
        // The superclass runs first, then the listener is called unless the task was cancelled.
        super.onPostExecute(result);

        if (listener != null && !isCancelled()) {
            if (result == null) {
                listener.onError();
            } else {
                listener.onSuccess(result);
            }
        }
    }

    public interface GetSingleClusterTaskListener {
        void onSuccess(Clusters clusters);

        void onError();
    }
}
