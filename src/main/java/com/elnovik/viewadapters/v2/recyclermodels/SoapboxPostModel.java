/*
 * Binds one post entry into a PostViewHolder, with the isDetailedView flag choosing between a
 * clickable, three-line list card and the full detailed view. onBindViewHolder sets the click
 * handling and blocked-comments indicator for the mode, then title, metadata, body text, avatar
 * and expand action. It ends with bindSoapboxOptions for comments and votes, then setFontSize. The
 * vote tint and vote clicks depend on the per-entry metadata read from SoapboxManager at bind
 * time, and each click is passed to the optional SoapboxActionListener. create trims the title on
 * the entry itself before building the model.
 */
package com.elnovik.viewadapters.v2.recyclermodels;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.elnovik.R;
import com.elnovik.model.SoapboxEntry;
import com.elnovik.model.SoapboxMetadata;
import com.elnovik.social.CommentsManager;
import com.elnovik.social.SoapboxManager;
import com.elnovik.utilities.CommonUtilities;
import com.elnovik.utilities.ImageLoader;
import com.elnovik.utilities.SharedPreference;
import com.elnovik.utilities.UIUtils;
import com.elnovik.viewadapters.v2.SoapboxActionListener;

/**
 * Binds a post entry. List view shows the preview text in a few lines and makes the whole card open
 * the entry; detailed view shows the full body and the blocked-comments indicator.
 */
public class SoapboxPostModel extends RecyclerViewModel<SoapboxEntry, SoapboxPostModel.PostViewHolder> {
    /**
     * The value getItemType returns for this model.
     */
    public static final int TYPE_POST = 1;

    /**
     * Only looks views up, so it also serves as the holder of an empty row (list_item_empty), where
     * every field but container may be null.
     */
    public static class PostViewHolder extends RecyclerView.ViewHolder {
        public ViewGroup container;
        public ImageView avatar;
        public TextView title;
        public TextView metadata;
        public TextView body;
        public TextView comments;
        public TextView actionVotesCount;
        public ImageView upVote;
        public ImageView downVote;
        public ImageView expand;
        public TextView blockedCommentsIndicator;

        public PostViewHolder(View itemView) {
            super(itemView);
            View containerView = itemView.findViewById(R.id.container);
            // Container falls back in order: the R.id.container view if it is a ViewGroup, then
            // the root itself if that is a ViewGroup, else null. A root FrameLayout with no
            // container child becomes the container.
            this.container = containerView instanceof ViewGroup ? (ViewGroup) containerView :
                    itemView instanceof ViewGroup ? (ViewGroup) itemView : null;
            // findViewById gives null for an id the layout lacks, so an empty row leaves these
            // fields null.
            this.avatar = (ImageView) itemView.findViewById(R.id.image_avatar);
            this.title = (TextView) itemView.findViewById(R.id.text_title);
            this.metadata = (TextView) itemView.findViewById(R.id.text_metadata);
            this.body = (TextView) itemView.findViewById(R.id.text_body);
            this.comments = (TextView) itemView.findViewById(R.id.action_comments);
            this.blockedCommentsIndicator = (TextView) itemView.findViewById(R.id.text_blocked_comments);
            this.actionVotesCount = (TextView) itemView.findViewById(R.id.action_vote_count);
            this.upVote = (ImageView) itemView.findViewById(R.id.action_up_vote);
            this.downVote = (ImageView) itemView.findViewById(R.id.action_down_vote);
            this.expand = (ImageView) itemView.findViewById(R.id.action_expand);
        }
    }

    /**
     * May be null; every click handler checks it before calling.
     */
    private final SoapboxActionListener listener;
    private final ImageLoader imageLoader;
    private final SoapboxManager soapboxManager;
    private final CommentsManager commentsManager;
    /**
     * Fixed for the life of the model, so one model always binds in the same mode.
     */
    private final boolean isDetailedView;

    public SoapboxPostModel(Context context, SoapboxEntry model, ImageLoader imageloader,
                            SoapboxActionListener listener, boolean isDetailedView) {
        super(context, model);
        this.imageLoader = imageloader;
        this.listener = listener;
        this.soapboxManager = SoapboxManager.getInstance(context);
        this.commentsManager = CommentsManager.getInstance(context);
        this.isDetailedView = isDetailedView;
    }

    @Override
    public void onBindViewHolder(final PostViewHolder holder, int position) {
        if (!isDetailedView) {
            holder.blockedCommentsIndicator.setVisibility(View.GONE);
            // Enabled here and disabled in the detailed branch on every bind, since a recycled
            // holder may come from the other mode.
            holder.container.setEnabled(true);
            holder.container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) listener.onSoapboxEntryPressed(model);
                }
            });
        } else {
            // The click listener is set only in list mode, so disabling the container is what
            // keeps a listener left by an earlier list bind from firing.
            holder.container.setEnabled(false);
            // The check uses the entry's comment type, its id and its stored comment count.
            boolean hasBlockedComments = commentsManager.hasAnyFilteredComments(model.getCommentType(), model.getId(), model.commentsCount);
            holder.blockedCommentsIndicator.setVisibility(hasBlockedComments ? View.VISIBLE : View.GONE);
        }

        holder.title.setText(model.title);

        // A postTime of 0 means no time is known, and the metadata line is hidden.
        if (model.postTime != 0L) {
            holder.metadata.setVisibility(View.VISIBLE);
            holder.metadata.setText(CommonUtilities.getSoapboxMetadata(model, holder.metadata.getContext()));
            // Needed so that links inside the metadata text respond to taps.
            holder.metadata.setMovementMethod(LinkMovementMethod.getInstance());
        } else {
            holder.metadata.setVisibility(View.GONE);
        }

        // The detailed view shows the full body once it is fetched; until then, and in the list,
        // the preview text stands in.
        String text = isDetailedView && !TextUtils.isEmpty(model.body) ? model.body :
                !TextUtils.isEmpty(model.previewText) ? model.previewText : model.body;
        // For example, a detailed entry whose body is still empty and whose preview is "abc" shows
        // "abc"; a list entry with an empty preview shows the body.
        holder.body.setText(text);
        if (isDetailedView) {
            // Both branches set ellipsize and max lines, so a recycled holder never keeps the
            // other mode's limits.
            holder.body.setEllipsize(null);
            holder.body.setMaxLines(Integer.MAX_VALUE);
        } else {
            holder.body.setEllipsize(TextUtils.TruncateAt.END);
            holder.body.setMaxLines(3);
        }

        // The avatar is chosen by the author's network and network id.
        this.imageLoader.loadUserAvatar(holder.avatar, model.authorNetwork, model.authorNetworkID);
        holder.avatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CommonUtilities.handleAvatarClick(view.getContext(), model);
            }
        });

        holder.expand.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) listener.onSoapboxEntryActionExpand(model);
            }
        });

        bindSoapboxOptions(holder);
        setFontSize(holder);
    }

    /**
     * Binds comments, score and vote arrows from the model and from the metadata as it is at call
     * time.
     */
    public void bindSoapboxOptions(final PostViewHolder holder) {
        UIUtils.tintDrawables(holder.comments, ContextCompat.getColor(holder.upVote.getContext(), R.color.comment_actions_default));
        // Count, a space, then the plural form for that count; 1 comment and 5 comments use the
        // matching quantity strings.
        holder.comments.setText(String.valueOf(model.commentsCount).concat(" ").concat(context.getResources().getQuantityString(R.plurals.comments_plurals, model.commentsCount)));

        // Shows the net score: 5 up votes and 7 down votes show "-2".
        holder.actionVotesCount.setText(String.valueOf(this.model.upVotes - this.model.downVotes));

        // May be null when the entry has no stored metadata. The click handlers below use this
        // snapshot, so they act on the vote state at bind time, not at click time.
        final SoapboxMetadata metadata = soapboxManager.getMetadata(model.getId());

        int colorDownVoteChecked = ContextCompat.getColor(holder.upVote.getContext(), R.color.comment_downvoted);
        int colorUpVoteChecked = ContextCompat.getColor(holder.upVote.getContext(), R.color.comment_upvoted);
        int colorVoteDefault = ContextCompat.getColor(holder.upVote.getContext(), R.color.comment_actions_default);

        // An up vote is tested first, so if both flags were true the up arrow would be the tinted
        // one.
        if (metadata != null && metadata.isUpVoted()) {
            UIUtils.tintImageView(holder.downVote, colorVoteDefault);
            UIUtils.tintImageView(holder.upVote, colorUpVoteChecked);
        } else if (metadata != null && metadata.isDownVoted()) {
            UIUtils.tintImageView(holder.upVote, colorVoteDefault);
            UIUtils.tintImageView(holder.downVote, colorDownVoteChecked);
        } else {
            UIUtils.tintImageView(holder.upVote, colorVoteDefault);
            UIUtils.tintImageView(holder.downVote, colorVoteDefault);
        }

        holder.comments.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) listener.onCommentsPressed(model);
            }
        });
        holder.upVote.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Pressing an arrow that is already active sends nothing. From a down-voted state,
                // up sends true.
                if (metadata == null || !metadata.isUpVoted()) {
                    if (listener != null) listener.onSoapboxEntryVotePressed(model, true);
                }
            }
        });
        holder.downVote.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (metadata == null || !metadata.isDownVoted()) {
                    if (listener != null) listener.onSoapboxEntryVotePressed(model, false);
                }
            }
        });
    }

    @Override
    public int getItemType() {
        return TYPE_POST;
    }

    private void setFontSize(PostViewHolder holder) {
        // The stored font_size offset, in sp, defaults to 0 and is added to both sizes.
        int fontSizePlus = SharedPreference.readInteger("font_size", 0);
        float defSize = context.getResources().getDimensionPixelSize(R.dimen.text_size_big);
        // The dimension is read as whole pixels and converted to sp before the offset is added;
        // with a 16sp dimension and an offset of 2, the body is set to 18sp.
        float sp = CommonUtilities.pixelsToSp(context, defSize) + fontSizePlus;
        holder.body.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);

        defSize = context.getResources().getDimensionPixelSize(R.dimen.text_size_large);
        sp = CommonUtilities.pixelsToSp(context, defSize) + fontSizePlus;
        holder.title.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
    }

    /**
     * The title is trimmed on the passed entry itself. The model keeps the application context,
     * not the context passed in.
     */
    public static RecyclerViewModel create(Context activity, ImageLoader imageLoader, SoapboxEntry entry,
                                           SoapboxActionListener listener,
                                           boolean isDetailedView) {
        if (!TextUtils.isEmpty(entry.title)) {
            entry.title = entry.title.trim();
        }
        return new SoapboxPostModel(activity.getApplicationContext(), entry, imageLoader, listener, isDetailedView);
    }
}
