/*
 * Fetches topic lists for the current locale in one of two modes: the popular topics from the
 * locale's sections.json, or autocomplete matches for a search string passed as the first
 * parameter. Both answers are JSON string arrays. initTopics turns each name into a Topic, copying
 * type, followed state and locale from the local topic database when it has a topic of that name.
 * A successfully parsed popular list is cached in SharedPreference with a timestamp, and a parse
 * failure removes that cache. Null results go to the listener's onError.
 */
package com.elnovik.tasks;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.elnovik.database.TopicDBAdapter;
import com.elnovik.grow.AnalyticsManager;
import com.elnovik.grow.EventParameter;
import com.elnovik.locale.LocaleManager;
import com.elnovik.locale.SourceLocale;
import com.elnovik.model.Topic;
import com.elnovik.utilities.SharedPreference;
import com.elnovik.utilities.UrlEncoder;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class GetPopularTopicTask extends RetryNetworkTask<String, String, List<Topic>> {

    private final TaskListener<List<Topic>> listener;

    private boolean isSearchTask;
    private TopicDBAdapter topicsDBAdapter;
    /**
     * Set by onCancelled and checked only at the start of doInBackground, so a cancel during the
     * request does not stop it.
     */
    private boolean isTaskCanceled = false;
    /**
     * Kept only so the search analytics event can include the text that was searched.
     */
    private String searchString;


    /**
     * Loads the popular topics, or searches topics when isFromSearch is set.
     *
     * @param mContext - context
     */
    public GetPopularTopicTask(Context mContext, boolean isFromSearch, TaskListener<List<Topic>> listener) {
        super(mContext);
        this.isSearchTask = isFromSearch;
        this.context = mContext;
        this.listener = listener;
        // The topic database adapter is fetched once here and shared by both parse paths.
        topicsDBAdapter = TopicDBAdapter.getInstance(context);
    }

    public GetPopularTopicTask(Context context, TaskListener<List<Topic>> listener) {
        this(context, false, listener);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected List<Topic> doInBackground(String... arg0) {
        List<Topic> list = null;

        if (!isTaskCanceled) {
            SourceLocale src = LocaleManager.getInstance().getCurrentLocale();
            String webServiceUrl = src.getStaticContentHost() + src.configDir() + "/sections.json";
            if (isSearchTask) {
                // Search mode needs at least one string parameter; it replaces the sections.json
                // URL with the URL-encoded autocomplete URL.
                searchString = arg0[0];
                webServiceUrl = src.getStaticContentHost() + "api4/" + src.getSubsystem() + "/autocomplete/" + UrlEncoder.encode(arg0[0]) + ".json";
            }


            String result = execute(webServiceUrl);
            // An empty or absent response leaves list null, which onPostExecute reports as an
            // error.
            if (!TextUtils.isEmpty(result)) {
                list = isSearchTask ? parseSearchResult(result, topicsDBAdapter) : parseTopicsResult(result, topicsDBAdapter);
            }

        }

        return list;
    }

    @Override
    protected void onPostExecute(List<Topic> result) {
        if (listener != null && !isCancelled()) {
            if (result != null) {
                listener.onSuccess(result);
            } else {
                listener.onError();
            }
        }
    }

    /**
     * Returns null on malformed JSON, and in that case also deletes the cached copy. The cache is
     * written only after all names were turned into topics.
     */
    public static List<Topic> parseTopicsResult(@NonNull String result, TopicDBAdapter topicDBAdapter) {
        List<Topic> topics = new ArrayList<>();
        try {

            Type collectionType = new TypeToken<String[]>() {
            }.getType();
            String[] topicsNames = new Gson().fromJson(result, collectionType);

            initTopics(topicDBAdapter, topicsNames, topics);

            SharedPreference.writeString("popular_topics_result", result);
            SharedPreference.writeLong("popular_topic_cache_time", System.currentTimeMillis());
        } catch (JsonSyntaxException e) {
            SharedPreference.removeKey("popular_topics_result");
            topics = null;
        }

        return topics;
    }

    /**
     * Appends to the given list in array order, so duplicate names give duplicate topics. Names
     * unknown to the database get type -1 and the current locale's language, and their followed
     * state is left at the Topic default.
     */
    public static void initTopics(TopicDBAdapter topicDBAdapter, String[] topicsNames, List<Topic> topics) {
        for (String topicName : topicsNames) {
            Topic topic = new Topic();
            topic.setTopicName(topicName);
            Topic existingTopic = topicDBAdapter.getTopicsByName(topicName);
            if (existingTopic != null) {
                topic.setTopicType(existingTopic.getTopicType());
                topic.setFollowed(existingTopic.isFollowed());
                topic.setLocale(existingTopic.getLocale());
            } else {
                topic.setTopicType(-1);
                topic.setLocale(LocaleManager.getInstance().getCurrentLocale().getLang());

            }

            topics.add(topic);
        }
    }

    /**
     * Unlike the popular path, search results are never cached. Any exception, including a parse
     * error, turns the result into null.
     */
    private List<Topic> parseSearchResult(String result, TopicDBAdapter topicDBAdapter) {
        List<Topic> list = null;

        if (!TextUtils.isEmpty(result)) {
            try {
                list = new ArrayList<>();

                Type collectionType = new TypeToken<String[]>() {
                }.getType();
                String[] topicsNames = new Gson().fromJson(result, collectionType);

                // The analytics event is logged before any topics are built, with the count of
                // names the server returned.
                AnalyticsManager.log("User searched for topics", EventParameter.from("Number of search results", topicsNames.length), EventParameter.from("Search string", searchString));
                initTopics(topicDBAdapter, topicsNames, list);
            } catch (Exception e) {
                e.printStackTrace();
                list = null;
            }
        }

        return list;
    }

    @Override
    protected void onCancelled() {
        // Records the cancel so that a task not yet started skips its request.
        isTaskCanceled = true;
        super.onCancelled();
    }

}
