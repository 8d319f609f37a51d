/*
 * Lists the topics of one stored type from TopicDBAdapter in a RecyclerView, and swaps in an
 * empty-state view when there are none. newInstance puts the type into the arguments, and
 * onCreateView reads it back and builds the views. The list is reloaded from the database on every
 * onResume and whenever the page becomes visible to the user. The fragment also listens for row
 * state changes: it saves the topic's new type and followed flag, then shows the empty view once
 * the adapter reports no rows.
 */
package com.elnovik.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elnovik.R;
import com.elnovik.database.TopicDBAdapter;
import com.elnovik.model.Topic;
import com.elnovik.utilities.Constants;
import com.elnovik.viewadapters.PopularTopicsAdapter;
import com.elnovik.viewadapters.TopicsAdapter;

import java.util.List;

/**
 * Shows the favorite or blocked topics, depending on the topics type argument.
 */
public class TopicsListFragment extends Fragment implements PopularTopicsAdapter.OnTopicStateChangeListener {

    private static final String TAG = TopicsListFragment.class.getCanonicalName();
    private RecyclerView recyclerView;
    private int type;
    private TopicDBAdapter topicDbAdapter;
    private View emptyView;

    public TopicsListFragment() {
    }

    /**
     * The argument key written here must match the key read in onCreateView; if they differ, the
     * type falls back to 0.
     */
    public static TopicsListFragment newInstance(int topicsType) {
        TopicsListFragment fragment = new TopicsListFragment();

        Bundle args = new Bundle();
        args.putInt("toipcs_type", topicsType);
        fragment.setArguments(args);

        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Type 0 selects the favorite empty-state text below; any other value selects the blocked
        // text.
        type = getArguments().getInt("toipcs_type", 0);
        topicDbAdapter = TopicDBAdapter.getInstance(getActivity());
        View view = inflater.inflate(R.layout.fragment_topics_list, container, false);

        emptyView = view.findViewById(R.id.empty_view);
        TextView emptyViewText = (TextView) emptyView.findViewById(R.id.text_empty_title);
        emptyViewText.setText(type == 0 ? R.string.empty_state_my_topics_list_favorite
                : R.string.empty_state_my_topics_list_blocked);
        recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        fillFromDatabase(type);
    }

    /**
     * A null or empty result hides the list and shows the empty view. Otherwise a new
     * TopicsAdapter is built on every reload, with this fragment as its listener, so the rows
     * follow the latest query.
     */
    private void fillFromDatabase(int type) {
        List<Topic> topics = topicDbAdapter.getTopicsByType(type);
        if (topics == null || topics.isEmpty()) {
            recyclerView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
            recyclerView.setAdapter(new TopicsAdapter(getContext(), topics, this));
        }
    }

    @Override
    public void onTopicStateChanged(Topic topic, int newState) {
        topic.setTopicType(newState);
        if (topic.getTopicType() != Constants.FAVOURITE) {
            topic.setFollowed(false);
        } else {
            topic.setFollowed(true);
        }
        topicDbAdapter.updateTopic(topic);

        // Only the empty case is handled here; when rows remain, the list stays as the adapter
        // leaves it.
        if (recyclerView.getAdapter().getItemCount() == 0) {
            emptyView.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // recyclerView stays null until onCreateView has run, so a visibility change before that
        // skips the reload and onResume loads the list instead.
        if (isVisibleToUser && recyclerView != null) {
            fillFromDatabase(type);
        }
    }


}
