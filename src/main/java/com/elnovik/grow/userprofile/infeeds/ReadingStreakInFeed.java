/*
 * In-feed card that urges the user to keep a reading streak, showing the profile's reading points
 * in the description. It overrides the view type so it gets the reading streak layout, and uses a
 * holder class that adds nothing to the base one. Type 3009 identifies it to the feed.
 */
package com.elnovik.grow.userprofile.infeeds;

import android.content.Context;
import android.view.View;

import com.elnovik.R;
import com.elnovik.grow.AnalyticsManager;
import com.elnovik.grow.EventParameter;
import com.elnovik.model.InFeed;
import com.elnovik.model.UserProfile;
import com.elnovik.utilities.Constants;

/**
 * In-feed card encouraging the user to keep a reading streak going; has its own layout (203).
 */
public class ReadingStreakInFeed extends InFeedItem {

    public ReadingStreakInFeed(UserProfile userProfile, InFeed inFeed) {
        super(userProfile, inFeed);
    }

    /**
     * Adds no views of its own; the base in-feed holder's views serve this layout.
     */
    public static class ViewHolder extends InFeedItem.BaseInFeedViewHolder {

        public ViewHolder(View v) {
            super(v);
        }
    }

    @Override
    public int getViewType(int listMode) {
        // Returns the same view type in every list mode.
        return Constants.ViewTypes.IN_FEED_GENERAL_READING_STREAK;
    }

    @Override
    String getTitle(Context c) {
        return c.getString(R.string.infeed_reading_progress_title);
    }

    @Override
    String getDescription(Context c) {
        // Reading points are read from the profile at each call.
        return c.getString(R.string.infeed_reading_progress_desc, userProfile.readingPoints);
    }

    @Override
    public int getType() {
        return 3009;
    }

    @Override
    protected void logAnalyticEvent() {
        AnalyticsManager.log("In feed item shown", EventParameter.from("Type", "Reading streak"));
    }
}
