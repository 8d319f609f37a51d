package com.elnovik.database;

import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashSet;
import java.util.Set;

/** Upgrading an old install's database keeps every later schema step. */
@RunWith(RobolectricTestRunner.class)
public class OrmDatabaseHelperTest {

    private static Set<String> columns(SQLiteDatabase db, String table) {
        Set<String> names = new HashSet<>();
        try (Cursor c = db.rawQuery("PRAGMA table_info(" + table + ")", null)) {
            while (c.moveToNext()) {
                names.add(c.getString(c.getColumnIndex("name")).toLowerCase());
            }
        }
        return names;
    }

    @Test
    public void upgradeFromVersion4AddsEveryLaterColumnAndTable() {
        // The tables of a version 4 install, with the columns the later steps alter.
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(
                RuntimeEnvironment.getApplication().getDatabasePath("v4.sqlite"), null);
        old.execSQL("create table clusters (id INTEGER PRIMARY KEY)");
        old.execSQL("create table relateditems (id INTEGER PRIMARY KEY, isReadLater INTEGER)");
        old.execSQL("create table images (id INTEGER PRIMARY KEY)");
        old.execSQL("create table topic (id INTEGER PRIMARY KEY, locale STRING)");
        old.execSQL("create table source (id INTEGER PRIMARY KEY)");
        old.execSQL("create table ReadNews (id INTEGER PRIMARY KEY, locale STRING)");
        // The user_version of 4 is what the helper compares with 13 to choose the upgrade path;
        // closing the database releases it before the helper opens the same file.
        old.setVersion(4);
        old.close();

        SQLiteDatabase db = new OrmDatabaseHelper(RuntimeEnvironment.getApplication(), "v4.sqlite", 13).getWritableDatabase();
        assertTrue(columns(db, "relateditems").contains("proprietarycontent"));
        assertTrue(columns(db, "commentmetadata").contains("type"));
        assertTrue(columns(db, "itemmetadata").contains("activetag"));
        assertTrue(columns(db, "topic").contains("followed"));
        // A non-empty column set shows the table was created by the upgrade.
        assertTrue(!columns(db, "soapboxmetadata").isEmpty());
        assertTrue(!columns(db, "engagementmetadata").isEmpty());
    }
}
