/*
 * Stores per-item reading state (read and read-later flags, active tag, locale) as ItemMetadata
 * rows through ORMLite, and keeps two in-memory maps of those flags keyed by cluster id and by
 * item id. generateMap builds the maps lazily from every stored row, and afterwards only
 * addReadItem patches them, so updateMetadata, setTag and the delete methods leave them unchanged
 * until generateMap runs again. Many queries also filter on the language string from
 * LocaleManager, so rows saved under another language are not returned by them. Read-later lookups
 * turn item ids into RelatedItems through RelatedItemDBAdapter, using the application context
 * saved by getInstance.
 */
package com.elnovik.database;

import android.content.Context;
import android.support.v4.util.LongSparseArray;
import android.text.TextUtils;

import com.crashlytics.android.Crashlytics;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.stmt.Where;
import com.elnovik.locale.LocaleManager;
import com.elnovik.model.ItemMetadata;
import com.elnovik.model.RelatedItems;
import com.elnovik.model.Tag;
import com.elnovik.utilities.LogUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ItemMetaDataDbAdapter {

    /**
     * Static, and reassigned by every constructor call, so every instance uses the helper built
     * most recently.
     */
    private static OrmDatabaseHelper helper;
    private static ItemMetaDataDbAdapter instance;
    /**
     * Saved only by the first getInstance call; it stays null if the adapter is created through
     * the public constructor alone.
     */
    private static Context context;

    /*
     * index 0 => Read boolean
     *   1 => Read Later boolean
    */
    private HashMap<Long, boolean[]> readClusterMap;
    /**
     * Uses the same two-flag layout as readClusterMap, keyed by item id; both maps stay null until
     * generateMap runs.
     */
    private HashMap<Long, boolean[]> readItemsMap;
    /**
     * Maps item id to active tag name, replaced by a fresh map on each getVotedTags call.
     */
    private LongSparseArray<String> votedTags;

    /**
     * The first call stores the application context and creates the instance; later calls ignore
     * ctx.
     */
    public static ItemMetaDataDbAdapter getInstance(Context ctx) {
        if (instance == null) {
            context = ctx.getApplicationContext();
            instance = new ItemMetaDataDbAdapter(ctx.getApplicationContext());
        }
        return instance;
    }


    /**
     * Unlike getInstance, the ctx given here goes to the helper unchanged.
     */
    public ItemMetaDataDbAdapter(Context ctx) {
        helper = new OrmDatabaseHelper(ctx);
    }

    private OrmDatabaseHelper getHelper() {
        return helper;
    }

    /**
     * Looks for the row matching the cluster id, item id and current locale. If one exists, only
     * one flag is copied from item onto it (read-later when isFromReadLater, read otherwise) and
     * that row is saved; otherwise item itself is inserted. The caches are then written from both
     * of item's own flags, not from the stored row.
     */
    public void addReadItem(ItemMetadata item, boolean isFromReadLater) {

        try {
            List<ItemMetadata> metadata = getReadItemByClusterAndItemId(item.getClusterID(), item.getItemId());
            if (metadata != null && !metadata.isEmpty()) {
                if (isFromReadLater) {

                    metadata.get(0).setReadLater(item.isReadLater());
                } else {

                    metadata.get(0).setRead(item.isRead());
                }
                updateMetadata(metadata.get(0));
            } else {
                getHelper().getItemMetadataDao().create(item);
            }
        } catch (SQLException e) {
            Crashlytics.logException(e);
            e.printStackTrace();
        }

        // The caches are built from the database first so the puts below never run on a null map.
        if (readItemsMap == null || readClusterMap == null) {
            generateMap();
        }
        // A cluster id of 0 is left out of the cluster map, while the item map is updated for
        // every item.
        if (item.clusterID != 0)
            readClusterMap.put(item.getClusterID(), new boolean[]{item.isRead(), item.isReadLater()});

        readItemsMap.put(item.getItemId(), new boolean[]{item.isRead(), item.isReadLater()});
    }

    /**
     * Sets the active tag name, or clears it when tag is null, on the first row for itemId in the
     * current locale. When no such row exists, a new row holding only the item id, tag name and
     * locale is inserted.
     */
    public void setTag(Tag tag, long itemId) {


        try {
            List<ItemMetadata> metadataList = getReadItemByItemId(itemId);

            LogUtils.LOGI("TagsManager", "Setting - " + tag + " for itemId = " + itemId);
            if (metadataList != null && !metadataList.isEmpty()) {
                ItemMetadata metadata = metadataList.get(0);
                metadata.setActiveTag(tag != null ? tag.getName() : null);
                updateMetadata(metadata);

            } else {

                ItemMetadata metadata = new ItemMetadata();
                metadata.itemId = itemId;
                metadata.activeTag = tag != null ? tag.getName() : null;
                metadata.locale = getCurrentLocale();
                getHelper().getItemMetadataDao().create(metadata);
            }


        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the rows for this item in the current locale: an empty list when none match, and
     * null when the query throws.
     */
    private List<ItemMetadata> getReadItemByItemId(long itemId) {

        List<ItemMetadata> mReadNews = null;
        try {
            Dao<ItemMetadata, Integer> readNewsDao = getHelper().getItemMetadataDao();
            QueryBuilder<ItemMetadata, Integer> queryBuilder = readNewsDao.queryBuilder();
            Where<ItemMetadata, Integer> where = queryBuilder.where();

            where.eq("itemId", itemId).and().eq("locale", getCurrentLocale());
            mReadNews = readNewsDao.query(queryBuilder.prepare());

        } catch (SQLException e) {
            Crashlytics.logException(e);
            e.printStackTrace();
        }
        return mReadNews;
    }


    /**
     * Sets isReadLater on every row of the cluster, with no locale filter.
     */
    private void updateReadLaterWithClusterId(long clusterID, boolean readLater) {
        UpdateBuilder<ItemMetadata, Integer> updateBuilder = getHelper().getItemMetadataDao().updateBuilder();
        Where<ItemMetadata, Integer> where = updateBuilder.where();

        try {
            where.eq("clusterID", clusterID);
            updateBuilder.updateColumnValue("isReadLater", readLater);
            getHelper().getItemMetadataDao().update(updateBuilder.prepare());
        } catch (SQLException e) {
            e.printStackTrace();
        }


    }

    public void updateMetadata(ItemMetadata metadata) {
        try {
            getHelper().getItemMetadataDao().update(metadata);
        } catch (SQLException e) {
            Crashlytics.logException(e);
            e.printStackTrace();
        }
    }

    /**
     * Matches cluster id, item id and current locale together; returns null if the query throws
     * and an empty list if no row matches.
     */
    public List<ItemMetadata> getReadItemByClusterAndItemId(long clusterId, long itemId) {

        List<ItemMetadata> mReadNews = null;
        try {
            Dao<ItemMetadata, Integer> readNewsDao = getHelper().getItemMetadataDao();
            QueryBuilder<ItemMetadata, Integer> queryBuilder = readNewsDao.queryBuilder();
            Where<ItemMetadata, Integer> where = queryBuilder.where();

            where.eq("clusterID", clusterId).and().eq("itemId", itemId).and().eq("locale", getCurrentLocale());

            mReadNews = readNewsDao.query(queryBuilder.prepare());

        } catch (SQLException e) {
            Crashlytics.logException(e);
            e.printStackTrace();
        }
        return mReadNews;
    }

    /**
     * Unlike the lookups above, this one has no locale filter, so it returns the cluster's rows
     * for every language.
     */
    public List<ItemMetadata> getReadItemByCluster(long clusterId) {

        List<ItemMetadata> mReadNews = null;
        try {
            Dao<ItemMetadata, Integer> readNewsDao = getHelper().getItemMetadataDao();
            QueryBuilder<ItemMetadata, Integer> queryBuilder = readNewsDao.queryBuilder();
            Where<ItemMetadata, Integer> where = queryBuilder.where();

            where.eq("clusterID", clusterId);

            mReadNews = readNewsDao.query(queryBuilder.prepare());

        } catch (SQLException e) {
            Crashlytics.logException(e);
            e.printStackTrace();
        }
        return mReadNews;
    }


    public void deleteReadItem(ItemMetadata itemMetadata) {
        try {
            getHelper().getItemMetadataDao().delete(itemMetadata);
        } catch (SQLException e) {
            Crashlytics.logException(e);
            e.printStackTrace();
        }
    }


    /**
     * The two where calls combine into clusterID = ? AND isReadLater = true, so only the cluster's
     * read-later rows are deleted and its rows that are only read remain.
     */
    public void deleteReadItemByClusterId(long clusterId) {
        try {
            DeleteBuilder<ItemMetadata, Integer> deleteBuilder = getHelper().getItemMetadataDao().deleteBuilder();
            Where<ItemMetadata, Integer> where = deleteBuilder.where();

            where.eq("clusterID", clusterId);
            where.and().eq("isReadLater", true);

            getHelper().getItemMetadataDao().delete(deleteBuilder.prepare());
        } catch (SQLException e) {
            Crashlytics.logException(e);
            e.printStackTrace();
        }
    }


    /**
     * Reloads the object's fields from its stored row by id, replacing any unsaved changes on it.
     */
    public void refreshReadItem(ItemMetadata mItemMetadata) {
        try {
            getHelper().getItemMetadataDao().refresh(mItemMetadata);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns rows for every locale, or null if the query throws; generateMap treats null the same
     * as an empty table.
     */
    public List<ItemMetadata> getAllReadNews() {

        List<ItemMetadata> mList = null;

        try {
            mList = getHelper().getItemMetadataDao().queryForAll();
        } catch (SQLException e) {
            Crashlytics.logException(e);
            e.printStackTrace();
        }
        return mList;
    }


    /**
     * Rebuilds both caches from every stored row. When several rows share a cluster id, the last
     * one returned sets the entry: for example, two items of cluster 5, one read and one not,
     * leave cluster 5 with the flags of whichever row the query returned last. Unlike addReadItem,
     * rows with cluster id 0 are put in the cluster map too.
     */
    public void generateMap() {

        readClusterMap = new HashMap<Long, boolean[]>();
        readItemsMap = new HashMap<Long, boolean[]>();

        List<ItemMetadata> readCluster = getAllReadNews();

        if (readCluster != null && !readCluster.isEmpty())
            for (ItemMetadata itemMetadata : readCluster) {
                readClusterMap.put(itemMetadata.getClusterID(), new boolean[]{itemMetadata.isRead(), itemMetadata.isReadLater()});
                readItemsMap.put(itemMetadata.getItemId(), new boolean[]{itemMetadata.isRead(), itemMetadata.isReadLater()});

            }

    }

    /**
     * Builds both maps on first use and returns the live map, so changes by the caller reach the
     * cache.
     */
    public HashMap<Long, boolean[]> getReadClusterMap() {
        if (readClusterMap == null) generateMap();
        return readClusterMap;
    }


    public HashMap<Long, boolean[]> getReadItemMap() {
        if (readItemsMap == null) generateMap();
        return readItemsMap;
    }

    /**
     * Only the itemId column is selected, so the other fields of each returned ItemMetadata are
     * left unset. Each id is narrowed to int for the RelatedItems lookup, and ids with no
     * RelatedItems entry are skipped, so the list can be shorter than the number of read-later
     * rows.
     */
    public List<RelatedItems> getReadLaterItems() {

        List<RelatedItems> mItems = new ArrayList<>();
        Dao<ItemMetadata, Integer> itemMetadataDao = getHelper().getItemMetadataDao();
        Dao<ItemMetadata, Integer> readNewsDao;
        try {
            readNewsDao = itemMetadataDao;
            QueryBuilder<ItemMetadata, Integer> queryBuilder = getHelper().getItemMetadataDao().queryBuilder();

            queryBuilder.selectColumns("itemId").where().eq("isReadLater", true).and().eq("locale", getCurrentLocale());

            List<ItemMetadata> itemsIds = readNewsDao.query(queryBuilder.prepare());
            for (ItemMetadata metadata : itemsIds) {
                RelatedItems item = RelatedItemDBAdapter.getInstance(context).getRelatedItemsWithServerId((int) metadata.itemId);
                if (item != null) mItems.add(item);
            }
        } catch (SQLException e) {
            Crashlytics.logException(e);
            e.printStackTrace();
        }
        return mItems;
    }


    /**
     * Same query as getReadLaterItems but returns the raw item ids, without the RelatedItems
     * lookup.
     */
    public List<Long> getReadLaterItemsIds() {

        List<Long> mItems = new ArrayList<>();
        Dao<ItemMetadata, Integer> itemMetadataDao = getHelper().getItemMetadataDao();
        Dao<ItemMetadata, Integer> readNewsDao;
        try {
            readNewsDao = itemMetadataDao;
            QueryBuilder<ItemMetadata, Integer> queryBuilder = getHelper().getItemMetadataDao().queryBuilder();

            queryBuilder.selectColumns("itemId").where().eq("isReadLater", true).and().eq("locale", getCurrentLocale());

            List<ItemMetadata> itemsIds = readNewsDao.query(queryBuilder.prepare());
            for (ItemMetadata metadata : itemsIds) {
                mItems.add(metadata.itemId);
            }
        } catch (SQLException e) {
            Crashlytics.logException(e);
            e.printStackTrace();
        }
        return mItems;
    }


    /**
     * Returns one cluster id per read row in the current locale, so a cluster with several read
     * items appears several times.
     */
    public List<Long> getAllReadClustersIds() {

        List<Long> mItems = new ArrayList<>();
        Dao<ItemMetadata, Integer> itemMetadataDao = getHelper().getItemMetadataDao();
        Dao<ItemMetadata, Integer> readNewsDao;
        try {
            readNewsDao = itemMetadataDao;
            QueryBuilder<ItemMetadata, Integer> queryBuilder = getHelper().getItemMetadataDao().queryBuilder();

            queryBuilder.selectColumns("clusterID").where().eq("isRead", true).and().eq("locale", getCurrentLocale());

            List<ItemMetadata> itemsIds = readNewsDao.query(queryBuilder.prepare());
            for (ItemMetadata metadata : itemsIds) {
                mItems.add(metadata.clusterID);
            }
        } catch (SQLException e) {
            Crashlytics.logException(e);
            e.printStackTrace();
        }
        return mItems;
    }

    /**
     * A null or empty language becomes the empty string, so the locale filters always receive a
     * non-null value.
     */
    private String getCurrentLocale() {
        String lang = LocaleManager.getInstance().getCurrentLocale().getLang();
        if (TextUtils.isEmpty(lang)) {
            lang = "";
        }

        return lang;
    }

    /**
     * No where clause is set, so every row in the table gets locale def, whatever its current
     * value.
     */
    public void initReadNewsLocale(String def) {
        try {
            UpdateBuilder<ItemMetadata, Integer> updateBuilder = getHelper().getItemMetadataDao().updateBuilder();
            updateBuilder.updateColumnValue("locale", def);
            updateBuilder.update();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same as getReadLaterItems except that read-later rows from every locale are included.
     */
    public List<RelatedItems> getAllReadLaterItems() {

        List<RelatedItems> mItems = new ArrayList<>();
        Dao<ItemMetadata, Integer> itemMetadataDao = getHelper().getItemMetadataDao();
        Dao<ItemMetadata, Integer> readNewsDao;
        try {
            readNewsDao = itemMetadataDao;
            QueryBuilder<ItemMetadata, Integer> queryBuilder = getHelper().getItemMetadataDao().queryBuilder();

            queryBuilder.selectColumns("itemId").where().eq("isReadLater", true);

            List<ItemMetadata> itemsIds = readNewsDao.query(queryBuilder.prepare());
            for (ItemMetadata metadata : itemsIds) {
                RelatedItems item = RelatedItemDBAdapter.getInstance(context).getRelatedItemsWithServerId((int) metadata.itemId);
                if (item != null) mItems.add(item);
            }
        } catch (SQLException e) {
            Crashlytics.logException(e);
            e.printStackTrace();
        }
        return mItems;
    }


    /**
     * Covers every row with a non-null activeTag, in any locale; a later row for the same item id
     * replaces an earlier one.
     */
    public LongSparseArray<String> getVotedTags() {
        votedTags = new LongSparseArray<>();
        try {
            Dao<ItemMetadata, Integer> metadataDao = getHelper().getItemMetadataDao();
            QueryBuilder<ItemMetadata, Integer> queryBuilder = metadataDao.queryBuilder();
            queryBuilder.where().isNotNull("activeTag");
            List<ItemMetadata> metadatas = metadataDao.query(queryBuilder.prepare());
            for (ItemMetadata metadata : metadatas) {
                votedTags.put(metadata.itemId, metadata.activeTag);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return votedTags;
    }

    /**
     * First clears activeTag on every row, then applies each tag through setTag on its own item
     * id, so afterwards only the listed items carry a tag. A null list leaves all tags cleared,
     * and if the clearing update throws, no tag is applied.
     */
    public void setVotedTags(List<Tag> tags) {
        try {
            UpdateBuilder<ItemMetadata, Integer> updateBuilder = getHelper().getItemMetadataDao().updateBuilder();
            // The SelectArg holding null binds the column to SQL NULL as a parameter.
            SelectArg arg = new SelectArg();
            arg.setValue(null);
            updateBuilder.updateColumnValue("activeTag", arg);
            updateBuilder.update();

            if (tags != null) {
                for (Tag tag : tags) {
                    setTag(tag, tag.getItemId());
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

}
