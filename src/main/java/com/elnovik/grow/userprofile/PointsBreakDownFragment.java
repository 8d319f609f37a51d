/*
 * Shows the current user profile's points as three labelled counts: editing, commenting and
 * reading points. It inherits the data flow from BaseUserProfileFragment, so it only caches the
 * three text views when the view is created. It fills them each time the base class reports that
 * data is ready.
 */
package com.elnovik.grow.userprofile;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elnovik.R;
import com.elnovik.utilities.UIUtils;

public class PointsBreakDownFragment
        extends BaseUserProfileFragment {

    private boolean isCurrentUser;
    private TextView taggingText;
    private TextView readingText;
    private TextView upvotesText;

    /**
     * This is an instance method that builds a separate fragment carrying the flag in its
     * arguments, which onCreate reads back. When the fragment is made with the plain constructor,
     * as the pager adapter does, there are no arguments and the flag stays false.
     */
    public PointsBreakDownFragment newInstance(boolean isCurrentUser) {
        PointsBreakDownFragment instance = new PointsBreakDownFragment();
        Bundle args = new Bundle();
        args.putBoolean("isCurrentUser",isCurrentUser);
        instance.setArguments(args);
        return instance;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            isCurrentUser = getArguments().getBoolean("isCurrentUser");
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The cached text views are what onUserProfileDataReady writes into.
        View v = inflater.inflate(R.layout.fragment_user_porfile_points, container, false);
        taggingText = (TextView) v.findViewById(R.id.tags_pts);
        readingText = (TextView) v.findViewById(R.id.comments_pts);
        upvotesText = (TextView) v.findViewById(R.id.upvotes_pts);
        return v;
    }

    @Override
    void onUserProfileDataReady() {
        super.onUserProfileDataReady();

        // Without a profile the three texts keep whatever they showed before.
        if (userProfile == null) {
            return;
        }

        String tagging = getString(R.string.popular_tags);
        String upvotes = getString(R.string.comment_upvotes);
        String reading = getString(R.string.reading_articles);

        // The tags row shows editingPoints. The upvotes row shows commentingPoints and the
        // comments_pts view shows readingPoints. Each count and its label go through the same
        // helper with identical arguments.
        taggingText.setText(UIUtils.getCountAndTextSpannable(
                userProfile.editingPoints,
                tagging,
                true,
                1.5f
        ));

        upvotesText.setText(UIUtils.getCountAndTextSpannable(
                userProfile.commentingPoints,
                upvotes,
                true,
                1.5f
        ));

        readingText.setText(UIUtils.getCountAndTextSpannable(
                userProfile.readingPoints,
                reading,
                true,
                1.5f
        ));
    }
}
