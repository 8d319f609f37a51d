/*
 * Loads a page of clusters for a topic in the background and hands a Response to the listener.
 * doInBackground asks the URLProvider for the URL, fetches it with retries and parses it with
 * Gson. An empty cluster list may be turned into a perspective change on the provider instead of a
 * result. Non-empty results are given read and read-later flags, stripped of blocked topics and
 * sources, used to prefetch comments, and stored in ClusterDBAdapter under the topic.
 * onPostExecute discards the result on a perspective change, on cancellation, or if the app
 * language changed since construction; otherwise success is posted to the main thread.
 */
package com.elnovik.tasks;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.elnovik.database.ClusterDBAdapter;
import com.elnovik.database.ItemMetaDataDbAdapter;
import com.elnovik.database.SourceDBAdapter;
import com.elnovik.database.TopicDBAdapter;
import com.elnovik.grow.AnalyticsManager;
import com.elnovik.grow.EventParameter;
import com.elnovik.locale.LocaleManager;
import com.elnovik.model.Clusters;
import com.elnovik.model.LatestNewsResultModel;
import com.elnovik.model.RelatedItems;
import com.elnovik.social.CommentsManager;
import com.elnovik.utilities.LogUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * GetClustersTask loads clusters fetched from the server and prepares the data for cluster adapter. Takes selectedTopic and
 * whether the perspective may be changed on an empty response as input parameters
 */

@SuppressLint("HandlerLeak")
public class GetClustersTask extends RetryNetworkTask<String, Void, GetClustersTask.Response> {

    /**
     * Shared by every instance. Once set, no later empty response is turned into a perspective
     * change. It is volatile because the background threads of different tasks write it.
     */
    private static volatile boolean succeededOnce = false;
    private final TaskListener<Response> listener;
    List<Clusters> dataList;
    /**
     * Captured at construction; onPostExecute compares it with the locale's language at delivery
     * time.
     */
    private String language;
    private int perspective;
    private Handler handler;
    private Context context;
    private String selectedTopic;
    private int maxResults;
    private boolean isLazyLoad;
    /**
     * Counts clusters before topic and source filtering.
     */
    int totalFetched;
    private final URLProvider provider;
    /**
     * Set when an empty response was handed to provider.onEmptyResponse, so that onPostExecute
     * reports nothing at all.
     */
    private boolean ignoreResponse;

    public GetClustersTask(Context context, boolean isLazyLoad, URLProvider provider, TaskListener<Response> listener, int perspective) {
        super(context);
        this.context = context;
        this.perspective = perspective;
        this.isLazyLoad = isLazyLoad;
        language = LocaleManager.getInstance().getCurrentLocale().getLang();
        dataList = new ArrayList<>();
        // onPostExecute already runs on the main thread, so posting here delays onSuccess until
        // after the current message finishes.
        handler = new Handler(Looper.getMainLooper());
        this.listener = listener;
        this.provider = provider;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @SuppressWarnings("unchecked")
    @Override
    protected Response doInBackground(String... params) {
        ignoreResponse = false;
        long start = System.currentTimeMillis();
        Response r = new Response();
        selectedTopic = params[0];
        // Runs before the try. Any value other than "true" (case-insensitive) gives false, and a
        // missing second parameter throws.
        boolean allowedToChangePerspectives = Boolean.parseBoolean(params[1]);

        try {
            String webServiceRequest = provider.provideURL();
            String result = execute(webServiceRequest);
            // Returns null with ignoreResponse still false, so the listener receives onError.
            if (TextUtils.isEmpty(result)) {
                LogUtils.LOGD("TASK " + "GetClustersTask got empty response");
                return null;
            }
            LatestNewsResultModel response = new Gson().fromJson(result, LatestNewsResultModel.class);
            // Only a non-null empty list, before any success and with perspective changes allowed,
            // takes the else branch. Example: on a first run with allowed=true, clusters=[] calls
            // onEmptyResponse(perspective) and sends no callback, while clusters=[c1] is accepted
            // and sets succeededOnce.
            if (succeededOnce || !allowedToChangePerspectives || response.clusters == null || !response.clusters.isEmpty()) {
                succeededOnce = true;
            } else {
                provider.onEmptyResponse(perspective);
                ignoreResponse = true;
                return null;
            }
            maxResults = response.maxResults;
            if (!response.getClusters().isEmpty()) {
                totalFetched = (response.getClusters() == null ?  0 : response.getClusters().size());
                // Applies the flags and drops blocked topics; filterBlockedSources then removes
                // clusters left with no related items.
                dataList = getUpdatedClusterList(response.getClusters(), context, selectedTopic);
                filterBlockedSources(dataList, context);
                CommentsManager mgr = CommentsManager.getInstance(context);
                // Comments are fetched by each remaining cluster's shown item id, in list order.
                long[] cids = new long[dataList.size()];
                for (int i = 0; i < dataList.size(); i++) {
                    long cid =  dataList.get(i).getShowedItem().getItemID();
                    cids[i] = cid;
                }
                mgr.fetchLatestComments(cids);
            }
            ClusterDBAdapter clusterDbAdapter = ClusterDBAdapter.getInstance(context);
            if (dataList.size() > 0) {
                clusterDbAdapter.storeClusters(dataList, selectedTopic);
            }
            long end = System.currentTimeMillis();
            long diff = end - start;
            // Load time in milliseconds from the start of doInBackground; it includes the network
            // request and the database store.
            AnalyticsManager.log("Summary loaded", EventParameter.from("Selected topic", selectedTopic), EventParameter.from("Load time", diff));
            r.data = dataList;
            r.isLazyLoad = isLazyLoad;
            r.language = language;
            r.maxResults = maxResults;
            // The provider's current perspective, which can differ from the one this task was
            // built with.
            r.perspective = provider.getCurrentPerspective();
            r.totalItemsFetchedInTask = totalFetched;
            r.selectedTopic = selectedTopic;
            r.totalFilteredItemsFetchedInTask = (r.data == null ? 0 : r.data.size());
            return r;
        } catch (Exception e) {
            // Any exception returns null, which reaches the listener as onError.
            LogUtils.LOGW("TASK", "Error " + e.getMessage());
        }

        return null;
    }

    /**
     * Supplies the request URL and owns the perspective state: onEmptyResponse receives the
     * perspective this task used, and getCurrentPerspective is copied into the Response.
     */
    public interface URLProvider {
        String provideURL();
        void onEmptyResponse(int  perspective);
        int getCurrentPerspective();
    }

    @Override
    protected void onPostExecute(final Response response) {
        super.onPostExecute(response);
        // On the perspective-change path, neither onSuccess nor onError runs.
        if (ignoreResponse) {
            return;
        }
        // If the locale language changed while the task ran, the result is dropped without calling
        // onError.
        if (listener != null && !isCancelled() && language.equals(LocaleManager.getInstance().getCurrentLocale().getLang())) {
            if (response != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {

                        listener.onSuccess(response);
                    }
                });

            } else {
                listener.onError();
            }
        }
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        LogUtils.LOGD("TASK", "Perspective " + perspective + " canceled");
    }

    /**
     * Updates the given clusters with READ and MY LIST value
     * and drops the clusters that belong to a blocked topic
     *
     * @param mClusterList
     * @param context
     * @return
     */
    public static List<Clusters> getUpdatedClusterList(List<Clusters> mClusterList, Context context, String selectedTopic) {
        // Maps a cluster id to a two-slot array: index 0 is read, index 1 is read later.
        final HashMap<Long, boolean[]> readCluster = ItemMetaDataDbAdapter.getInstance(context).getReadClusterMap();
        final List<Long> readLaterItems = ItemMetaDataDbAdapter.getInstance(context).getReadLaterItemsIds();
        final List<String> mTopicNames = TopicDBAdapter.getInstance(context).getBlockedTopicName();
        final List<Clusters> mTempClusterList;

        //create a hash set from the list of blocked topics if the cluster list is not empty
        final Set<String> blockedTopics;
        mTempClusterList = new ArrayList<>();
        // For an empty input the loop never runs, so a null set is never passed on.
        if (mClusterList.isEmpty()) {
            blockedTopics = null;
        } else {
            blockedTopics = new HashSet<>(mTopicNames);
        }

        for (int i = 0; i < mClusterList.size(); i++) {
            Clusters singleCluster = mClusterList.get(i);

            final List<Clusters.FileUnder> mFileUnderList = singleCluster.getFiledUnder();

            if (mFileUnderList != null && !mFileUnderList.isEmpty()) {
                // The get_1 value of the last filed-under entry becomes the topic name.
                singleCluster.setTopicName(mFileUnderList.get(mFileUnderList.size() - 1).get_1());
            }

            final boolean isReadCluster = readCluster.containsKey(singleCluster.getClusterID());
            if (isReadCluster) {
                singleCluster.setClusterRead(readCluster.get(singleCluster.getClusterID())[0]);
                singleCluster.setReadLater(readCluster.get(singleCluster.getClusterID())[1]);
            } else {
                singleCluster.setClusterRead(false);
                singleCluster.setReadLater(false);
            }
            singleCluster.setSelectedTopicName(selectedTopic);
            //Check whether the cluster belongs to any blocked topic, and filter for the ones that do not
            final boolean elementBlocked = ClusterDBAdapter.isClusterBlocked(singleCluster, blockedTopics);

            // A kept cluster must have at least one related item, since only the first one's photo
            // is updated. Blocked clusters are left out of the result, but the loop below still
            // marks their items.
            if (!elementBlocked) {
                //Add the cluster to the list
                singleCluster.getRelatedItems().get(0).updatePhoto();
                mTempClusterList.add(singleCluster);
            }

            //Check for Read Later items and mark them as read later
            for (RelatedItems item : singleCluster.getRelatedItems()) {
                // A match also flags the whole cluster as read later, overriding the false set
                // above.
                if (readLaterItems.contains(item.getItemID())) {
                    item.setReadLater(true);
                    singleCluster.setReadLater(true);
                }
            }
        }
        return mTempClusterList;
    }

    /**
     * Removes clusters in place, so the list must support Iterator.remove. Each cluster filters
     * its related items against the blocked source names and is dropped when none remain.
     */
    public static void filterBlockedSources(List<Clusters> clusters, Context context) {
        Set<String> blockedSources = new HashSet<>(SourceDBAdapter.getInstance(context).getAllSourcesNames());
        Iterator<Clusters> it = clusters.iterator();
        while (it.hasNext()) {
            Clusters c = it.next();
            c.filterBlockedSources(blockedSources);
            if (c.getRelatedItemsFiltered().isEmpty()) {
                it.remove();
            }
        }
    }


    /**
     * Non-static, so each Response keeps a reference to the task that created it.
     */
    public class Response {
        public List<Clusters> data;
        public int maxResults;
        public String selectedTopic;
        public boolean isLazyLoad;
        public int perspective;
        public String language;
        public int totalItemsFetchedInTask;
        /**
         * Cluster count after filtering, compared with totalItemsFetchedInTask before it.
         */
        public int totalFilteredItemsFetchedInTask;

        @Override
        public String toString() {
            return "Response{" +
                    "data=" + data +
                    ", selectedTopic='" + selectedTopic + '\'' +
                    ", maxResults=" + maxResults +
                    ", isLazyLoad=" + isLazyLoad +
                    ", totalItemsFetchedInTask=" + totalItemsFetchedInTask +
                    ", totalFilteredItemsFetchedInTask=" + totalFilteredItemsFetchedInTask +
                    ", language='" + language + '\'' +
                    ", perspective=" + perspective +
                    '}';
        }
    }
}
