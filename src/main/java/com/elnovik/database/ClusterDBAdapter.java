package com.elnovik.database;

import android.content.Context;

import com.crashlytics.android.Crashlytics;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.elnovik.model.Clusters;
import com.elnovik.model.Images;
import com.elnovik.model.RelatedItems;

import java.sql.SQLException;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

/**
 * Single shared adapter over the Clusters table; storing a cluster also stores its related items
 * and their image names.
 */
public class ClusterDBAdapter {

    private static OrmDatabaseHelper helper;
    private static ClusterDBAdapter instance;

    public static ClusterDBAdapter getInstance(Context ctx) {
        if (instance == null) {
            instance = new ClusterDBAdapter(ctx.getApplicationContext());
        }
        return instance;
    }

    public ClusterDBAdapter(Context ctx) {
        helper = new OrmDatabaseHelper(ctx.getApplicationContext());
    }

    private OrmDatabaseHelper getHelper() {
        return helper;
    }

    /**
     * Marks every stored row of the server cluster as read.
     */
    public void updateCluster(long serverClusterId) {
        try {
            UpdateBuilder<Clusters, Integer> updateBuilder = getHelper().getClustersDao().updateBuilder();
            updateBuilder.updateColumnValue("isClusterRead", true);
            updateBuilder.where().eq("clusterID", new SelectArg(serverClusterId));
            updateBuilder.update();
        } catch (SQLException e) {
            Crashlytics.logException(e);
            e.printStackTrace();
        }
    }

    public void updateCluster(Clusters cluster) {
        try {
            getHelper().getClustersDao().update(cluster);
        } catch (SQLException e) {
            Crashlytics.logException(e);
            e.printStackTrace();
        }
    }

    /**
     * Stores clusters parsed from the server, with their related items and image names, in one
     * transaction. A cluster or item that is already stored (same server id) keeps its row and is
     * updated; an item keeps its read state. Afterwards each cluster has its row id, each item its
     * row id and its cluster (item.clusters), and the cluster's foreign collection reads its items
     * from the database.
     */
    public void storeClusters(final List<Clusters> clusters, final String selectedTopic) {
        try {
            TransactionManager.callInTransaction(getHelper().getConnectionSource(), new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    Dao<Clusters, Integer> clustersDao = getHelper().getClustersDao();
                    Dao<RelatedItems, Integer> relatedItemsDao = getHelper().getRelatedItemsDao();
                    Dao<Images, Integer> imagesDao = getHelper().getImagesDao();

                    for (Clusters cluster : clusters) {
                        cluster.setSelectedTopicName(selectedTopic);
                        List<Clusters> storedClusters = clustersDao.query(clustersDao.queryBuilder()
                                .where().eq("clusterID", new SelectArg(cluster.getClusterID())).prepare());
                        if (storedClusters.isEmpty()) {
                            clustersDao.create(cluster);
                        } else {
                            cluster.setId(storedClusters.get(0).getId());
                            clustersDao.update(cluster);
                        }

                        for (RelatedItems item : cluster.getRelatedItems()) {
                            item.setClusters(cluster);
                            List<RelatedItems> storedItems = relatedItemsDao.query(relatedItemsDao.queryBuilder()
                                    .where().eq("itemID", new SelectArg(item.getItemID())).prepare());
                            if (storedItems.isEmpty()) {
                                relatedItemsDao.create(item);
                                if (item.moreImageNames != null) {
                                    for (String imageName : item.moreImageNames) {
                                        imagesDao.create(new Images(imageName, item));
                                    }
                                }
                            } else {
                                RelatedItems storedItem = storedItems.get(0);
                                item.setId(storedItem.getId());
                                item.setSourceRead(item.isSourceRead() || storedItem.isSourceRead());
                                relatedItemsDao.update(item);
                            }
                        }

                        clustersDao.assignEmptyForeignCollection(cluster, "relatedItem");
                    }
                    return null;
                }
            });
        } catch (SQLException e) {
            Crashlytics.logException(e);
            e.printStackTrace();
        }
    }

    /**
     * Reloads the cluster's stored fields and its foreign collection of items.
     */
    public void refreshCluster(Clusters cluster) {
        try {
            getHelper().getClustersDao().refresh(cluster);
        } catch (SQLException e) {
            Crashlytics.logException(e);
            e.printStackTrace();
        }
    }

    /**
     * True when any topic the cluster is filed under is blocked. A null set blocks nothing.
     */
    public static boolean isClusterBlocked(Clusters cluster, Set<String> blockedTopicNames) {
        if (blockedTopicNames == null || blockedTopicNames.isEmpty()) {
            return false;
        }
        List<Clusters.FileUnder> filedUnder = cluster.getFiledUnder();
        if (filedUnder != null) {
            for (Clusters.FileUnder fileUnder : filedUnder) {
                if (blockedTopicNames.contains(fileUnder.get_1())) {
                    return true;
                }
            }
        }
        return blockedTopicNames.contains(cluster.getTopicName());
    }
}
