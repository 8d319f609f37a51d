/*
 * Reads and updates RelatedItems rows through an ORMLite Dao taken from a shared
 * OrmDatabaseHelper. getInstance creates one adapter on first use with the application context and
 * returns that same adapter afterwards. Both methods catch SQLException, report it to Crashlytics
 * and carry on, so callers see null or no change rather than an error.
 */
package com.elnovik.database;

import android.content.Context;

import com.crashlytics.android.Crashlytics;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.elnovik.model.RelatedItems;

import java.sql.SQLException;
import java.util.List;

/**
 * Single shared adapter over the RelatedItems table. Items come back with their cluster (the
 * foreign field refreshes itself).
 */
public class RelatedItemDBAdapter {

    private static OrmDatabaseHelper helper;
    private static RelatedItemDBAdapter instance;

    public static RelatedItemDBAdapter getInstance(Context ctx) {
        if (instance == null) {
            instance = new RelatedItemDBAdapter(ctx.getApplicationContext());
        }
        return instance;
    }

    /**
     * Assigns the static helper, so constructing another adapter directly also swaps the helper
     * used by the shared instance.
     */
    public RelatedItemDBAdapter(Context ctx) {
        helper = new OrmDatabaseHelper(ctx.getApplicationContext());
    }

    private OrmDatabaseHelper getHelper() {
        return helper;
    }

    /**
     * The newest stored row of the item with this server id, or null.
     */
    public RelatedItems getRelatedItemsWithServerId(int itemID) {
        try {
            Dao<RelatedItems, Integer> relatedItemsDao = getHelper().getRelatedItemsDao();
            QueryBuilder<RelatedItems, Integer> queryBuilder = relatedItemsDao.queryBuilder();
            queryBuilder.where().eq("itemID", new SelectArg(itemID));
            // Descending id order puts the row with the highest id first; when several rows share
            // one itemID only that one is returned.
            queryBuilder.orderBy("id", false);
            List<RelatedItems> items = relatedItemsDao.query(queryBuilder.prepare());
            if (items != null && !items.isEmpty()) {
                return items.get(0);
            }
        } catch (SQLException e) {
            Crashlytics.logException(e);
            e.printStackTrace();
        }
        // Reached both when nothing matched and when the query failed.
        return null;
    }

    public void updateRelatedItem(RelatedItems item) {
        try {
            getHelper().getRelatedItemsDao().update(item);
        } catch (SQLException e) {
            Crashlytics.logException(e);
            e.printStackTrace();
        }
    }
}
