/*
 * Profile tab that lists a user's badges once profile data arrives through onUserProfileDataReady.
 * The arguments supply the display name and the own-profile flag. Each data callback clears the
 * container and rebuilds one row per badge that passes the filter, and each row starts a
 * CreateBadgeTask on the thread pool to draw its image. When no row is added, an empty message
 * worded for the user or for another person is shown.
 */
package com.elnovik.grow.userprofile;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.elnovik.R;
import com.elnovik.model.Badge;
import com.elnovik.social.UserProfileManager;
import com.elnovik.tasks.CreateBadgeTask;
import com.elnovik.utilities.UIUtils;

/**
 * Profile tab with the user's badges, one row each, drawn by CreateBadgeTask. The same badges are
 * listed as counted on the tab: owned, superfan only of this app, and dusty ones only for the
 * user's own profile, which also shows the progress to the next level.
 */
public class BadgesFragment
        extends BaseUserProfileFragment {

    /**
     * Set from the arguments; it decides whether dusty badges and next-level progress appear.
     */
    private boolean isCurrentUser;
    private String displayName;
    private ViewGroup badgesContainer;
    private TextView emptyView;

    /**
     * An instance method that builds a separate fragment. Both values go into the arguments so
     * they survive recreation.
     */
    public BadgesFragment newInstance(String displayName, boolean isCurrentUser) {
        BadgesFragment instance = new BadgesFragment();
        Bundle args = new Bundle();
        args.putString("displayName", displayName);
        args.putBoolean("isCurrentUser", isCurrentUser);
        instance.setArguments(args);
        return instance;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments, displayName stays null and isCurrentUser stays false.
        if (getArguments() != null) {
            displayName = getArguments().getString("displayName");
            isCurrentUser = getArguments().getBoolean("isCurrentUser");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_user_profile_badges, container, false);
        badgesContainer = (ViewGroup) v.findViewById(R.id.container);
        emptyView = (TextView) v.findViewById(R.id.empty_view);
        return v;
    }

    @Override
    void onUserProfileDataReady() {
        super.onUserProfileDataReady();

        // With no profile, neither the rows nor the empty view are touched.
        if (userProfile == null) {
            return;
        }

        UserProfileManager userProfileManager = UserProfileManager.getInstance(getActivity());
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        // Clearing first keeps repeated callbacks from stacking duplicate rows.
        badgesContainer.removeAllViews();
        if (userProfile.badges != null) {
            for (Badge badge : userProfile.badges) {
                // Skips badges below level 1, superfan badges the manager refuses for their
                // subsystem, and dusty badges on another user's profile.
                if (badge.ownedLevel < 1
                        || (badge.isSuperFan() && !userProfileManager.canShowSuperfanBadge(badge.getSubsystem()))
                        || (!isCurrentUser && badge.dusty)) {
                    continue;
                }
                // Inflated without attaching, and added with addView only after its text and image
                // task are set up.
                View row = inflater.inflate(R.layout.list_item_profile_badge, badgesContainer, false);
                ImageView image = (ImageView) row.findViewById(R.id.image);
                TextView text = (TextView) row.findViewById(R.id.text);

                // Keeps the first letter and lowercases the rest: READER becomes Reader.
                String name = badge.badgeType.charAt(0) + badge.badgeType.substring(1).toLowerCase();
                String details = getString(R.string.badge_level, badge.ownedLevel);
                // The dusty note takes precedence over progress. Progress appears only on the
                // user's own profile when canShowPoints allows it, as a rounded percentage: 0.456
                // shows 46.
                if (badge.dusty) {
                    details = details + " · " + getString(R.string.badge_dusty);
                } else if (isCurrentUser && badge.canShowPoints()) {
                    details = details + " · " + getString(R.string.badge_next_level_progress,
                            Math.round(badge.getProgress(userProfile) * 100));
                }
                text.setText(UIUtils.getTitleSubtitleSpannable(name, details, true, 1.25f));

                // Each row gets its own task, so images are drawn in parallel off the main thread.
                CreateBadgeTask createBadgeTask = new CreateBadgeTask();
                createBadgeTask.init(image, userProfile, badge, isCurrentUser);
                createBadgeTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                badgesContainer.addView(row);
            }
        }

        // The child count after the loop counts only rows that passed the filter, so a profile
        // whose badges are all filtered out still gets the empty message.
        if (badgesContainer.getChildCount() == 0) {
            emptyView.setText(isCurrentUser ? getString(R.string.no_badges_self) : getString(R.string.no_badges_other, displayName));
            emptyView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.GONE);
        }
    }
}
