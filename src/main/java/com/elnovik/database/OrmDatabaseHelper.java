package com.elnovik.database;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.support.annotation.VisibleForTesting;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.elnovik.model.Clusters;
import com.elnovik.model.CommentMetadata;
import com.elnovik.model.EngagementMetadata;
import com.elnovik.model.Images;
import com.elnovik.model.ItemMetadata;
import com.elnovik.model.RelatedItems;
import com.elnovik.model.SoapboxMetadata;
import com.elnovik.model.Source;
import com.elnovik.model.Topic;
import com.elnovik.utilities.LogUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

public class OrmDatabaseHelper extends OrmLiteSqliteOpenHelper {

        private static final String DATABASE_NAME = "ElnoVikDb.sqlite";
        /**
         * Raising this makes Android call onUpgrade with the stored version as oldVersion, so each
         * schema step needs a matching branch there.
         */
        private static final int DATABASE_VERSION = 13;
        /**
         * Each DAO field starts null and is filled on the first call to its getter, then reused
         * for the life of the helper.
         */
        private Dao<Clusters, Integer> clustersDao = null;
        private Dao<RelatedItems, Integer> relatedItemDao = null;
        private Dao<Images, Integer> imagesDao = null;
        private Dao<Topic, Integer> topicDao = null;
        private Dao<Source, Integer> sourceDao = null;
        /**
         * Holds the ItemMetadata DAO; the table was called ReadNews until the version 6 migration
         * renamed it.
         */
        private Dao<ItemMetadata, Integer> readNewsDao = null;
        private Dao<CommentMetadata, Integer> commentMetadataDao = null;
        private Dao<SoapboxMetadata, Integer> soapboxMetadataDao = null;
        private Dao<EngagementMetadata, Integer> engagementsDao = null;

        public OrmDatabaseHelper(Context context) {
            // The application context is passed on so the helper does not keep a short-lived
            // caller context alive.
            super(context.getApplicationContext(), DATABASE_NAME, null, DATABASE_VERSION);
        }

        //used for unit testing
        @VisibleForTesting
        public OrmDatabaseHelper(Context context, String databaseName, int databaseVersion) {
            // Lets tests pick the file name and schema version, for example a low version so that
            // a later open drives onUpgrade.
            super(context.getApplicationContext(), databaseName, null, databaseVersion);

        }

        @Override
        public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
            // Runs only when the file has no schema yet. An Android SQLException is rethrown and
            // fails the open. An OrmLite java.sql.SQLException is only printed, so tables after
            // the failing one are not created and the open continues.
            try {
                TableUtils.createTable(connectionSource, Clusters.class);
                TableUtils.createTable(connectionSource, RelatedItems.class);
                TableUtils.createTable(connectionSource, Images.class);
                TableUtils.createTable(connectionSource, Topic.class);
                TableUtils.createTable(connectionSource, ItemMetadata.class);
                TableUtils.createTable(connectionSource, Source.class);
                TableUtils.createTable(connectionSource, CommentMetadata.class);
                TableUtils.createTable(connectionSource, EngagementMetadata.class);
                TableUtils.createTable(connectionSource, SoapboxMetadata.class);
            }catch (SQLException e){
                Log.e(OrmDatabaseHelper.class.getName(), "Can't create database", e);
                throw new RuntimeException(e);
            } catch (java.sql.SQLException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, ConnectionSource connectionSource, int oldVersion, int newVersion) {
            // Each branch tests oldVersion alone, so an install several versions behind runs every
            // later branch in order. For oldVersion 9, branches 10, 11, 12 and 13 run: they queue
            // the followed column, the SoapboxMetadata create and the CommentMetadata type column,
            // then proprietaryContent. After the queue runs, the type default update runs.
            // Versions 7 to 9 have no branch of their own.
            try {
                LogUtils.LOGI("Database", String.format("Upgrade %d %d", oldVersion, newVersion));
                List<String> allSql = new ArrayList<>();
                if (oldVersion < 2) {
                    // Add a new field to the RelatedItems table
                    allSql.add("alter table RelatedItems add column `isReadLater` INTEGER");
                }
                if(oldVersion < 3){
                    try {
                        // Uses the create statements OrmLite derives from the current Source
                        // class, so the new table gets every column the class declares now.
                        allSql.addAll(TableUtils.getCreateTableStatements(connectionSource, Source.class));
                    } catch (java.sql.SQLException e) {
                        e.printStackTrace();
                    }
                }
                if(oldVersion < 4){
                    // The empty-string default gives existing rows the same locale value
                    // TopicDBAdapter uses when no language is set.
                    allSql.add("alter table ReadNews add column `locale` STRING default ''");
                    allSql.add("alter table Topic add column `locale` STRING default ''");
                }
                if(oldVersion < 5){
                    try {
                        allSql.addAll(TableUtils.getCreateTableStatements(connectionSource, CommentMetadata.class));
                    } catch (java.sql.SQLException e) {
                        e.printStackTrace();
                    }
                }
                if(oldVersion < 6){
                    allSql.add("alter table ReadNews add column `activeTag` STRING default ''");
                    // The rename is queued after the activeTag ALTER, so that ALTER still
                    // addresses ReadNews; any later statement must use ItemMetadata.
                    allSql.add("alter table ReadNews rename to ItemMetadata");
                }
                if (oldVersion < 10) {
                    allSql.add("alter table Topic add column `followed` INTEGER");
                }
                if (oldVersion < 11) {
                    try {
                        allSql.addAll(TableUtils.getCreateTableStatements(connectionSource, SoapboxMetadata.class));
                        // Tables created by the version 5 branch already have the type column.
                        if (oldVersion >= 5) {
                            allSql.add("alter table CommentMetadata add column `type` INTEGER");
                        }
                    } catch (java.sql.SQLException e) {
                        e.printStackTrace();
                    }
                }
                if (oldVersion < 12) {
                    allSql.add("alter table RelatedItems add column `proprietaryContent` INTEGER");
                }
                if (oldVersion < 13) {
                    // Runs immediately rather than through the queue, so the repaired tables
                    // already carry ASCII names when queued statements such as the version 12
                    // ALTER on RelatedItems execute.
                    maybeRenameTurkishTables(db);
                    try {
                        // Skips creation when the table is already there, so this step does not
                        // fail if the table exists.
                        TableUtils.createTableIfNotExists(connectionSource, EngagementMetadata.class);
                    } catch (java.sql.SQLException e) {
                        e.printStackTrace();
                    }
                }

                // A failing statement is logged and reported, then the loop moves on, so one bad
                // step does not block the ones after it.
                for (String sql : allSql) {
                    try {
                        db.execSQL(sql);
                    } catch (SQLException e) {
                        Log.e(OrmDatabaseHelper.class.getName(), "exception during onUpgrade", e);
                        Crashlytics.logException(e);
                    }
                }

                // This runs after the queue because the type column only exists once the CREATE
                // of the version 5 branch or the ALTER of the version 11 branch has executed.
                if(oldVersion < 11){ //set a default value for the newly added type column
                    // Fills every existing row with 0. A failure here lands in the outer catch,
                    // which reports both versions and returns without rethrowing.
                    db.execSQL("UPDATE COMMENTMETADATA set type = " + String.valueOf(0));
                }
            } catch (SQLException e) {
                Log.e(OrmDatabaseHelper.class.getName(), "exception during onUpgrade", e);
                Crashlytics.setInt("oldVersion", oldVersion);
                Crashlytics.setInt("newVersion", newVersion);
                Crashlytics.logException(e);
            }
        }

        /**
         * The keys spell three table names with U+0131 in place of the ASCII i; each such table
         * that exists is renamed to the plain lowercase name.
         */
        private void maybeRenameTurkishTables(SQLiteDatabase db) {
            HashMap<String, String> faultyNamesMap = new HashMap<>(3);
            faultyNamesMap.put("\u0131temmetadata", "itemmetadata");
            faultyNamesMap.put("\u0131mages", "images");
            faultyNamesMap.put("related\u0131tems", "relateditems");
            fixRename(db, faultyNamesMap);
        }

        @VisibleForTesting
        public void fixRename(SQLiteDatabase db, HashMap<String, String> faultyNamesMap) {
            Set<String> faultyNames = faultyNamesMap.keySet();
            for (String faulty : faultyNames) {
                boolean exists = isTableExists(db, faulty);
                if (exists) {
                    try {
                        db.execSQL(String.format("alter table %1$s rename to %2$s", faulty, faultyNamesMap.get(faulty)));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        @VisibleForTesting
        public boolean isTableExists(SQLiteDatabase db, String faulty) {
            boolean exists;
            Cursor cursor = null;
            try {
                cursor = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table' AND name=?", new String[] {faulty});
                if (cursor.getCount() > 0) {
                    exists = true;
                } else {
                    exists = false;
                }
            } catch (Exception e) {
                e.printStackTrace();
                exists = false;
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            return exists;
        }

        /**
         * Returns null when getDao throws; the field then stays null, so the next call tries
         * again. The getters below follow the same pattern.
         */
        public Dao<Clusters, Integer> getClustersDao() {
            if (null == clustersDao) {
                try {
                    clustersDao = getDao(Clusters.class);
                } catch (java.sql.SQLException e) {
                    e.printStackTrace();
                }
            }
            return clustersDao;
        }

        public Dao<RelatedItems, Integer> getRelatedItemsDao() {
            if (null == relatedItemDao) {
                try {
                    relatedItemDao = getDao(RelatedItems.class);
                } catch (java.sql.SQLException e) {
                    e.printStackTrace();
                }
            }
            return relatedItemDao;
        }

        public Dao<Images, Integer> getImagesDao() {
            if (null == imagesDao) {
                try {
                    imagesDao = getDao(Images.class);
                } catch (java.sql.SQLException e) {
                    e.printStackTrace();
                }
            }
            return imagesDao;
        }

        public Dao<Topic, Integer> getTopicDao() {
            if (null == topicDao) {
                try {
                    topicDao = getDao(Topic.class);
                } catch (java.sql.SQLException e) {
                    e.printStackTrace();
                }
            }
            return topicDao;
        }

        public Dao<Source, Integer> getSourceDao() {
            if (null == sourceDao) {
                try {
                    sourceDao = getDao(Source.class);
                } catch (java.sql.SQLException e) {
                    e.printStackTrace();
                }
            }
            return sourceDao;
        }

        public Dao<ItemMetadata, Integer> getItemMetadataDao() {
            if (null == readNewsDao) {
                try {
                    readNewsDao = getDao(ItemMetadata.class);
                } catch (java.sql.SQLException e) {
                    e.printStackTrace();
                }
            }
            return readNewsDao;
        }

    public Dao<SoapboxMetadata, Integer> getSoapboxMetadataDao() {
        if (null == soapboxMetadataDao) {
            try {
                soapboxMetadataDao = getDao(SoapboxMetadata.class);
            } catch (java.sql.SQLException e) {
                e.printStackTrace();
            }
        }
        return soapboxMetadataDao;
    }


    public Dao<CommentMetadata, Integer> getCommentMetadataDao() {
        if(null == commentMetadataDao){
            try {
                commentMetadataDao = getDao(CommentMetadata.class);
            } catch (java.sql.SQLException e) {
                e.printStackTrace();
            }
        }
        return commentMetadataDao;
    }

    public Dao<EngagementMetadata, Integer> getEngagementMetadataDao() {
        if(null == engagementsDao){
            try {
                engagementsDao = getDao(EngagementMetadata.class);
            } catch (java.sql.SQLException e) {
                e.printStackTrace();
            }
        }
        return engagementsDao;
    }

        /**
         * Drops and recreates Clusters, RelatedItems, Images, Topic and ItemMetadata, erasing
         * their rows, while Source, CommentMetadata, EngagementMetadata and SoapboxMetadata keep
         * their data. The true flag ignores errors from tables that are already gone.
         */
        public void dropAllDao(){
            try {
                TableUtils.dropTable(getConnectionSource(), Clusters.class, true);
                TableUtils.dropTable(getConnectionSource(), RelatedItems.class, true);
                TableUtils.dropTable(getConnectionSource(), Images.class, true);
                TableUtils.dropTable(getConnectionSource(), Topic.class, true);
                TableUtils.dropTable(getConnectionSource(), ItemMetadata.class, true);

                TableUtils.createTable(getConnectionSource(), Clusters.class);
                TableUtils.createTable(getConnectionSource(), RelatedItems.class);
                TableUtils.createTable(getConnectionSource(), Images.class);
                TableUtils.createTable(getConnectionSource(), Topic.class);
                TableUtils.createTable(getConnectionSource(), ItemMetadata.class);

            } catch (java.sql.SQLException e) {
                e.printStackTrace();
            }
        }

        /**
         * The same reset limited to the three cluster tables, leaving topics and item metadata
         * intact.
         */
        public void dropClusterDao(){
            try {
                TableUtils.dropTable(getConnectionSource(), Clusters.class, true);
                TableUtils.dropTable(getConnectionSource(), RelatedItems.class, true);
                TableUtils.dropTable(getConnectionSource(), Images.class, true);

                TableUtils.createTable(getConnectionSource(), Clusters.class);
                TableUtils.createTable(getConnectionSource(), RelatedItems.class);
                TableUtils.createTable(getConnectionSource(), Images.class);

            } catch (java.sql.SQLException e) {
                e.printStackTrace();
            }
        }

        public long getDatabaseSize(){
            Cursor c = getReadableDatabase().rawQuery( "pragma page_size;", null);
            long pageSize = 0;
            long pageCount = 0;
            if (c.moveToFirst()) {
                pageSize = c.getLong(0);
                c.close();
            }
            c = getReadableDatabase().rawQuery("pragma page_count;", null);
            if (c.moveToFirst()) {
                pageCount = c.getLong(0);
                c.close();
            }
            c.close();
            return pageSize*pageCount;
        }

    @Override
    public ConnectionSource getConnectionSource() {
        return super.getConnectionSource();
    }
}
