package com.elnovik.utilities.strings;

import com.elnovik.model.Badge;
import com.elnovik.model.UserEngagement;

/**
 * Texts of the notification rows.
 */
public interface IStringHelper {

    CharSequence getBadgeObtainedString(Badge badge);

    /**
     * @param type 1 for a post, 0 for a poll (UserEngagementsDetails.getSoapboxType)
     */
    CharSequence getSoapboxVotesText(UserEngagement engagement, int votes, String votedAs, int type);

    CharSequence getCommentRepliesText(UserEngagement engagement);

    CharSequence getCommentVotesText(UserEngagement engagement, int votes, String votedAs);

    CharSequence getItemTaggedText(UserEngagement engagement);
}
