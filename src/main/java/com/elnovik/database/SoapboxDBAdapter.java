/*
 * Wraps the SoapboxMetadata DAO in insert, update, lookup and upsert calls, reporting SQL failures
 * to Crashlytics and otherwise swallowing them. getInstance hands out one process-wide instance,
 * and every instance reaches the database through a static helper.
 */
package com.elnovik.database;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v4.util.LongSparseArray;

import com.crashlytics.android.Crashlytics;
import com.j256.ormlite.dao.Dao;
import com.elnovik.model.SoapboxMetadata;

import java.sql.SQLException;
import java.util.List;

public class SoapboxDBAdapter {

    private static SoapboxDBAdapter instance=null;
    private static OrmDatabaseHelper helper=null;

   public static SoapboxDBAdapter getInstance(Context ctx){
       if(instance==null){
           instance = new SoapboxDBAdapter(ctx.getApplicationContext());
       }
       return instance;
   }

    public SoapboxDBAdapter(Context ctx) {
        // Each construction replaces the static helper shared by all instances, so the singleton
        // uses whichever helper was built last.
        helper = new OrmDatabaseHelper(ctx.getApplicationContext());
    }

    private OrmDatabaseHelper getHelper(){
        return helper;
    }

    public void insert(SoapboxMetadata soapboxMetadata){
        try {
            getHelper().getSoapboxMetadataDao().create(soapboxMetadata);
        } catch (SQLException e) {
            Crashlytics.logException(e);
            e.printStackTrace();
        }
    }

    public void update(SoapboxMetadata soapboxMetadata){
        try {
            getHelper().getSoapboxMetadataDao().update(soapboxMetadata);
        } catch (SQLException e) {
            Crashlytics.logException(e);
            e.printStackTrace();
        }
    }

    @Nullable
    public SoapboxMetadata get(int id){
        SoapboxMetadata soapboxMetadata = null;
        try {
            Dao<SoapboxMetadata, Integer> soapboxMetadataDao = getHelper().getSoapboxMetadataDao();
            soapboxMetadata = soapboxMetadataDao.queryForId(id);
        } catch (SQLException e) {
            Crashlytics.logException(e);
            e.printStackTrace();
        }
        return soapboxMetadata;
    }

    /**
     * Keys rows by serverId rather than id, so rows sharing a serverId leave only the last one
     * read. A failed query gives an empty array, not null.
     */
    public LongSparseArray<SoapboxMetadata> getAll(){
        try {
            Dao<SoapboxMetadata, Integer> soapboxMetadataDao = getHelper().getSoapboxMetadataDao();
            List<SoapboxMetadata> list = soapboxMetadataDao.queryForAll();
            if(list!=null){
                LongSparseArray<SoapboxMetadata> sparse = new LongSparseArray<>(list.size());
                for (int i = 0; i < list.size(); i++) {
                    sparse.put(list.get(i).serverId, list.get(i));
                }
                return sparse;
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return new LongSparseArray<>();
    }

    public void updateOrInsert(SoapboxMetadata soapboxMetadata){
        // Existence is judged by id, and a failed lookup also counts as missing, which leads to an
        // insert.
        if (get(soapboxMetadata.id) == null) {//didnt exist already
            insert(soapboxMetadata);
        } else {
            update(soapboxMetadata);
        }
    }

    /**
     * Applies the same id-based insert-or-update to each element in list order; a null list
     * throws.
     */
    public void updateOrInsertAll(List<SoapboxMetadata> soapboxMetadatas){
        SoapboxMetadata soapboxMetadata;
        for (int i = 0; i < soapboxMetadatas.size(); i++) {
            soapboxMetadata = soapboxMetadatas.get(i);
            if (get(soapboxMetadata.id) == null) {//didnt exist already
                insert(soapboxMetadata);
            } else {
                update(soapboxMetadata);
            }
        }
    }
}
