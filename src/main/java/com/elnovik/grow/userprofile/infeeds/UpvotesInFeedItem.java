/*
 * In-feed card whose title shows the points the user's comments earned, taken from the profile's
 * commentingPoints, with a fixed description. Type 3007 identifies it to the feed, and its shown
 * event carries the label Upvotes.
 */
package com.elnovik.grow.userprofile.infeeds;

import android.content.Context;

import com.elnovik.R;
import com.elnovik.grow.AnalyticsManager;
import com.elnovik.grow.EventParameter;
import com.elnovik.model.InFeed;
import com.elnovik.model.UserProfile;

/**
 * In-feed card with the points the user's comments earned through upvotes.
 */
public class UpvotesInFeedItem extends InFeedItem {

    public UpvotesInFeedItem(UserProfile userProfile, InFeed inFeed) {
        super(userProfile, inFeed);
    }

    @Override
    String getTitle(Context c) {
        // commentingPoints is read when the title is built.
        return c.getString(R.string.infeed_upvotes_title, userProfile.commentingPoints);
    }

    @Override
    String getDescription(Context c) {
        return c.getString(R.string.infeed_upvotes_desc);
    }

    @Override
    public int getType() {
        return 3007;
    }

    @Override
    protected void logAnalyticEvent() {
        AnalyticsManager.log("In feed item shown", EventParameter.from("Type", "Upvotes"));
    }
}
