/*
 * Shows popular topics in a RecyclerView so the user can pick which to follow. While the
 * "popular_topic_cache_time" window is still open it parses the raw response kept in shared
 * preferences; otherwise it starts a GetPopularTopicTask if the network is available.
 * fillPopularTopics runs from onCreateView and again each time the fragment becomes visible, and
 * every run installs a new adapter. When the user toggles a topic in the adapter, the new state is
 * set on the Topic and written through TopicDBAdapter.
 */
package com.elnovik.fragments;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.elnovik.R;
import com.elnovik.database.TopicDBAdapter;
import com.elnovik.model.Topic;
import com.elnovik.tasks.GetPopularTopicTask;
import com.elnovik.tasks.TaskListener;
import com.elnovik.utilities.CacheUtil;
import com.elnovik.utilities.CommonUtilities;
import com.elnovik.utilities.LogUtils;
import com.elnovik.utilities.NetworkUtil;
import com.elnovik.utilities.SharedPreference;
import com.elnovik.viewadapters.PopularTopicsAdapter;

import java.util.List;

/**
 * Fragment that renders UI for letting user select topics from recommended popular topics
 */
public class PopularTopicsListFragment extends Fragment implements PopularTopicsAdapter.OnTopicStateChangeListener {
    private static final String TAG = PopularTopicsListFragment.class.getCanonicalName();
    private RecyclerView recyclerView;
    private TopicDBAdapter topicDbAdapter;
    /**
     * Holds the latest fetch so that a new fetch can cancel one that is still running.
     */
    private GetPopularTopicTask popularTopicTask;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        topicDbAdapter = TopicDBAdapter.getInstance(getActivity());
        View view = inflater.inflate(R.layout.fragment_topics_list, container, false);
        recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        fillPopularTopics();
        return view;
    }

    private void fillPopularTopics() {
        // The expiry is checked here and again in getCachedTopics. A null result from the cache
        // (expired in between, missing or empty stored string, or a null parse) falls back to a
        // network fetch.
        if (!CacheUtil.isCacheExpired("popular_topic_cache_time")) {
            List<Topic> popularTopics = getCachedTopics();
            if (popularTopics != null) {
                recyclerView.setAdapter(new PopularTopicsAdapter(getContext(), popularTopics, PopularTopicsListFragment.this));
            } else {
                fetchTopics();
            }
        } else {
            fetchTopics();
        }
    }

    private void fetchTopics() {
        if (NetworkUtil.isNetworkAvailable(getActivity())) {
            // Only a task still in the RUNNING state is cancelled; a finished or pending one is
            // simply replaced by the new task.
            if (popularTopicTask != null && popularTopicTask.getStatus().equals(AsyncTask.Status.RUNNING)) {
                popularTopicTask.cancel(true);
                popularTopicTask = null;
            }

            popularTopicTask = new GetPopularTopicTask(getActivity(),
                    false, new TaskListener<List<Topic>>() {
                @Override
                public void onSuccess(List<Topic> result) {
                    // The result can arrive after the user has left the screen. This guard stops
                    // it from touching a detached fragment or a destroyed activity.
                    if (CommonUtilities.isActivityDestroyed(getActivity()) || !isAdded()) {
                        return;
                    }
                    recyclerView.setAdapter(new PopularTopicsAdapter(getContext(), result, PopularTopicsListFragment.this));
                }

                @Override
                public void onError() {
                    // Failures are only logged, so the list keeps its previous adapter or stays
                    // empty.
                    LogUtils.LOGI(TAG, "popularTopicTask onError");
                }
            });
            popularTopicTask.execute();
        } else {
            // Without a network nothing is fetched. The snackbar anchors on recyclerView, which
            // onCreateView sets before fillPopularTopics runs.
            Snackbar.make(recyclerView, R.string.connection_error, Snackbar.LENGTH_LONG).show();
        }
    }

    @Nullable
    public List<Topic> getCachedTopics() {
        List<Topic> popularTopics = null;
        if (!CacheUtil.isCacheExpired("popular_topic_cache_time")) {
            String cachedResult = SharedPreference.readString("popular_topics_result", null);
            if (!TextUtils.isEmpty(cachedResult)) {
                // The stored raw response is parsed with the task's own parser, so cached and
                // fresh results produce the same Topic objects.
                popularTopics = GetPopularTopicTask.parseTopicsResult(cachedResult, TopicDBAdapter.getInstance(getActivity()));
            }
        }
        return popularTopics;

    }

    @Override
    public void onTopicStateChanged(Topic topic, int state) {
        // State 0 means followed, and any other state means not followed; the state itself is also
        // stored as the topic type. For example, state 0 gives followed true and type 0, while
        // state 2 gives followed false and type 2.
        topic.setTopicType(state);
        topic.setFollowed(state == 0);
        TopicDBAdapter.getInstance(getActivity()).updateOrCreate(topic.getTopicName(), topic.isFollowed(), topic.getTopicType());
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // This hint can arrive before onCreateView. The null check skips filling until the view
        // exists, and onCreateView fills the list itself.
        if (isVisibleToUser && recyclerView != null) {
            fillPopularTopics();
        }
    }
}
