/*
 * Renders one user-engagement notification row in a RecyclerView and wires a tap on it to open
 * either an item view or a soapbox detail screen. onBindViewHolder first picks a background from
 * the engagement's priority and clicked state, then branches on the engagement type string to
 * exactly one bind method; an unknown type hides the row. Holders are recycled across engagement
 * types, so each bind method sets the visibility of the points, divider and image views itself.
 * Both click listeners mark the engagement as clicked through UserProfileManager before starting
 * an activity, and setContainerBackground reads that clicked state on later binds.
 */
package com.elnovik.viewadapters.v2.recyclermodels;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.makeramen.roundedimageview.RoundedImageView;
import com.elnovik.DetailedSoapboxActivity;
import com.elnovik.ItemViewActivity;
import com.elnovik.R;
import com.elnovik.model.Photo;
import com.elnovik.model.UserEngagement;
import com.elnovik.model.UserEngagementsDetails;
import com.elnovik.social.UserProfileManager;
import com.elnovik.utilities.CommonUtilities;
import com.elnovik.utilities.DateTimeUtil;
import com.elnovik.utilities.ImageLoader;
import com.elnovik.utilities.UIUtils;
import com.elnovik.utilities.strings.IStringHelper;

/**
 * Row model wrapping a UserEngagement; all bind methods read the engagement through the inherited
 * model field and its getDetails() payload.
 */
public class EngagementNotificationModel extends NotificationRecyclerViewModel<UserEngagement, EngagementNotificationModel.EngagementViewHolder> {

    /**
     * A new ImageLoader is built per row model in the constructor and used for both user avatars
     * and tagged photos.
     */
    private final ImageLoader imageLoader;
    private final IStringHelper stringsHelper;
    /**
     * Cached only for the background choice; the click listeners fetch UserProfileManager again
     * from the context when tapped.
     */
    private final UserProfileManager userProfileManager;

    public EngagementNotificationModel(Context context, UserEngagement model, IStringHelper stringsHelper) {
        super(context, model);
        this.imageLoader = new ImageLoader(context);
        this.stringsHelper = stringsHelper;
        this.userProfileManager = UserProfileManager.getInstance(context);
    }

    @Override
    public void onBindViewHolder(EngagementViewHolder holder, int position) {
        final String engagementType = model.getEngagementType();
        // The background is set before branching, so even a row about to be hidden gets the seen
        // or unseen drawable.
        setContainerBackground(holder.container, model);
        // Reset to visible because the final else hides the container, and a recycled holder may
        // still be hidden from an earlier unknown type.
        holder.container.setVisibility(View.VISIBLE);

        // The literal is on the left of each equals, so a null engagement type fails every test
        // and the row is hidden instead of throwing.
        if ("GOT-REPLIES-ON-COMMENT".equals(engagementType))
            bindCommentReplied(holder);
        else if ("GOT-VOTES-ON-COMMENT".equals(engagementType))
            bindCommentVoted(holder);
        else if ("TAGGED-AN-ITEM".equals(engagementType))
            bindItemTagged(holder);
        else if ("POLL-VOTES".equals(engagementType))
           bindPollVoted(holder);
        else if ("UGC-ENTRY-DISCUSSION".equals(engagementType))
            bindUGCEntryDiscussion(holder);
        else if ("UGC-ENTRY-VOTES".equals(engagementType))
            bindUGCEntryVoted(holder);
        else
            holder.container.setVisibility(View.GONE);
    }

    /**
     * Binds a discussion notification on a user-generated entry: avatar of the first user, time,
     * and a headline sentence chosen by entry type.
     */
    private void bindUGCEntryDiscussion(EngagementViewHolder holder) {
        setOnClickListenerForSoapbox(holder);
        holder.points.setVisibility(View.GONE);
        holder.divider.setVisibility(View.GONE);
        // A recycled poll-vote or tagged row may have hidden the image or squared it.
        holder.image.setVisibility(View.VISIBLE);
        // A 60dp corner radius with a 1dp border gives the round avatar look, undoing the zero
        // radius and zero border that bindItemTagged sets.
        holder.image.setCornerRadius(CommonUtilities.getSizeInDp(context, 60));
        holder.image.setBorderWidth((float) CommonUtilities.getSizeInDp(context, 1));

        String timeString = DateTimeUtil.getFormatedTime(model.getTime());
        holder.metadata.setText(timeString);

        // getSoapboxType turns the engagement type into an entry type; the same call feeds the
        // soapbox click intent.
        int soapboxType = model.getDetails().getSoapboxType(model.getEngagementType());
        UserEngagementsDetails.FirstUser firstUser = model.getDetails().firstUser;
        // With no first user, the image is hidden and the text is cleared.
        if (firstUser != null) {

            imageLoader.loadUserAvatar(holder.image,
                    firstUser.getNetworkName(),
                    firstUser.getNetworkUserId());

            int stringRes;

            // Entry type 1 picks the post-entry sentence; any other value, such as 2, falls to the
            // poll-entry sentence.
            if(soapboxType == 1)
                stringRes = R.string.engagement_discussion_post_entry;
            else
                stringRes = R.string.engagement_discussion_poll_entry;

            // The string resource is formatted with the user's display name and the headline, then
            // parsed as HTML so markup in the resource renders as styled text.
            holder.text.setText(
                    Html.fromHtml(context.getString(stringRes,
                            firstUser.getDisplayName(),
                            model.getDetails().headline)));
        } else {
            holder.image.setVisibility(View.GONE);
            holder.text.setText("");
        }
    }

    /**
     * Binds vote notifications on a user-generated entry; the sentence comes from the strings
     * helper with the winning vote count and direction.
     */
    private void bindUGCEntryVoted(EngagementViewHolder holder) {
        setOnClickListenerForSoapbox(holder);
        holder.points.setVisibility(View.GONE);
        holder.points.setVisibility(View.GONE);
        holder.divider.setVisibility(View.GONE);
        holder.image.setVisibility(View.VISIBLE);

        String timeString = DateTimeUtil.getFormatedTime(model.getTime());
        holder.metadata.setText(timeString);

        holder.image.setCornerRadius(CommonUtilities.getSizeInDp(context, 60));
        holder.image.setBorderWidth((float) CommonUtilities.getSizeInDp(context, 1));

        UserEngagementsDetails.FirstUser firstUser = model.getDetails().firstUser;

        int votes;
        String votedAs;
        // Ties go to upvotes: 3 up and 3 down gives votes 3 with up_voted, while 2 up and 5 down
        // gives votes 5 with down_voted.
        if (model.getDetails().upvotes >= model.getDetails().downvotes) {
            votes = model.getDetails().upvotes;
            votedAs = context.getString(R.string.up_voted);
        } else {
            votes = model.getDetails().downvotes;
            votedAs = context.getString(R.string.down_voted);
        }
        // The entry type lets getSoapboxVotesText word the sentence differently for each kind of
        // entry.
        int type = model.getDetails().getSoapboxType(model.getEngagementType());

        if (firstUser != null) {

            imageLoader.loadUserAvatar(holder.image,
                    firstUser.getNetworkName(),
                    firstUser.getNetworkUserId());

            holder.text.setText(stringsHelper.getSoapboxVotesText(model, votes, votedAs, type));
        } else {
            holder.image.setVisibility(View.GONE);
            holder.text.setText("");
        }
    }

    /**
     * Poll-vote rows show no avatar: the text is built from the poll headline and its total vote
     * count, parsed as HTML.
     */
    private void bindPollVoted(EngagementViewHolder holder) {
        setOnClickListenerForSoapbox(holder);
        holder.points.setVisibility(View.GONE);
        holder.divider.setVisibility(View.GONE);
        holder.image.setVisibility(View.GONE);
        holder.text.setText(
                Html.fromHtml(context.getString(R.string.engagement_poll_votes,
                        model.getDetails().headline,
                        model.getDetails().totalVotes)));
        final String timeString = DateTimeUtil.getFormatedTime(model.getTime());
        holder.metadata.setText(timeString);

    }

    /**
     * Binds reply notifications; replies on an article comment open the item view, and any other
     * comment opens the soapbox screen.
     */
    public void bindCommentReplied(EngagementViewHolder holder) {
        if (model.getDetails().isArticleComment())
            setOnClickListenerForItemView(holder);
        else
            setOnClickListenerForSoapbox(holder);

        // The reply notification's points value is written into the points view, which is hidden a
        // few lines below, so only the time and reply sentence show.
        final int comments = model.getDetails().points;
        holder.points.setText(UIUtils.getCountAndTextSpannable(context, comments, R.string.points, true, 1.75f));
        final String timeString = DateTimeUtil.getFormatedTime(model.getTime());
        holder.metadata.setText(timeString);
        holder.points.setVisibility(View.GONE);
        holder.divider.setVisibility(View.GONE);
        // A recycled poll-vote or tagged row may have hidden the image or squared it.
        holder.image.setVisibility(View.VISIBLE);
        holder.image.setCornerRadius(CommonUtilities.getSizeInDp(context, 60));
        holder.image.setBorderWidth((float) CommonUtilities.getSizeInDp(context, 1));

        UserEngagementsDetails.FirstUser firstUser = model.getDetails().firstUser;
        if (firstUser != null) {
            imageLoader.loadUserAvatar(holder.image, firstUser.getNetworkName(),
                    firstUser.getNetworkUserId());

            // getCommentRepliesText builds the whole sentence from the engagement, so nothing else
            // from the details is passed.
            holder.text.setText(stringsHelper.getCommentRepliesText(model));
        } else {
            holder.image.setVisibility(View.GONE);
            holder.text.setText("");
        }

    }

    /**
     * Binds vote notifications on a comment, and is one of only two row types that show the points
     * badge and divider.
     */
    public void bindCommentVoted(EngagementViewHolder holder) {
        if (model.getDetails().isArticleComment())
            setOnClickListenerForItemView(holder);
        else
            setOnClickListenerForSoapbox(holder);

        holder.points.setVisibility(View.VISIBLE);
        holder.divider.setVisibility(View.VISIBLE);
        holder.image.setVisibility(View.VISIBLE);

        int points = model.getDetails().points;
        String timeString = DateTimeUtil.getFormatedTime(model.getTime());
        holder.metadata.setText(timeString);

        holder.image.setCornerRadius(CommonUtilities.getSizeInDp(context, 60));
        holder.image.setBorderWidth((float) CommonUtilities.getSizeInDp(context, 1));

        int votes;
        String votedAs;
        UserEngagementsDetails.FirstUser firstUser = model.getDetails().firstUser;
        // Upvotes win ties as in bindUGCEntryVoted; the points badge shows details.points only
        // when upvotes win, and 0 otherwise. For 1 up and 4 down the text uses 4 with down_voted
        // and the badge reads 0.
        if (model.getDetails().upvotes >= model.getDetails().downvotes) {
            votes = model.getDetails().upvotes;
            votedAs = context.getString(R.string.up_voted);
            holder.points.setText(UIUtils.getCountAndTextSpannable(context, points, R.string.points, true, 1.75f));
        } else {
            votes = model.getDetails().downvotes;
            votedAs = context.getString(R.string.down_voted);
            holder.points.setText(UIUtils.getCountAndTextSpannable(context,0, R.string.points, true, 1.75f));
        }

        if (firstUser != null) {

            imageLoader.loadUserAvatar(holder.image,
                    firstUser.getNetworkName(),
                    firstUser.getNetworkUserId());

            holder.text.setText(stringsHelper.getCommentVotesText(model, votes, votedAs));
        } else {
            holder.image.setVisibility(View.GONE);
            holder.text.setText("");
        }
    }

    /**
     * Binds a notification that an item was tagged; it shows the item's photo as a square
     * thumbnail rather than a user avatar.
     */
    public void bindItemTagged(EngagementViewHolder holder) {
        setOnClickListenerForItemView(holder);
        holder.points.setVisibility(View.VISIBLE);
        holder.divider.setVisibility(View.VISIBLE);
        holder.text.setText(stringsHelper.getItemTaggedText(model));

        final int points = model.getDetails().points;
        holder.points.setText(UIUtils.getCountAndTextSpannable(context, points, R.string.points, true, 1.75f));
        final String timeString = DateTimeUtil.getFormatedTime(model.getTime());
        holder.metadata.setText(timeString);

        final Photo photo = model.getDetails().getPhoto();
        // Only a photo that reports an image is shown; a missing photo or one without an image
        // hides the image view.
        if (photo != null && photo.hasImage()) {
            // Zero radius, zero border and no oval make the thumbnail square, which the avatar
            // rows must undo when this holder is reused.
            holder.image.setCornerRadius(0.0f);
            holder.image.setBorderWidth(0.0f);
            holder.image.setOval(false);
            holder.image.setVisibility(View.VISIBLE);
            imageLoader.loadImage(photo, holder.image, false, null);
        } else
            holder.image.setVisibility(View.GONE);
    }

    /**
     * setOnClickListener replaces whatever listener a recycled holder had, so each bind leaves
     * exactly one target on the container.
     */
    public void setOnClickListenerForItemView(EngagementViewHolder holder) {
        holder.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UserProfileManager.getInstance(context).markEngagementAsClicked(model);

                final Intent i = new Intent(v.getContext(), ItemViewActivity.class);
                // The item id is sent as a one-element id array with index 0, so the item view
                // opens as a one-item cluster positioned on this item.
                final long[] itemIdForClusterView = {model.getDetails().itemId};
                i.putExtra("bundle_key_id", itemIdForClusterView);
                i.putExtra("bundle_index", 0);
                i.putExtra("bundle_rel_item_id", model.getDetails().itemId);
                i.putExtra("bundle_showing_cluster", true);
                long commentId = model.getDetails().commentId;
                // A comment id of -1 means there is no comment to jump to, so the extra is left
                // out.
                if (commentId != -1)
                    i.putExtra("bundle_comment_id", commentId);

                v.getContext().startActivity(i);
            }
        });
    }

    /**
     * Opens the soapbox detail screen with the object id from getId and the entry type from
     * getSoapboxType.
     */
    public void setOnClickListenerForSoapbox(EngagementViewHolder holder) {
        holder.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UserProfileManager.getInstance(context).markEngagementAsClicked(model);

                final Intent i = new Intent(context, DetailedSoapboxActivity.class);
                i.putExtra("itemID", getId(model));
                i.putExtra("bundle_sp_entry_type",
                        model.getDetails().getSoapboxType(model.getEngagementType()));
                long commentId = model.getDetails().commentId;
                // With a real comment id, the detail screen is told both to scroll to the comments
                // and which comment to target.
                if (commentId != -1) {
                    i.putExtra("bundle_scroll_comments", true);
                    i.putExtra("bundle_comment_id", commentId);
                }
                v.getContext().startActivity(i);
            }
        });
    }

    /**
     * Picks the id the soapbox screen needs: comment engagements use itemId, poll votes use
     * pollID, and every other type uses objectID.
     */
    private long getId(UserEngagement model) {
        if ("GOT-REPLIES-ON-COMMENT".equals(model.engagementType)
                || "GOT-VOTES-ON-COMMENT".equals(model.engagementType))
            return model.getDetails().itemId;
        else if ("POLL-VOTES".equals(model.engagementType))
            return model.getDetails().pollID;
        else
            return model.getDetails().objectID;
    }

    /**
     * Only high-priority engagements can look unseen; a high-priority one switches to the seen
     * drawable once marked clicked, and all others always use it.
     */
    private void setContainerBackground(View container, UserEngagement engagement) {
        if (UserProfileManager.isHighPriority(engagement)) {
            boolean clicked = userProfileManager.isEngagementClicked(engagement);
            if (clicked)
                container.setBackgroundResource(R.drawable.engagement_container_seen);
            else
                container.setBackgroundResource(R.drawable.engagement_container_unseen);
        } else
            container.setBackgroundResource(R.drawable.engagement_container_seen);
    }

    @Override
    public int getItemType() {
        return TYPE_ENGAGEMENT;
    }

    /**
     * Holds the row's views, looked up once per inflated layout so binds can reuse them.
     */
    public static class EngagementViewHolder extends RecyclerView.ViewHolder {
        public ViewGroup container;
        public RoundedImageView image;
        public View divider;
        public TextView text;
        public TextView metadata;
        public TextView points;

        public EngagementViewHolder(View itemView) {
            super(itemView);
            container = (ViewGroup) itemView.findViewById(R.id.container);
            image = (RoundedImageView) itemView.findViewById(R.id.image);
            text = (TextView) itemView.findViewById(R.id.engagement_text);
            metadata = (TextView) itemView.findViewById(R.id.engagement_metadata);
            points = (TextView) itemView.findViewById(R.id.points);
            divider = itemView.findViewById(R.id.divider);
        }
    }

}
