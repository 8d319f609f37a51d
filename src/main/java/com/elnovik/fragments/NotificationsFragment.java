/*
 * Builds one list of notification rows from the user's engagements and from clusters, which
 * GetNotificationDataTask fetches together. onCreateView shows any answer DataManager kept from an
 * earlier fetch and starts a new fetch. Each fresh answer is stored back into DataManager and
 * replaces the rows. Showing the tab again triggers another fetch, hiding it marks engagements
 * seen, and a running task blocks a second one.
 */
package com.elnovik.fragments;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.elnovik.R;
import com.elnovik.data.DataManager;
import com.elnovik.model.Clusters;
import com.elnovik.model.UserEngagement;
import com.elnovik.social.UserProfileManager;
import com.elnovik.tasks.GetNotificationDataTask;
import com.elnovik.tasks.GetUserProfileTask;
import com.elnovik.tasks.TaskListener;
import com.elnovik.utilities.CommonUtilities;
import com.elnovik.viewadapters.NotificationsAdapter;
import com.elnovik.viewadapters.v2.recyclermodels.NotificationRecyclerViewModel;
import com.elnovik.views.DividerItemDecoration;

import java.util.ArrayList;
import java.util.List;

/**
 * The Notifications tab: the user's engagements (replies, votes, tags, badges...) followed by the
 * articles sent as notifications. The last answer is kept in DataManager and shown at once; each
 * time the tab is shown the data is fetched again. Leaving the tab marks the engagements seen.
 */
public class NotificationsFragment extends Fragment {

    private RecyclerView mRecyclerView;
    private View emptyView;
    private NotificationsAdapter mAdapter;
    /**
     * The latest task, kept so a running one blocks a second fetch and can be cancelled when the
     * view goes.
     */
    private GetNotificationDataTask<GetNotificationDataTask.NotificationsResponse> task;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_user_porfile_notifications, container, false);
        emptyView = v.findViewById(R.id.empty_view);
        mRecyclerView = (RecyclerView) v.findViewById(R.id.recycler_view);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        mAdapter = new NotificationsAdapter(getActivity());
        mRecyclerView.setAdapter(mAdapter);
        // Divider lines start this far in, the value CommonUtilities.getSizeInDp returns for 76.
        int start = CommonUtilities.getSizeInDp(getActivity(), 76);
        mRecyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), LinearLayoutManager.VERTICAL, start, false));

        // Cached rows appear immediately while the fetch below refreshes them.
        GetNotificationDataTask.NotificationsResponse cached = DataManager.getInstance().getNotificationData();
        if (cached != null) {
            showData(cached);
        }
        fetchData();
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rows clicked elsewhere are redrawn with their new state.
        mAdapter.notifyDataSetChanged();
    }

    /**
     * onHiddenChanged fires only on show or hide transactions, not when the view is first created,
     * so the first fetch comes from onCreateView.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (hidden) {
            UserProfileManager.getInstance(getContext()).markEngagementsAsSeen();
        } else {
            fetchData();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // cancel(true) also interrupts the worker thread if the task is already running.
        if (task != null) {
            task.cancel(true);
        }
    }

    private void fetchData() {
        // A task that is still running is kept instead of starting a parallel request; a finished
        // one is replaced.
        if (task != null && task.getStatus() == AsyncTask.Status.RUNNING) {
            return;
        }
        task = new GetNotificationDataTask<>(getActivity(),
                new TaskListener<GetNotificationDataTask.NotificationsResponse>() {
                    @Override
                    public void onSuccess(GetNotificationDataTask.NotificationsResponse result) {
                        // Stored even when the fragment is no longer added, so the next
                        // onCreateView can show it at once.
                        DataManager.getInstance().storeNotificationData(result);
                        if (isAdded()) {
                            showData(result);
                        }
                    }

                    @Override
                    public void onError() {
                        // The empty view replaces the list only when nothing is shown yet, so
                        // earlier cached rows stay on screen after a failed refresh.
                        if (isAdded() && mAdapter.getItemCount() == 0) {
                            mRecyclerView.setVisibility(View.GONE);
                            emptyView.setVisibility(View.VISIBLE);
                        }
                    }
                },
                new GetNotificationDataTask.Mapper<GetNotificationDataTask.NotificationsResponse>() {
                    @Override
                    public GetNotificationDataTask.NotificationsResponse map(GetUserProfileTask.Response engagementResponse, List<Clusters> clusters) {
                        GetNotificationDataTask.NotificationsResponse response = new GetNotificationDataTask.NotificationsResponse();
                        // A missing engagement answer leaves profile, engagements and inFeeds
                        // null, and the list then holds only the clusters.
                        if (engagementResponse != null) {
                            response.userProfile = engagementResponse.userProfile;
                            response.engagements = engagementResponse.engagements;
                            response.inFeeds = engagementResponse.inFeeds;
                        }
                        response.clusters = clusters;
                        return response;
                    }
                });
        // The thread pool keeps this fetch from waiting behind other AsyncTasks queued on the
        // default serial executor.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void showData(GetNotificationDataTask.NotificationsResponse data) {
        // Engagement rows come first, then cluster rows, each in the order received; either list
        // may be null and is then skipped.
        List<NotificationRecyclerViewModel<?, RecyclerView.ViewHolder>> models = new ArrayList<>();
        if (data.engagements != null) {
            for (UserEngagement engagement : data.engagements) {
                addModel(models, NotificationRecyclerViewModel.createModel(getActivity(), engagement, data.userProfile));
            }
        }
        if (data.clusters != null) {
            for (Clusters cluster : data.clusters) {
                addModel(models, NotificationRecyclerViewModel.createModel(getActivity(), cluster, data.userProfile));
            }
        }
        mAdapter.setData(models);

        if (models.isEmpty()) {
            mRecyclerView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.GONE);
            mRecyclerView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The model arrives as a raw type, so adding it to the typed list needs the unchecked
     * suppression.
     */
    @SuppressWarnings("unchecked")
    private void addModel(List<NotificationRecyclerViewModel<?, RecyclerView.ViewHolder>> models, NotificationRecyclerViewModel model) {
        // Types the list cannot show come back as null and are left out.
        if (model != null) {
            models.add(model);
        }
    }
}
