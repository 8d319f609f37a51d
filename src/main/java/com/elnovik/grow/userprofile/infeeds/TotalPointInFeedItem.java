/*
 * In-feed card whose title shows the profile's totalPoints, with a fixed description. Type 3005
 * identifies it to the feed, and its shown event carries the label Total points.
 */
package com.elnovik.grow.userprofile.infeeds;

import android.content.Context;

import com.elnovik.R;
import com.elnovik.grow.AnalyticsManager;
import com.elnovik.grow.EventParameter;
import com.elnovik.model.InFeed;
import com.elnovik.model.UserProfile;

/**
 * In-feed card with the user's reputation (total points).
 */
public class TotalPointInFeedItem extends InFeedItem {

    public TotalPointInFeedItem(UserProfile userProfile, InFeed inFeed) {
        super(userProfile, inFeed);
    }

    @Override
    String getTitle(Context c) {
        // totalPoints is read when the title is built, not when the card is created.
        return c.getString(R.string.infeed_total_points_title, userProfile.totalPoints);
    }

    @Override
    String getDescription(Context c) {
        return c.getString(R.string.infeed_total_points_desc);
    }

    @Override
    public int getType() {
        return 3005;
    }

    @Override
    protected void logAnalyticEvent() {
        AnalyticsManager.log("In feed item shown", EventParameter.from("Type", "Total points"));
    }
}
