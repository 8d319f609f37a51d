/*
 * Binds one Comment into a list row with avatar, metadata, body, net vote count, vote and reply
 * buttons, and a delete-or-report action. User actions are forwarded to a CommentActionListener;
 * delete, report and block go through confirmation dialogs first. Vote highlighting comes from
 * CommentsManager metadata looked up by type and comment id. isSameItem, isSameContent and
 * getItemId let the list match rows by comment id and compare them by body text.
 */
package com.elnovik.viewadapters.v2.recyclermodels;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.elnovik.R;
import com.elnovik.model.Badge;
import com.elnovik.model.Comment;
import com.elnovik.model.CommentMetadata;
import com.elnovik.social.CommentsManager;
import com.elnovik.social.UserProfileManager;
import com.elnovik.utilities.CommonUtilities;
import com.elnovik.utilities.Constants;
import com.elnovik.utilities.ImageLoader;
import com.elnovik.utilities.UIUtils;
import com.elnovik.viewadapters.v2.CommentActionListener;

public class CommentModel extends RecyclerViewModel<Comment, CommentModel.CommentViewHolder>
{


    private final CommentsManager commentsManager;
    private final ImageLoader imageLoader;
    private final CommentActionListener listener;
    /**
     * Passed unchanged both to the metadata lookup and to the vote callback.
     */
    private int type;

    public CommentModel(Context context, Comment model, CommentActionListener listener, ImageLoader imageLoader, int type)
    {
        super(context, model);
        commentsManager = CommentsManager.getInstance(context);
        this.imageLoader = imageLoader;
        this.listener = listener;
        this.type = type;
    }

    @Override
    public void onBindViewHolder(CommentModel.CommentViewHolder holder, int position)
    {
        // Null when there is no stored metadata for this comment; that case is drawn like a
        // comment with no vote.
        CommentMetadata metadata = commentsManager.getMetadata(type, model.getId());

        // LinkMovementMethod makes links inside the metadata text respond to taps.
        holder.metadata.setText(CommonUtilities.getCommentMetadataText(model, context));
        holder.metadata.setMovementMethod(LinkMovementMethod.getInstance());
        holder.comment.setText(model.getBody());
        final int colorDownVoteChecked = ContextCompat.getColor(holder.upVote.getContext(), R.color.comment_downvoted);
        final int colorUpVoteChecked = ContextCompat.getColor(holder.upVote.getContext(), R.color.comment_upvoted);
        final int colorVoteDefault = ContextCompat.getColor(holder.upVote.getContext(), R.color.comment_actions_default);

        // Net score: for example 5 upvotes and 2 downvotes show "3", and 1 up with 4 down shows
        // "-3".
        holder.voteCount.setText(String.valueOf(model.getUpVotes() - model.getDownVotes()));

        // Every branch tints both arrows because holders are recycled and an arrow left untouched
        // would keep a previous row's colour; if both flags were set, the upvote branch wins.
        if (metadata != null)
        {
            if (metadata.isUpVoted())
            {
                UIUtils.tintImageView(holder.downVote, colorVoteDefault);
                UIUtils.tintImageView(holder.upVote, colorUpVoteChecked);
            }
            else if (metadata.isDownVoted())
            {
                UIUtils.tintImageView(holder.upVote, colorVoteDefault);
                UIUtils.tintImageView(holder.downVote, colorDownVoteChecked);
            }
            else
            {
                UIUtils.tintImageView(holder.upVote, colorVoteDefault);
                UIUtils.tintImageView(holder.downVote, colorVoteDefault);
            }
        }
        else
        {
            UIUtils.tintImageView(holder.upVote, colorVoteDefault);
            UIUtils.tintImageView(holder.downVote, colorVoteDefault);
        }

        // true reports an upvote and false a downvote, together with the comment and its type.
        holder.upVote.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                listener.onCommentVotePressed(model, type, true);
            }
        });
        holder.downVote.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                listener.onCommentVotePressed(model, type, false);
            }
        });

        // The reply label's compound drawables take the default action colour.
        UIUtils.tintDrawables(holder.reply, colorVoteDefault);

        holder.reply.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (listener != null)
                {
                    listener.onCommentReplyPressed(model);
                }
            }
        });


        // region Extra action
        final boolean isCommentOwner = CommentsManager.isCommentOwner(model);
        // Combined cases: neither flag shows Report with controls enabled; owner alone shows
        // Delete with controls enabled; both show Delete with voting and reply disabled;
        // any-network ownership alone hides the action and disables the controls.
        final boolean isOwnerOfAnyNetwork = CommentsManager.isCommentOwnerOfAnyNetwork(model);

        boolean hideAction = false;

        // Owned on another network but not by this user: hide the action
        if (isOwnerOfAnyNetwork && !isCommentOwner)
        {
            hideAction = true;
        }

        holder.upVote.setEnabled(!isOwnerOfAnyNetwork);
        holder.downVote.setEnabled(!isOwnerOfAnyNetwork);
        holder.reply.setEnabled(!isOwnerOfAnyNetwork);
        // The same view switches meaning: owners get Delete, everyone else gets Report, and the
        // click handler below branches on the same flag.
        holder.action.setText(isCommentOwner ? context.getString(R.string.delete) : context.getString(R.string.report));

        holder.action.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (isCommentOwner)
                    showDeleteDialog();
                else
                    showReportDialog();
            }
        });

        // Set on every bind so a recycled holder does not keep the visibility of another comment's
        // action.
        holder.action.setVisibility(hideAction ? View.GONE : View.VISIBLE);
        holder.upVote.setEnabled(!isOwnerOfAnyNetwork);
        holder.downVote.setEnabled(!isOwnerOfAnyNetwork);
        holder.reply.setEnabled(!isOwnerOfAnyNetwork);


        // endregion

        imageLoader.loadAvatar(holder.avatar, model, true);

        holder.avatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // When profiles are unsupported, avatar taps do nothing; otherwise only authors
                // holding a reader-type badge have a profile to open, and other authors get an
                // explanatory dialog.
                if (UserProfileManager.isSupported()) {
                    boolean hasProfile = UserProfileManager.hasBadgeOfType(model.badges, Badge.TYPE_READER);

                    if (hasProfile) {
                        Intent intent = CommonUtilities.generateUserProfileIntent(context, model);
                        context.startActivity(intent);
                    } else {
                        new AlertDialog.Builder(context)
                                .setPositiveButton(context.getString(R.string.ok), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                }).setMessage(R.string.no_profile)
                                .show();
                    }
                }
            }
        });

        // Replies are indented by 42 in the units setStartMargin uses; top-level comments are
        // reset to 0 so recycled holders lose an earlier indent.
        if (model.isReply())
        {
            UIUtils.setStartMargin(context, holder.container, 42);
        }
        else
        {
            UIUtils.setStartMargin(context, holder.container, 0);
        }
    }

    /**
     * Asks for confirmation; only the positive button forwards the deletion to the listener, while
     * cancel just dismisses.
     */
    private void showDeleteDialog()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.delete_title);
        builder.setMessage(R.string.delete_body);
        builder.setPositiveButton(R.string.delete, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                if (listener != null)
                {
                    listener.onCommentDeletePressed(model);
                }
            }
        });

        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();
            }
        });

        builder.show();
    }

    /**
     * Three choices: neutral cancels, positive forwards a report, and negative forwards a block of
     * the comment.
     */
    private void showReportDialog()
    {

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.block_or_report);
        builder.setMessage(R.string.report_abuse_body);

        builder.setNeutralButton(R.string.cancel, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();
            }
        });

        builder.setPositiveButton(R.string.report, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                if (listener != null)
                {
                    listener.onCommentReportPressed(model);
                }
            }
        });

        builder.setNegativeButton(R.string.block, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                listener.onCommentBlockPressed(model);
            }
        });

        builder.show();
    }

    @Override
    public int getItemType()
    {
        return Constants.ViewTypes.COMMENT;
    }

    /**
     * Rows match only when both models are of the same class and their comment ids are equal; a
     * model of another class is never the same item.
     */
    @Override
    public boolean isSameItem(RecyclerViewModel o)
    {

        boolean result = false;
        boolean isSameClass = isSameModelClass(o);

        if (isSameClass)
        {
            Comment otherModel = (Comment) o.getModel();
            result = getModel().getId() == otherModel.getId();
        }

        return result;

    }

    /**
     * Only the body text is compared, so a change that affects only vote counts is reported as the
     * same content.
     */
    @Override
    public boolean isSameContent(RecyclerViewModel o)
    {
        boolean result = false;
        boolean isSameClass = isSameModelClass(o);

        if (isSameClass)
        {
            Comment otherModel = (Comment) o.getModel();
            result = getModel().getBody().equals(otherModel.getBody());
        }

        return result;

    }

    @Override
    public long getItemId()
    {
        // The comment id serves as the row's item id, matching the id check in isSameItem.
        return model.getId();
    }

    public static class CommentViewHolder extends RecyclerView.ViewHolder
    {
        public ImageView avatar;
        public TextView metadata;
        public TextView comment;
        public ImageView upVote;
        public ImageView downVote;
        public TextView voteCount;
        public TextView reply;
        public TextView action;
        public ViewGroup container;

        /**
         * Looks up every child view once by id; a layout missing one of these ids leaves that
         * field null.
         */
        public CommentViewHolder(View v)
        {
            super(v);
            avatar = (ImageView) v.findViewById(R.id.avatar);
            metadata = (TextView) v.findViewById(R.id.metadata);
            comment = (TextView) v.findViewById(R.id.comment);
            upVote = (ImageView) v.findViewById(R.id.upvote);
            downVote = (ImageView) v.findViewById(R.id.down_vote);
            voteCount = (TextView) v.findViewById(R.id.action_vote_count);
            reply = (TextView) v.findViewById(R.id.reply);
            action = (TextView) v.findViewById(R.id.extra_action);
            container = (ViewGroup) v.findViewById(R.id.container);
        }
    }
}
