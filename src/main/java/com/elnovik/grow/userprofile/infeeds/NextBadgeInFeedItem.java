/*
 * In-feed card about the next level of one badge. The title shows the progress as a rounded
 * percentage, and the description names level ownedLevel + 1 and the badge type with only its
 * first letter capitalized. Its shown event also carries the badge type.
 */
package com.elnovik.grow.userprofile.infeeds;

import android.content.Context;

import com.elnovik.R;
import com.elnovik.grow.AnalyticsManager;
import com.elnovik.grow.EventParameter;
import com.elnovik.model.Badge;
import com.elnovik.model.InFeed;
import com.elnovik.model.UserProfile;

/**
 * In-feed card with the progress towards the next level of the badge closest to it.
 */
public class NextBadgeInFeedItem extends InFeedItem {

    public NextBadgeInFeedItem(UserProfile userProfile, InFeed inFeed, Badge badge) {
        super(userProfile, inFeed);
        this.badge = badge;
    }

    @Override
    String getTitle(Context c) {
        // Fraction to percent, rounded: 0.734 shows 73.
        return c.getString(R.string.infeed_next_badge_title, Math.round(badge.getProgress(userProfile) * 100));
    }

    @Override
    String getDescription(Context c) {
        // ownedLevel 2 with type READER gives level 3 and Reader.
        return c.getString(R.string.infeed_next_badge_desc, badge.ownedLevel + 1,
                badge.badgeType.charAt(0) + badge.badgeType.substring(1).toLowerCase());
    }

    @Override
    public int getType() {
        return 3010;
    }

    @Override
    protected void logAnalyticEvent() {
        AnalyticsManager.log("In feed item shown", EventParameter.from("Type", "Next badge"),
                EventParameter.from("Badge", badge.badgeType));
    }
}
