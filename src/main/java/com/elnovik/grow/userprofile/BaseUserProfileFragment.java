/*
 * Receives a user profile and its engagement list through the local broadcast "EVENT_UP_DATA" and
 * keeps them in two fields that subclasses read. It also saves them in the instance state bundle
 * and restores them from it. Each time new data arrives or state is restored, it calls the
 * onUserProfileDataReady hook so a subclass can bind its views. The receiver is registered in
 * onCreate and removed in onDestroy, so it stays registered for the whole life of the fragment.
 */
package com.elnovik.grow.userprofile;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;

import com.elnovik.model.UserEngagement;
import com.elnovik.model.UserProfile;
import com.elnovik.utilities.CommonUtilities;
import com.elnovik.utilities.LogUtils;

import java.util.ArrayList;

public class BaseUserProfileFragment
        extends Fragment {

    /**
     * Package-private so subclasses can read it; set by the receiver or by restored state, and
     * null until one of them supplies a value.
     */
    UserProfile userProfile;
    ArrayList<UserEngagement> userEngagements;

    /**
     * called to set the data to the associated views
     */
    void onUserProfileDataReady() {

    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registering in onCreate rather than onResume means broadcasts sent while the fragment is
        // paused still update the fields.
        IntentFilter intentFilter = new IntentFilter("EVENT_UP_DATA");
        LocalBroadcastManager.getInstance(getActivity())
                             .registerReceiver(receiver, intentFilter);
    }

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("EVENT_UP_DATA")) {
                // When the fragment is detached or its activity is destroyed, the data is dropped
                // and the fields keep their previous values.
                if (isAdded() && !CommonUtilities.isActivityDestroyed(getActivity())) {
                    userProfile = intent.getExtras().getParcelable("bundle_up");
                    userEngagements = intent.getExtras().getParcelableArrayList("bundle_engagements");
                    onUserProfileDataReady();
                } else {
                    LogUtils.LOGW("WARNING", "BroadcastReceiver while fragment detached");
                }
            }
        }
    };

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // A restored bundle takes priority; otherwise, any data already held by this instance is
        // bound again into the new views.
        if (savedInstanceState != null) {
            userProfile = savedInstanceState.getParcelable("bundle_up");
            userEngagements = savedInstanceState.getParcelableArrayList("bundle_engagements");
            onUserProfileDataReady();
        } else if (userProfile != null || userEngagements != null) {
            onUserProfileDataReady();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(receiver);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Null values are not written, so on restore the matching key is absent and the field
        // becomes null again.
        if (userProfile != null) {
            outState.putParcelable("bundle_up",userProfile);
        }
        if (userEngagements != null) {
            outState.putParcelableArrayList("bundle_engagements",userEngagements);
        }
    }
}
