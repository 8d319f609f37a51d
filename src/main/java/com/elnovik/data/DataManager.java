/*
 * Process-wide in-memory store, reached through a lazily created singleton, for cluster lists,
 * soapbox polls and posts, soapbox feeds and the last notifications response. Clusters are keyed
 * by tab, category and type; polls and posts are indexed per topic by their long id, and feeds
 * keep each received list inside an expiring wrapper. Extra item ids recorded per cluster are
 * merged with the ids generated from a cluster when read back. Every public method synchronizes,
 * so each call is atomic, but stored lists and wrappers are handed out as the live objects.
 */
package com.elnovik.data;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.util.LongSparseArray;
import android.text.TextUtils;
import android.util.Log;

import com.elnovik.data.cache.CachedDataWrapper;
import com.elnovik.model.Clusters;
import com.elnovik.model.SoapboxEntry;
import com.elnovik.tasks.GetNotificationDataTask;
import com.elnovik.utilities.CommonUtilities;
import com.elnovik.utilities.LogUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

public class DataManager {

    private static final String TAG = DataManager.class.getSimpleName();
    public static DataManager mInstance;

    /**
     * Immutable empty list returned by getClusters for unknown keys, so callers cannot add to it.
     */
    private List<Clusters> emptyList = Collections.emptyList();


    /**
     * Keyed by getKey: tab "home", null category and type 2 give "home_" + "" + "_" + "2" =
     * "home__2".
     */
    private HashMap<String, List<Clusters>> clustersData;
    /**
     * Polls and posts are indexed separately per topic, each keyed by entry id; a null topic is
     * stored under the empty string.
     */
    private HashMap<String, LongSparseArray<SoapboxEntry>> soapboxPollEntries;
    private HashMap<String, LongSparseArray<SoapboxEntry>> soapboxPostEntries;
    /**
     * Per-category feed lists with expiry, filled by storeSoapboxEntries and dropped on read once
     * expired.
     */
    private HashMap<String, CachedDataWrapper<List<SoapboxEntry>>> soapboxFeedEntries;

    /**
     * Extra item ids per cluster id, filled by addItemId; the capacity of 100 only presizes the
     * array.
     */
    private LongSparseArray<HashSet<Long>> itemsIdsMap;

    // stores last loaded notification data
    private GetNotificationDataTask.NotificationsResponse notificationData;

    /**
     * The class-level lock means only one instance is created even when the first callers race.
     */
    public static synchronized DataManager getInstance() {
        if (mInstance == null) {
            mInstance = new DataManager();
        }
        return mInstance;
    }

    private DataManager() {
        clustersData = new HashMap<>();
        soapboxPollEntries = new HashMap<>();
        soapboxPostEntries = new HashMap<>();
        soapboxFeedEntries = new HashMap<>();
        itemsIdsMap = new LongSparseArray<>(100);
    }

    /**
     * Replaces rather than appends: an existing list is cleared and refilled in place, so lists
     * already returned by getClusters see the new data, while a new key gets its own copy of data.
     */
    public synchronized void storeClusters(List<Clusters> data, String tab, String category, int clustersType) {
        String key = getKey(tab, category, clustersType);
        Log.i(TAG, "Adding " + data.size() + " to " + key);
        List<Clusters> result = clustersData.get(key);

        if (result != null) {
            result.clear();
            result.addAll(data);
        } else {
            List<Clusters> clusters = new ArrayList<>();
            clusters.addAll(data);
            clustersData.put(key, clusters);
        }
    }

    private String getKey(String tab, String category, int clustersType) {
        // A null category and an empty one produce the same key.
        String categoryString = TextUtils.isEmpty(category) ? "" : category;
        return tab.concat("_").concat(categoryString).concat("_").concat(String.valueOf(clustersType));
    }

    @NonNull
    public synchronized List<Clusters> getClusters(String tab, String category, int clustersType) {
        List<Clusters> result = clustersData.get(getKey(tab, category, clustersType));
        if (result == null) {
            return emptyList;
        } else {
            return result;
        }
    }

    /**
     * After clearing, lists handed out earlier keep their contents but are no longer refilled;
     * storeClusters then creates fresh lists.
     */
    public synchronized void clearClusters() {
        if (clustersData != null) {
            clustersData.clear();
        }
    }

    @Nullable
    public synchronized SoapboxEntry getSoapboxPost(String topic, long id) {
        LongSparseArray<SoapboxEntry> entriesContainer = soapboxPostEntries.get(topic);
        return entriesContainer == null ? null : entriesContainer.get(id);
    }

    @Nullable
    public synchronized SoapboxEntry getSoapboxPoll(String topic, long id) {
        LongSparseArray<SoapboxEntry> entriesContainer = soapboxPollEntries.get(topic);
        return entriesContainer == null ? null : entriesContainer.get(id);
    }

    /**
     * Null entries are ignored and an entry that is neither a poll nor a post is not stored; a
     * later entry with the same id replaces the earlier one in its topic.
     */
    public synchronized void storeSoapboxEntry(String topic, SoapboxEntry entry) {
        if (entry != null) {
            if (topic == null) {
                topic = "";
            }
            // isPoll is tested first, so an entry reporting both kinds goes only into the poll
            // index.
            if (entry.isPoll()) {
                LongSparseArray<SoapboxEntry> entriesContainer = soapboxPollEntries.get(topic);
                if (entriesContainer == null) {
                    entriesContainer = new LongSparseArray<>();
                    soapboxPollEntries.put(topic, entriesContainer);
                }
                entriesContainer.put(entry.getId(), entry);
            } else if (entry.isPost()) {
                LongSparseArray<SoapboxEntry> entriesContainer = soapboxPostEntries.get(topic);
                if (entriesContainer == null) {
                    entriesContainer = new LongSparseArray<>();
                    soapboxPostEntries.put(topic, entriesContainer);
                }
                entriesContainer.put(entry.getId(), entry);
            }
        }
    }

    /**
     * A null cluster or clusterID 0 gives an immutable empty list. Otherwise the generated ids are
     * returned, unless extra ids exist; then the generated ids are added into the stored extra set
     * itself and its union is returned in no set order, e.g. generated 1, 2 with extras 5 gives 1,
     * 2 and 5.
     */
    public synchronized List<Long> getAllItemIds(Clusters cluster) {
        List<Long> ids;
        if (cluster == null || cluster.clusterID == 0) {
            LogUtils.LOGW(TAG, "Can't get list of item ids");
            ids = Collections.emptyList();
        } else {
            ids = CommonUtilities.generateItemsIds(cluster);
            HashSet<Long> extraItemsIds = itemsIdsMap.get(cluster.clusterID);

            if (extraItemsIds != null && extraItemsIds.size() > 0) {
                extraItemsIds.addAll(ids);
                ids = new ArrayList<>(extraItemsIds);
            }
        }
        return ids;
    }

    /**
     * The set is created on first use; adding the same item id again has no effect.
     */
    public synchronized void addItemId(long clusterId, long itemId) {
        HashSet<Long> idsList = itemsIdsMap.get(clusterId);
        if (idsList == null) {
            idsList = new HashSet<>();
            idsList.add(itemId);
            itemsIdsMap.put(clusterId, idsList);
        } else {
            idsList.add(itemId);
        }
    }

    public synchronized GetNotificationDataTask.NotificationsResponse getNotificationData() {
        return notificationData;
    }

    public synchronized void storeNotificationData(GetNotificationDataTask.NotificationsResponse notificationData) {
        this.notificationData = notificationData;
    }

    /**
     * Each entry is indexed under category, with a null category becoming the empty string in the
     * indexes while the feed map keeps null as its key. Null items are skipped by the indexes but
     * stay in the copied feed list.
     */
    public synchronized void storeSoapboxEntries(String category, List<SoapboxEntry> entries) {
        if (entries != null) {
            for (SoapboxEntry entry : entries) {
                storeSoapboxEntry(category, entry);
            }
            CachedDataWrapper<List<SoapboxEntry>> topicData = soapboxFeedEntries.get(category);

            // The old list is cleared before the swap, so anyone still holding it sees it empty.
            if (topicData != null) {
                topicData.getData().clear();
                topicData.setData(new ArrayList<>(entries));
            } else {
                List<SoapboxEntry> newEntries = new ArrayList<>();
                newEntries.addAll(entries);
                soapboxFeedEntries.put(category, new CachedDataWrapper<>(newEntries));
            }

        }
    }

    /**
     * Dispatches to the poll or post index; any other type yields null.
     */
    @Nullable
    public synchronized SoapboxEntry getSoapboxEntry(String category, long id, int type) {
        // type 0 is a poll, type 1 is a post
        if (type == 0) {
            return getSoapboxPoll(category, id);
        } else if (type == 1) {
            return getSoapboxPost(category, id);
        }
        return null;
    }

    /**
     * An expired wrapper is removed and reported as null, the same as a category never stored.
     */
    @Nullable
    public synchronized CachedDataWrapper<List<SoapboxEntry>> getSoapboxFeedEntries(String category) {
        CachedDataWrapper<List<SoapboxEntry>> entries = soapboxFeedEntries.get(category);

        if (entries != null) {
            if (entries.isExpired()) {
                soapboxFeedEntries.remove(category);
            } else {
                return entries;
            }
        }
        return null;
    }
}
