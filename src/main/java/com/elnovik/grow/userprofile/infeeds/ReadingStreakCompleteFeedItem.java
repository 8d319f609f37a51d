/*
 * In-feed card for a finished reading streak, with a fixed title and a description filled with the
 * profile's reading points. Type 3008 identifies it to the feed, and its shown event carries the
 * label Reading streak complete.
 */
package com.elnovik.grow.userprofile.infeeds;

import android.content.Context;

import com.elnovik.R;
import com.elnovik.grow.AnalyticsManager;
import com.elnovik.grow.EventParameter;
import com.elnovik.model.InFeed;
import com.elnovik.model.UserProfile;

/**
 * In-feed card telling the user a reading streak was completed.
 */
public class ReadingStreakCompleteFeedItem extends InFeedItem {

    public ReadingStreakCompleteFeedItem(UserProfile userProfile, InFeed inFeed) {
        super(userProfile, inFeed);
    }

    @Override
    String getTitle(Context c) {
        return c.getString(R.string.infeed_reading_complete_title);
    }

    @Override
    String getDescription(Context c) {
        // Reads readingPoints on each call, so the text follows the profile object the card was
        // built with.
        return c.getString(R.string.infeed_reading_complete_desc, userProfile.readingPoints);
    }

    @Override
    public int getType() {
        return 3008;
    }

    @Override
    protected void logAnalyticEvent() {
        AnalyticsManager.log("In feed item shown", EventParameter.from("Type", "Reading streak complete"));
    }
}
