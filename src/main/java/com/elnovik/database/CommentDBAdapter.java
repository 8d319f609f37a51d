/*
 * Stores CommentMetadata rows through an ORMLite DAO taken from OrmDatabaseHelper, reached through
 * a lazily created singleton. The single-row write and lookup methods log an SQLException to
 * Crashlytics and swallow it, so a failure shows up only as an unchanged table or a null result.
 * The upsert methods look a row up by primary key before choosing insert or update, and getAll
 * groups every stored row by type and then by comment id.
 */
package com.elnovik.database;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v4.util.LongSparseArray;
import android.util.SparseArray;

import com.crashlytics.android.Crashlytics;
import com.j256.ormlite.dao.Dao;
import com.elnovik.model.CommentMetadata;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;

public class CommentDBAdapter {

    /**
     * Static, and reassigned by every constructor call, so every instance uses the helper built
     * most recently.
     */
    private static OrmDatabaseHelper helper;
    private static CommentDBAdapter instance;

    /**
     * The first call creates the instance; later calls return that same instance and ignore ctx.
     */
    public static CommentDBAdapter getInstance(Context ctx) {
        if (instance == null)
            instance = new CommentDBAdapter(ctx.getApplicationContext());
        return instance;
    }


    public CommentDBAdapter(Context ctx) {
        helper = new OrmDatabaseHelper(ctx.getApplicationContext());
    }

    private OrmDatabaseHelper getHelper() {
        return helper;
    }

    public void insert(CommentMetadata metadata) {
        try {
            getHelper().getCommentMetadataDao().create(metadata);
        } catch (SQLException e) {
            Crashlytics.logException(e);
            e.printStackTrace();
        }

    }


    public void update(CommentMetadata metadata) {

        try {
            getHelper().getCommentMetadataDao().update(metadata);
        } catch (SQLException e) {
            Crashlytics.logException(e);
            e.printStackTrace();
        }
    }

    @Nullable
    public CommentMetadata get(int id) {
        Dao<CommentMetadata, Integer> dao;
        CommentMetadata metadata = null;
        try {
            dao = getHelper().getCommentMetadataDao();
            // queryForId gives null when no row has this id; when it throws, the initial null is
            // returned as well.
            metadata = dao.queryForId(id);
        } catch (SQLException e) {
            Crashlytics.logException(e);
            e.printStackTrace();
        }

        return metadata;
    }

    /**
     * Result maps type to (comment id to metadata), filled for types 0, 2 and 1 in that order. A
     * type whose query throws is left out of the result, and a later row with the same comment id
     * replaces an earlier one in its inner map.
     */
    public SparseArray<LongSparseArray<CommentMetadata>> getAll() {
        SparseArray<LongSparseArray<CommentMetadata>> ans = new SparseArray<>();
        List<Integer> types = Arrays.asList(0, 2, 1);
        Dao<CommentMetadata, Integer> mDao = getHelper().getCommentMetadataDao();
        for (Integer type : types) {
            try {
                List<CommentMetadata> list = mDao.queryForEq("type", type);
                LongSparseArray<CommentMetadata> metadatas = new LongSparseArray<>(list.size());
                if (list != null) {
                    for (int i = 0; i < list.size(); i++) {
                        metadatas.put(list.get(i).getCommentId(), list.get(i));
                    }
                }
                ans.put(type, metadatas);
            } catch (SQLException e) {
                e.printStackTrace();
            }


        }
        return ans;
    }


    public void updateOrInsert(CommentMetadata metadata) {
        // A lookup that fails with an exception also returns null, which sends the row to insert.
        CommentMetadata fromDb = get(metadata.getId());
        if (fromDb == null) insert(metadata);
        else update(metadata);
    }

    /**
     * Makes the same choice as updateOrInsert for each element, costing one primary-key query plus
     * one write per element.
     */
    public void updateOrInsertAll(List<CommentMetadata> metadatas) {
        for (int i = 0; i < metadatas.size(); i++) {
            CommentMetadata metadata = metadatas.get(i);
            CommentMetadata fromDb = get(metadata.getId());
            if (fromDb == null) insert(metadata);
            else update(metadata);
        }
    }


}
