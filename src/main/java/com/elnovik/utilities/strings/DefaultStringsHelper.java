/*
 * Fills the notification string resources with the engagement's details and parses the result as
 * HTML, so markup in the resources shows as styled text. Each text method picks one resource. The
 * vote and reply texts add a "who" phrase from getWho. The only state is the Resources taken from
 * the context at creation.
 */
package com.elnovik.utilities.strings;

import android.content.Context;
import android.content.res.Resources;
import android.text.Html;

import com.elnovik.R;
import com.elnovik.model.Badge;
import com.elnovik.model.SoapboxEntry;
import com.elnovik.model.UserEngagement;
import com.elnovik.model.UserEngagementsDetails;

/**
 * Builds the notification texts from the app's string resources; names and headlines are bold.
 */
public class DefaultStringsHelper implements IStringHelper {

    private final Resources resources;

    private DefaultStringsHelper(Context context) {
        this.resources = context.getResources();
    }

    public static DefaultStringsHelper create(Context context) {
        return new DefaultStringsHelper(context);
    }

    @Override
    public CharSequence getBadgeObtainedString(Badge badge) {
        // The badge type is put in capitalised form, e.g. READER becomes Reader; an empty type
        // would throw at charAt(0).
        return Html.fromHtml(resources.getString(R.string.engagement_badge_obtained,
                badge.badgeType.charAt(0) + badge.badgeType.substring(1).toLowerCase(), badge.ownedLevel));
    }

    @Override
    public CharSequence getSoapboxVotesText(UserEngagement engagement, int votes, String votedAs, int type) {
        // Only TYPE_POST picks the post string; any other type value gets the poll-entry string.
        int stringRes = type == SoapboxEntry.TYPE_POST ? R.string.engagement_post_votes : R.string.engagement_poll_entry_votes;
        return Html.fromHtml(resources.getString(stringRes, getWho(engagement, votes), votedAs,
                engagement.getDetails().headline));
    }

    @Override
    public CharSequence getCommentRepliesText(UserEngagement engagement) {
        // The reply count doubles as the who count, so 3 replies read as the first user and 2
        // others.
        return Html.fromHtml(resources.getString(R.string.engagement_comment_replies,
                getWho(engagement, engagement.getDetails().numReplies), engagement.getDetails().headline));
    }

    @Override
    public CharSequence getCommentVotesText(UserEngagement engagement, int votes, String votedAs) {
        return Html.fromHtml(resources.getString(R.string.engagement_comment_votes, getWho(engagement, votes),
                votedAs, engagement.getDetails().headline));
    }

    @Override
    public CharSequence getItemTaggedText(UserEngagement engagement) {
        UserEngagementsDetails details = engagement.getDetails();
        if (details.upvotesAfterMe > 0) {
            // The count is passed twice: once to choose the plural form, once as a format argument
            // after the headline, e.g. 2 gives the form for 2 filled with headline and 2.
            return Html.fromHtml(resources.getQuantityString(R.plurals.engagement_item_tagged_agreed,
                    details.upvotesAfterMe, details.headline, details.upvotesAfterMe));
        }
        return Html.fromHtml(resources.getString(R.string.engagement_item_tagged, details.headline));
    }

    /**
     * The first user's name, with "and N others" when more than one user took part.
     */
    private String getWho(UserEngagement engagement, int count) {
        UserEngagementsDetails.FirstUser firstUser = engagement.getDetails().firstUser;
        // A missing first user leaves the name empty rather than failing.
        String name = firstUser != null ? firstUser.getDisplayName() : "";
        // A count of 4 gives the plural for 3 others, filled with name and 3; counts of 1 or less,
        // 0 included, show just the name.
        if (count > 1) {
            return resources.getQuantityString(R.plurals.engagement_and_others, count - 1, name, count - 1);
        }
        return resources.getString(R.string.engagement_who, name);
    }
}
