/*
 * Binds one soapbox poll entry into a list row. The row has a header (title, author metadata, vote
 * total, time remaining, avatar), one inflated row per poll option, and a footer of comment and
 * up/down vote actions whose taps go to a SoapboxActionListener. onBindViewHolder rebuilds the
 * option rows and then picks one of three states: a progress bar while results are missing,
 * bindPollResults for expired or already-voted polls, or bindPollOptions for open ones. Both
 * binders find option views by child index through fillOptionsCollections, so the rows must be
 * inflated first. Voting fades the options and marks the item view transient until bindPollResults
 * clears that flag on a later bind.
 */
package com.elnovik.viewadapters.v2.recyclermodels;

import android.content.Context;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.elnovik.R;
import com.elnovik.model.SoapboxEntry;
import com.elnovik.model.SoapboxMetadata;
import com.elnovik.social.CommentsManager;
import com.elnovik.social.SoapboxManager;
import com.elnovik.utilities.CommonUtilities;
import com.elnovik.utilities.DateTimeUtil;
import com.elnovik.utilities.ImageLoader;
import com.elnovik.utilities.SharedPreference;
import com.elnovik.utilities.UIUtils;
import com.elnovik.viewadapters.v2.SoapboxActionListener;
import com.elnovik.views.PollOptionTextView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class SoapboxPollModel extends RecyclerViewModel<SoapboxEntry, SoapboxPollModel.PollViewHolder> {
    /**
     * Returned by getItemType as this model's view type.
     */
    public static final int TYPE_POLL = 2;

    /**
     * Looks up every child view once, when the holder is created, so binding does no id searches
     * on these fields.
     */
    public static class PollViewHolder extends RecyclerView.ViewHolder {
        public ViewGroup container;
        public ImageView avatar;
        public TextView title;
        public TextView metadata;
        public TextView votesCount;
        public TextView timeRemaining;
        public ViewGroup pollOptionsContainer;
        public ProgressBar pollProgressBar;
        public TextView comments;
        public TextView actionVotesCount;
        public ImageView upVote;
        public ImageView downVote;
        public ImageView expand;
        public TextView blockedCommentsIndicator;

        public PollViewHolder(View itemView) {
            super(itemView);
            this.container = (ViewGroup) itemView.findViewById(R.id.container);
            this.avatar = (ImageView) itemView.findViewById(R.id.image_avatar);
            this.title = (TextView) itemView.findViewById(R.id.text_title);
            this.metadata = (TextView) itemView.findViewById(R.id.text_metadata);
            this.votesCount = (TextView) itemView.findViewById(R.id.text_votes_count);
            this.timeRemaining = (TextView) itemView.findViewById(R.id.text_time_remaining);
            this.pollProgressBar = (ProgressBar) itemView.findViewById(R.id.progress_poll);
            this.pollOptionsContainer = (ViewGroup) itemView.findViewById(R.id.container_poll_options);
            this.comments = (TextView) itemView.findViewById(R.id.action_comments);
            this.blockedCommentsIndicator = (TextView) itemView.findViewById(R.id.text_blocked_comments);
            this.actionVotesCount = (TextView) itemView.findViewById(R.id.action_vote_count);
            this.upVote = (ImageView) itemView.findViewById(R.id.action_up_vote);
            this.downVote = (ImageView) itemView.findViewById(R.id.action_down_vote);
            this.expand = (ImageView) itemView.findViewById(R.id.action_expand);
        }
    }

    /**
     * May be null; every click handler in this class checks it before forwarding.
     */
    private final SoapboxActionListener listener;
    private final ImageLoader imageLoader;
    private final LayoutInflater inflater;
    private final SoapboxManager soapboxManager;
    private final CommentsManager commentsManager;
    /**
     * True for the detail screen: the container is not clickable, the blocked-comments indicator
     * may show, and option text wraps instead of being cut to one line.
     */
    private final boolean isDetailedView;

    public SoapboxPollModel(Context context, SoapboxEntry model, ImageLoader imageloader,
                            SoapboxActionListener listener, boolean isDetailedView) {
        super(context, model);
        this.imageLoader = imageloader;
        this.listener = listener;
        this.inflater = LayoutInflater.from(context);
        this.soapboxManager = SoapboxManager.getInstance(context);
        this.commentsManager = CommentsManager.getInstance(context);
        this.isDetailedView = isDetailedView;
    }

    @Override
    public void onBindViewHolder(final PollViewHolder holder, int position) {
        SoapboxManager.isEntryOwnerOfAnyNetwork(model);
        // In the list, tapping the whole card opens the entry. In the detail view the card is
        // disabled, and the indicator shows when the comments manager reports filtered comments
        // for this entry's id and count.
        if (!isDetailedView) {
            holder.blockedCommentsIndicator.setVisibility(View.GONE);
            holder.container.setEnabled(true);
            holder.container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) listener.onSoapboxEntryPressed(model);
                }
            });
        } else {
            holder.container.setEnabled(false);
            boolean hasBlockedComments = commentsManager.hasAnyFilteredComments(model.getCommentType(), model.getId(), model.commentsCount);
            if (hasBlockedComments) {
                holder.blockedCommentsIndicator.setVisibility(View.VISIBLE);
            } else {
                holder.blockedCommentsIndicator.setVisibility(View.GONE);
            }
        }

        holder.title.setText(model.title);

        // A postTime of 0 counts as no post time, so the metadata line is hidden.
        if (model.postTime != 0L) {
            holder.metadata.setVisibility(View.VISIBLE);
            holder.metadata.setText(CommonUtilities.getSoapboxMetadata(model, holder.metadata.getContext()));
            // The link movement method lets links inside the metadata text receive taps.
            holder.metadata.setMovementMethod(LinkMovementMethod.getInstance());
        } else {
            holder.metadata.setVisibility(View.GONE);
        }

        // totalVotes both picks the plural form and fills the format argument; for example, 1
        // selects the singular string with 1 inserted.
        holder.votesCount.setText(context.getResources().getQuantityString(R.plurals.votes_plurals, model.totalVotes, model.totalVotes));

        if (model.isPollExpired()) {
            holder.timeRemaining.setText(context.getString(R.string.final_results));
        } else if (model.hasExpirationData()) {
            // expirationDate is taken as seconds and converted to milliseconds before formatting.
            holder.timeRemaining.setText(context.getString(R.string.time_left, DateTimeUtil.formatDuration((TimeUnit.SECONDS.toMillis(model.expirationDate)))));
        } else {
            // -1: the expiry is unknown, so no time left is shown.
            holder.timeRemaining.setText("");
        }
        this.imageLoader.loadUserAvatar(holder.avatar, model.authorNetwork, model.authorNetworkID);

        holder.avatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CommonUtilities.handleAvatarClick(view.getContext(), model);
            }
        });

        // The rows are rebuilt on every bind because a recycled holder may still hold rows from a
        // poll with a different number of options.
        holder.pollProgressBar.setVisibility(View.GONE);
        holder.pollOptionsContainer.removeAllViews();
        if (model.options != null) {
            for (int i = 0; i < model.options.size(); i++) {
                // With attachToRoot true, each row is appended in order, so child i of the
                // container belongs to option i.
                inflater.inflate(R.layout.poll_option_row, holder.pollOptionsContainer, true);
            }
        }
        // For an expired poll, the list view waits for both the result and its votes. The detail
        // view needs only a non-null result and binds it even without votes.
        if (model.isPollExpired()) {
            if (model.pollResult == null || (model.pollResult.votes == null && !isDetailedView)) {
                holder.pollProgressBar.setVisibility(View.VISIBLE);
            } else {
                bindPollResults(holder);
            }
        } else if (soapboxManager.hasUserCastedVote(model)) {
            // When the user has voted, the list view shows progress until a result exists. The
            // detail view always calls bindPollResults, which returns early on a null result.
            if (model.pollResult == null && !isDetailedView) {
                holder.pollProgressBar.setVisibility(View.VISIBLE);
            } else {
                bindPollResults(holder);
            }
        } else {
            // The poll is open and the user has not voted, so the options are bound as tappable
            // choices.
            bindPollOptions(holder);
        }

        holder.expand.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) listener.onSoapboxEntryActionExpand(model);
            }
        });

        // Footer and font sizes are bound last; setFontSize resizes only once the child count
        // matches the option count.
        bindSoapboxOptions(holder);
        setFontSize(holder);
    }

    public void bindSoapboxOptions(final PollViewHolder holder) {
        UIUtils.tintDrawables(holder.comments, ContextCompat.getColor(holder.upVote.getContext(), R.color.comment_actions_default));
        // The quantity string is fetched without format arguments, so the number is put in front
        // by hand; for example, 3 comments gives "3 " followed by the plural form for 3.
        holder.comments.setText(String.valueOf(model.commentsCount).concat(" ").concat(context.getResources().getQuantityString(R.plurals.comments_plurals, model.commentsCount)));

        // Shows the net score; 5 up and 2 down gives 3, and the value can be negative.
        holder.actionVotesCount.setText(String.valueOf(this.model.upVotes - this.model.downVotes));

        // Holds the user's own vote on this entry; null is treated the same as no vote.
        final SoapboxMetadata metadata = soapboxManager.getMetadata(model.getId());

        int colorDownVoteChecked = ContextCompat.getColor(holder.upVote.getContext(), R.color.comment_downvoted);
        int colorUpVoteChecked = ContextCompat.getColor(holder.upVote.getContext(), R.color.comment_upvoted);
        int colorVoteDefault = ContextCompat.getColor(holder.upVote.getContext(), R.color.comment_actions_default);

        if (metadata != null) {
            if (metadata.isUpVoted()) {
                UIUtils.tintImageView(holder.downVote, colorVoteDefault);
                UIUtils.tintImageView(holder.upVote, colorUpVoteChecked);
            } else if (metadata.isDownVoted()) {
                UIUtils.tintImageView(holder.upVote, colorVoteDefault);
                UIUtils.tintImageView(holder.downVote, colorDownVoteChecked);
            } else {
                UIUtils.tintImageView(holder.upVote, colorVoteDefault);
                UIUtils.tintImageView(holder.downVote, colorVoteDefault);
            }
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
        // Taps on the current vote direction are ignored, while switching from down to up is
        // forwarded. metadata is captured at bind time, so a vote made afterwards is not seen
        // until the next bind.
        holder.upVote.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (metadata == null || !metadata.isUpVoted()) {
                    if (listener != null) listener.onSoapboxEntryVotePressed(model, true);
                }
            }
        });

        // Mirrors the up-vote handler: forwards only when the entry is not already down-voted.
        holder.downVote.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (metadata == null || !metadata.isDownVoted()) {
                    if (listener != null) listener.onSoapboxEntryVotePressed(model, false);
                }
            }
        });
    }

    private void bindPollResults(final PollViewHolder holder) {
        // Nothing is bound without both options and a result; the rows stay as inflated.
        if (model.options == null) return;
        if (model.pollResult == null) return;

        // This clears the transient flag set by animateOnPollVoted, so the recycler may reuse this
        // item view again.
        if (ViewCompat.hasTransientState(holder.itemView)) {
            ViewCompat.setHasTransientState(holder.itemView, false);
        }

        holder.pollOptionsContainer.setVisibility(View.VISIBLE);
        // An alpha below 1 is left over from the vote animation; the rows fade back to full over
        // 200 ms.
        if (holder.pollOptionsContainer.getAlpha() < 1f) {
            ViewPropertyAnimator optionsAnimator = holder.pollOptionsContainer.animate().alpha(1).setDuration(200);
            optionsAnimator.start();
        }

        // One shared handler: tapping a result row explains why no vote is possible, depending on
        // whether the poll has closed.
        View.OnClickListener pollResultsClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (model.isPollExpired()) {
                    Snackbar.make(holder.itemView, R.string.poll_closed, Snackbar.LENGTH_LONG).show();
                } else {
                    Snackbar.make(holder.itemView, R.string.already_voted, Snackbar.LENGTH_LONG).show();
                }
            }
        };

        List<PollOptionTextView> optionTextViews = new ArrayList<>();
        List<TextView> percentTextViews = new ArrayList<>();
        List<ViewGroup> optionContainers = new ArrayList<>();
        fillOptionsCollections(holder.pollOptionsContainer, optionTextViews, percentTextViews, optionContainers);

        // Index i is used in all three lists, which relies on one inflated row per option. Empty
        // option strings are skipped, and their rows are left untouched.
        for (int i = 0; i < model.options.size(); i++) {
            String option = model.options.get(i);
            if (TextUtils.isEmpty(option)) {
                continue;
            }
            PollOptionTextView optionText = optionTextViews.get(i);
            TextView percentText = percentTextViews.get(i);
            ViewGroup optionContainer = optionContainers.get(i);

            optionText.setVisibility(View.VISIBLE);
            optionText.setPollOption(option);
            optionText.setTag(option);
            // Passes this option's vote count, the overall total, and whether the user chose this
            // option.
            optionText.initPostVote(model.pollResult.countOf(option),
                    model.pollResult.getTotalVotes(),
                    soapboxManager.hasUserVotedOption(model, option));
            optionText.setOnClickListener(pollResultsClickListener);

            // The end padding here is larger than the 8 used before voting, with the percentage
            // label now visible.
            UIUtils.setEndPadding(optionText, 52);

            if (isDetailedView) {
                optionText.setEllipsize(null);
                optionText.setSingleLine(false);
            } else {
                optionText.setEllipsize(TextUtils.TruncateAt.END);
                optionText.setMaxLines(1);
            }

            percentText.setVisibility(View.VISIBLE);
            // %1$d requires percentOf to return an integer type, and %% prints a literal sign; for
            // example, 42 becomes "42%".
            percentText.setText(String.format("%1$d%%", model.pollResult.percentOf(option)));

            optionContainer.setVisibility(View.VISIBLE);
        }
    }

    private void bindPollOptions(final PollViewHolder holder) {
        if (model.options == null) return;

        List<PollOptionTextView> optionTextViews = new ArrayList<>();
        List<TextView> percentTextViews = new ArrayList<>();
        List<ViewGroup> optionContainers = new ArrayList<>();

        fillOptionsCollections(holder.pollOptionsContainer, optionTextViews, percentTextViews, optionContainers);

        for (int i = 0; i < model.options.size(); i++) {
            final String option = model.options.get(i);
            if (TextUtils.isEmpty(option)) {
                continue;
            }
            PollOptionTextView optionText = optionTextViews.get(i);
            TextView percentText = percentTextViews.get(i);
            ViewGroup optionContainer = optionContainers.get(i);

            // Percentages are only shown once the user has voted
            percentText.setVisibility(View.GONE);

            optionContainer.setVisibility(View.VISIBLE);
            optionText.setVisibility(View.VISIBLE);

            optionText.setTag(option);
            optionText.setPollOption(option);
            // Resets the row to its pre-vote state, since a recycled row may have been showing
            // results.
            optionText.initPreVote();

            optionText.setClickable(true);

            UIUtils.setEndPadding(optionText, 8);

            if (isDetailedView) {
                optionText.setEllipsize(null);
                optionText.setSingleLine(false);
            } else {
                optionText.setEllipsize(TextUtils.TruncateAt.END);
                optionText.setMaxLines(1);
            }

            optionText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The vote check runs again at tap time because the model may have changed
                    // since binding. Only logged-in users see the animation, but the listener is
                    // notified either way, with the option string taken from the tag set above.
                    if (canCastVote()) {
                        if (CommentsManager.isLoggedIn()) {
                            animateOnPollVoted(holder);
                        }
                        if (listener != null && v.getTag() instanceof String) {
                            listener.onPollOptionPressed(model, (String) v.getTag());
                        }
                    }
                }
            });
        }
    }

    private void fillOptionsCollections(ViewGroup pollOptionsContainer,
                                        List<PollOptionTextView> optionTextViews,
                                        List<TextView> percentTextViews,
                                        List<ViewGroup> optionContainers) {
        if (model.options == null) return;
        for (int i = 0; i < model.options.size(); i++) {
            // Assumes at least options.size() children; onBindViewHolder inflates exactly that
            // many just before either binder runs.
            ViewGroup container = (ViewGroup) pollOptionsContainer.getChildAt(i);
            PollOptionTextView optionTextView = (PollOptionTextView) container.findViewById(R.id.text_option);
            TextView percentText = (TextView) container.findViewById(R.id.text_option_percent);

            optionTextViews.add(optionTextView);
            percentTextViews.add(percentText);
            optionContainers.add(container);
        }
    }

    private void animateOnPollVoted(final PollViewHolder holder) {
        // Transient state keeps the recycler from reusing this item view while the fade and
        // progress animations run.
        if (!ViewCompat.hasTransientState(holder.itemView)) {
            ViewCompat.setHasTransientState(holder.itemView, true);
        }
        ViewPropertyAnimator optionsAnimator = holder.pollOptionsContainer.animate().alpha(0.3f).setDuration(600);
        ViewPropertyAnimator progressAnimator = holder.pollProgressBar.animate().alpha(1).scaleX(1).scaleY(1).setDuration(800);
        // Start values are set before the animators run: the bar starts invisible at 30% scale and
        // grows to full over 800 ms, while the options fade to 0.3 over 600 ms.
        ViewCompat.setAlpha(holder.pollProgressBar, 0);
        ViewCompat.setScaleX(holder.pollProgressBar, 0.3f);
        ViewCompat.setScaleY(holder.pollProgressBar, 0.3f);
        holder.pollProgressBar.setVisibility(View.VISIBLE);
        optionsAnimator.start();
        progressAnimator.start();
    }

    private boolean canCastVote() {
        // A vote is allowed only when the user has not voted, the poll has not expired, and no
        // results exist yet.
        return !soapboxManager.hasUserCastedVote(model) && !model.isPollExpired() && !model.hasPollResults();
    }

    @Override
    public int getItemType() {
        return TYPE_POLL;
    }

    private void setFontSize(PollViewHolder holder) {
        int fontSizePlus = getFontIncrement();
        float defSize = context.getResources().getDimensionPixelSize(R.dimen.text_size_big);
        float sp = CommonUtilities.pixelsToSp(context, defSize);
        sp += fontSizePlus;
        // Resizing is skipped unless the container holds one row per option; the title is also
        // resized only in that case.
        if (model.options != null && holder.pollOptionsContainer != null && holder.pollOptionsContainer.getChildCount() == model.options.size()) {
            for (int i = 0; i < model.options.size(); i++) {
                ViewGroup container = (ViewGroup) holder.pollOptionsContainer.getChildAt(i);
                PollOptionTextView optionTextView = (PollOptionTextView) container.findViewById(R.id.text_option);
                TextView percentText = (TextView) container.findViewById(R.id.text_option_percent);
                percentText.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
                optionTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
            }
            // The title uses the large dimension plus the same stored offset as the option text.
            defSize = context.getResources().getDimensionPixelSize(R.dimen.text_size_large);
            sp = CommonUtilities.pixelsToSp(context, defSize);
            sp += fontSizePlus;
            holder.title.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        }

    }

    private int getFontIncrement() {
        return SharedPreference.readInteger("font_size", 0);
    }

    public static RecyclerViewModel create(Context activity, ImageLoader imageLoader, SoapboxEntry entry,
                                           SoapboxActionListener listener,
                                           boolean isDetailedView) {
        // The title is trimmed in place on the passed entry, so the caller's object is changed
        // too.
        if (!TextUtils.isEmpty(entry.title)) {
            entry.title = entry.title.trim();
        }
        // The model receives the application context, so it holds no reference to the context
        // passed in.
        return new SoapboxPollModel(activity.getApplicationContext(), entry, imageLoader, listener, isDetailedView);
    }
}
