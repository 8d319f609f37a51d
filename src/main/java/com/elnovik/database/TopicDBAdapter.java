/*
 * Reads and writes Topic rows through the shared OrmLite helper, scoping most queries and the
 * delete to the language reported by LocaleManager. Callers get one instance from getInstance.
 * updateOrCreate combines the name lookup with an update or an insert, and initTopicsLocale stamps
 * one locale on every row. Failures are printed, mostly reported to Crashlytics, and turned into
 * null or empty results rather than thrown.
 */
package com.elnovik.database;

import android.content.Context;
import android.text.TextUtils;

import com.crashlytics.android.Crashlytics;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.stmt.Where;
import com.elnovik.locale.LocaleManager;
import com.elnovik.model.Topic;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class  TopicDBAdapter {
    private static TopicDBAdapter instance=null;
    private static OrmDatabaseHelper helper=null;

    public static TopicDBAdapter getInstance(Context ctx){
        if(instance==null){
            instance = new TopicDBAdapter(ctx.getApplicationContext());
        }
        return instance;
    }

    public TopicDBAdapter(Context ctx) {
        // As in the other adapters, constructing replaces the static helper that all instances
        // share.
        helper = new OrmDatabaseHelper(ctx.getApplicationContext());
    }

    private OrmDatabaseHelper getHelper(){
        return helper;
    }

    public void addTopic(Topic mTopic){
        try {
            getHelper().getTopicDao().create(mTopic);
        } catch (SQLException e) {
            Crashlytics.logException(e);
            e.printStackTrace();
        }
    }

    /**
     * For example, with the current language "en" and no "en" row named topicName, a new row is
     * inserted even if rows with that name exist for other languages.
     */
    public void updateOrCreate(String topicName, boolean isFollowed, int type) {
        // The lookup is limited to the current locale, so rows for other languages stay untouched.
        Topic topic = getTopicsByName(topicName);
        if (topic != null) {
            topic.setLocale(getCurrentLocale());
            topic.setFollowed(isFollowed);
            topic.setTopicType(type);
            updateTopic(topic);
        } else { //no previous configuration for this locale
            Topic topic1 = new Topic();
            topic1.setTopicName(topicName);
            topic1.setFollowed(isFollowed);
            topic1.setTopicType(type);
            topic1.setLocale(getCurrentLocale());
            addTopic(topic1);
        }
    }

    public void updateTopic(Topic mTopic){
        try {
            getHelper().getTopicDao().update(mTopic);
        } catch (SQLException e) {
            Crashlytics.logException(e);
            e.printStackTrace();
        }
    }

    public void deleteByTopicName(String topic){
        try {
            DeleteBuilder<Topic, Integer> deleteBuilder = getHelper().getTopicDao().deleteBuilder();
            // Bound arguments keep the name and locale out of the SQL text. Only rows matching
            // both are deleted, so the same topic in other languages remains.
            SelectArg selectArg = new SelectArg();
            selectArg.setValue(topic);
            SelectArg localeArg = new SelectArg();
            localeArg.setValue(getCurrentLocale());
            deleteBuilder.where().eq("topicName", selectArg).and().eq("locale", localeArg);
            getHelper().getTopicDao().delete(deleteBuilder.prepare());
        } catch (SQLException e) {
            Crashlytics.logException(e);
            e.printStackTrace();
        }
    }

    /**
     * Limited to the current locale. Returns the first matching row, or null when there is none or
     * the query fails.
     */
    public Topic getTopicsByName(String topicName){
        Dao<Topic, Integer> mTopicDao = getHelper().getTopicDao();
        QueryBuilder<Topic, Integer> queryBuilder = mTopicDao.queryBuilder();
        List<Topic> mTopics = null;
        try {
            SelectArg nameArg = new SelectArg();
            nameArg.setValue(topicName);
            SelectArg localeArg = new SelectArg();
            localeArg.setValue(getCurrentLocale());
            queryBuilder.where().eq("topicName", nameArg).and().eq("locale", localeArg);
            mTopics = mTopicDao.query(queryBuilder.prepare());
            if (mTopics != null && !mTopics.isEmpty()) {
                return mTopics.get(0);
            }
        } catch (SQLException e) {
            Crashlytics.logException(e);
            e.printStackTrace();
        }
        return null;
    }
    public List<Topic> getAllTopics(){
        // Returns null when the query fails, whereas the type-list, followed and blocked lookups
        // return an empty list.
        List<Topic> mTopics = null;
        try {
            Dao<Topic, Integer> mTopicDao = getHelper().getTopicDao();
            QueryBuilder<Topic, Integer> queryBuilder = mTopicDao.queryBuilder();
            SelectArg localeArg = new SelectArg();
            localeArg.setValue(getCurrentLocale());
            queryBuilder.where().eq("locale", localeArg);
            mTopics = getHelper().getTopicDao().query(queryBuilder.prepare());
        } catch (SQLException e) {
            Crashlytics.logException(e);
            e.printStackTrace();
        }
        return mTopics;
    }

    /**
     * Also returns null on failure.
     */
    public List<Topic>  getTopicsByType(int iTopicType){
        List<Topic> mTopics = null;
        Dao<Topic, Integer> mTopicDao = getHelper().getTopicDao();
        QueryBuilder<Topic, Integer> queryBuilder = mTopicDao.queryBuilder();
        Where<Topic, Integer> where = queryBuilder.where();
        try {
            where.eq("topicType", iTopicType).and().eq("locale", getCurrentLocale());
            mTopics = mTopicDao.query(queryBuilder.prepare());
        } catch (SQLException e) {
            Crashlytics.logException(e);
            e.printStackTrace();
        }
        return mTopics;
    }

    /**
     * Matches rows whose type equals any listed value within the current locale.
     */
    public List<Topic> getTopicsByTypeIn(List<Integer> iTopicTypes){
        List<Topic> mTopics = new ArrayList<>();
        Dao<Topic, Integer> mTopicDao = getHelper().getTopicDao();
        QueryBuilder<Topic, Integer> queryBuilder = mTopicDao.queryBuilder();
        Where<Topic, Integer> where = queryBuilder.where();
        try {
            where.in("topicType", iTopicTypes).and().eq("locale", getCurrentLocale() );
            mTopics = mTopicDao.query(queryBuilder.prepare());
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return mTopics;
    }

    public List<Topic> getFollowedTopics() {
        List<Topic> mTopics = new ArrayList<>();
        Dao<Topic, Integer> mTopicDao = getHelper().getTopicDao();
        QueryBuilder<Topic, Integer> queryBuilder = mTopicDao.queryBuilder();
        Where<Topic, Integer> where = queryBuilder.where();
        try {
            where.eq("followed", true).and().eq("locale", getCurrentLocale() );
            mTopics = mTopicDao.query(queryBuilder.prepare());
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return mTopics;
    }

    public List<String> getBlockedTopicName(){
        List<String> mTopicNames = new ArrayList<>();
        Dao<Topic, Integer> mTopicDao = getHelper().getTopicDao();
        try {
            // Raw SQL with the locale as a bound argument. Each result row is a string array whose
            // first entry is topicName, the only column selected.
            GenericRawResults<String[]> rawResults = mTopicDao.queryRaw("select topicName from Topic where topicType in(1, 4) and locale = ?", getCurrentLocale());
            List<String[]> topics = rawResults.getResults();
            for(String[] s:topics){
                mTopicNames.add(s[0]);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return mTopicNames;
    }

    private String getCurrentLocale() {
        // A null or empty language becomes "", matching the default the upgrade gave old locale
        // columns.
        String lang = LocaleManager.getInstance().getCurrentLocale().getLang();
        if (TextUtils.isEmpty(lang))
            lang = "";
        return lang;
    }

    /**
     * There is no where clause, so every row in Topic gets def as its locale, including rows
     * already tagged with another language.
     */
    public void initTopicsLocale(String def) {
        try {
            UpdateBuilder<Topic, Integer> updateBuilder = getHelper().getTopicDao().updateBuilder();
            updateBuilder.updateColumnValue("locale", def);
            updateBuilder.update();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public static boolean sameTopicLists(List<Topic> listA, List<Topic> listB) {
        if (listA == null || listB == null) {
            return true;
        } else if (listA.size() != listB.size()) {
            return false;
        } else {
            Iterator<Topic> iterator = listA.iterator();
            while (iterator.hasNext()) {
                Topic aTopic = iterator.next();
                if (!listB.contains(aTopic))
                    return false;
            }
            return true;
        }
    }
}
