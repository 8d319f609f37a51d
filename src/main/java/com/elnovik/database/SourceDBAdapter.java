/*
 * Keeps the blocked source names in the Source table through an ORMLite Dao from a shared
 * OrmDatabaseHelper. addSource consults getAllSourcesNames before inserting, and
 * deleteBySourceName removes rows by exact name. Each method logs any SQLException to Crashlytics
 * and swallows it, so callers never see a failure.
 */
package com.elnovik.database;

import android.content.Context;

import com.crashlytics.android.Crashlytics;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.elnovik.model.Source;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Single shared adapter over the Source table: the names of the sources the user blocked.
 */
public class SourceDBAdapter {

    private static OrmDatabaseHelper helper;
    private static SourceDBAdapter instance;

    public static SourceDBAdapter getInstance(Context ctx) {
        if (instance == null) {
            instance = new SourceDBAdapter(ctx.getApplicationContext());
        }
        return instance;
    }

    /**
     * Replaces the static helper, which the shared instance also reads.
     */
    public SourceDBAdapter(Context ctx) {
        helper = new OrmDatabaseHelper(ctx.getApplicationContext());
    }

    private OrmDatabaseHelper getHelper() {
        return helper;
    }

    /**
     * Blocks a source. A name that is already blocked is not stored twice.
     */
    public void addSource(String sourceName) {
        try {
            // The check loads every row and compares with String.equals, so names differing only
            // in case are stored as separate rows. When that read fails it yields an empty list,
            // and the insert runs anyway.
            if (!getAllSourcesNames().contains(sourceName)) {
                getHelper().getSourceDao().create(new Source(sourceName));
            }
        } catch (SQLException e) {
            Crashlytics.logException(e);
            e.printStackTrace();
        }
    }

    /**
     * Unblocks a source.
     */
    public void deleteBySourceName(String sourceName) {
        try {
            DeleteBuilder<Source, Integer> deleteBuilder = getHelper().getSourceDao().deleteBuilder();
            SelectArg nameArg = new SelectArg();
            nameArg.setValue(sourceName);
            // Matches every row with this exact name, so duplicate rows are removed together; no
            // match deletes nothing.
            deleteBuilder.where().eq("sourceName", nameArg);
            deleteBuilder.delete();
        } catch (SQLException e) {
            Crashlytics.logException(e);
            e.printStackTrace();
        }
    }

    /**
     * Names of the blocked sources; empty when the query fails.
     */
    public Collection<String> getAllSourcesNames() {
        List<String> names = new ArrayList<>();
        try {
            for (Source source : getHelper().getSourceDao().queryForAll()) {
                names.add(source.getSourceName());
            }
        } catch (SQLException e) {
            Crashlytics.logException(e);
            e.printStackTrace();
        }
        return names;
    }
}
