/*
 * Lists the profile's engagements as notification rows, or an empty view when there are none. It
 * inherits the broadcast, restore and save flow from BaseUserProfileFragment. When data arrives,
 * it turns each engagement and the profile into a row model and hands the list to the adapter, and
 * onResume refreshes the adapter.
 */
package com.elnovik.grow.userprofile;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.elnovik.R;
import com.elnovik.model.UserEngagement;
import com.elnovik.utilities.CommonUtilities;
import com.elnovik.viewadapters.NotificationsAdapter;
import com.elnovik.viewadapters.v2.recyclermodels.NotificationRecyclerViewModel;
import com.elnovik.views.DividerItemDecoration;

import java.util.ArrayList;
import java.util.List;

public class UserProfileNotificationsFragment
        extends BaseUserProfileFragment {

    private boolean isCurrentUser;

    private String displayName;

    private RecyclerView mRecyclerView;

    private NotificationsAdapter mUserProfileAdapter;

    private LinearLayoutManager mLinearLayoutManager;

    private View emptyView;

    /**
     * This is an instance method; it returns a separate fragment whose arguments carry the display
     * name and flag, which onCreate reads back.
     */
    public UserProfileNotificationsFragment newInstance(String displayName,boolean isCurrentUser) {
        UserProfileNotificationsFragment instance = new UserProfileNotificationsFragment();
        Bundle args = new Bundle();
        args.putString("displayName", displayName);
        args.putBoolean("isCurrentUser",isCurrentUser);
        instance.setArguments(args);
        return instance;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            displayName = getArguments().getString("displayName");
            isCurrentUser = getArguments().getBoolean("isCurrentUser");
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_user_porfile_notifications, container, false);
        emptyView = v.findViewById(R.id.empty_view);
        mRecyclerView = (RecyclerView) v.findViewById(R.id.recycler_view);
        mLinearLayoutManager = new LinearLayoutManager(getActivity());
        mUserProfileAdapter = new NotificationsAdapter(getActivity());
        mRecyclerView.setLayoutManager(mLinearLayoutManager);
        mRecyclerView.setAdapter(mUserProfileAdapter);
        // The 76 value is converted by getSizeInDp and used as the start inset of each divider
        // line.
        int start = CommonUtilities.getSizeInDp(getActivity(), 76);
        mRecyclerView.addItemDecoration(new DividerItemDecoration(getActivity(),LinearLayoutManager.VERTICAL,start,false));
        return v;
    }

    @Override
    void onUserProfileDataReady() {
        super.onUserProfileDataReady();
        // handle empty view visibility
        if (userEngagements == null || userEngagements.isEmpty()) {
            mRecyclerView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        } else {
            List<NotificationRecyclerViewModel<?, RecyclerView.ViewHolder>> models = new ArrayList<>();
            for (UserEngagement engagement : userEngagements) {
                // createModel can return null, and those engagements are left out. If every one is
                // left out, the list is shown with no rows instead of the empty view.
                NotificationRecyclerViewModel model = NotificationRecyclerViewModel.createModel(getActivity(), engagement, userProfile);
                if (model != null) models.add(model);
            }
            mUserProfileAdapter.setData(models);
            emptyView.setVisibility(View.GONE);
            mRecyclerView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Forces a full rebind of the rows each time the fragment returns to the foreground.
        mUserProfileAdapter.notifyDataSetChanged();
    }

    @Override
    public void onPause() {
        super.onPause();
    }
}
