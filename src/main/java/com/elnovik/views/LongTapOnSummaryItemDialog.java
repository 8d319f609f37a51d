/*
 * A dialog fragment that lists up to three toggles for a feed card: follow or unfollow its topic,
 * block or unblock that topic, and block or unblock the shown article's source. newInstance stores
 * the topic and source as arguments. onCreateDialog reads their current state from the topic and
 * source databases, builds only the options that apply, and on a tap writes the opposite state,
 * records what changed in flags, logs an analytics event and dismisses. onDismiss then calls the
 * opener's listener.
 */
package com.elnovik.views;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;

import com.elnovik.R;
import com.elnovik.database.SourceDBAdapter;
import com.elnovik.database.TopicDBAdapter;
import com.elnovik.grow.AnalyticsManager;
import com.elnovik.grow.EventParameter;
import com.elnovik.model.Clusters;
import com.elnovik.model.RelatedItems;
import com.elnovik.model.Topic;
import com.elnovik.utilities.Constants;

import java.util.ArrayList;
import java.util.List;

/**
 * Options of a long-tapped feed card: follow or unfollow the card's topic, block or unblock it, and
 * block or unblock the source of the shown article. The choice is written to the database at once;
 * the opener reads what changed through the has* methods when the dialog is dismissed.
 */
public class LongTapOnSummaryItemDialog extends DialogFragment {

    /**
     * Argument keys; either value may be null or empty, and onCreateDialog drops the options that
     * need it.
     */
    private static final String ARG_TOPIC = "topic";
    private static final String ARG_SOURCE = "source";

    /**
     * Codes kept in the actions list, so a tapped index maps back to its action whichever options
     * are shown.
     */
    private static final int ACTION_FOLLOW = 0;
    private static final int ACTION_BLOCK_TOPIC = 1;
    private static final int ACTION_BLOCK_SOURCE = 2;

    private DialogInterface.OnDismissListener onDismissListener;
    /**
     * Set only by the click handler and never reset, so each flag reports whether that change
     * happened during this dialog.
     */
    private boolean changedTopics;
    private boolean blockedTopics;
    private boolean changedSource;
    private boolean blockedSource;

    public static LongTapOnSummaryItemDialog newInstance(Clusters clusters) {
        LongTapOnSummaryItemDialog dialog = new LongTapOnSummaryItemDialog();
        Bundle args = new Bundle();
        // The topic set from the most specific filed-under entry, else the primary one.
        String topic = !TextUtils.isEmpty(clusters.getTopicName()) ? clusters.getTopicName() : clusters.getFirstTopic();
        args.putString(ARG_TOPIC, topic);
        RelatedItems shown = clusters.getShowedItem();
        // With no shown item the source is null, and the source option is left out.
        args.putString(ARG_SOURCE, shown != null ? shown.associatedSource : null);
        dialog.setArguments(args);
        return dialog;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final String topic = getArguments().getString(ARG_TOPIC);
        final String source = getArguments().getString(ARG_SOURCE);

        Topic stored = TextUtils.isEmpty(topic) ? null : TopicDBAdapter.getInstance(getActivity()).getTopicsByName(topic);
        // A topic that is not stored gets -1, which counts as neither followed nor blocked.
        int topicType = stored == null ? -1 : stored.getTopicType();
        // Each state covers two stored types; a topic both followed and saved for later still
        // counts as followed.
        final boolean isFollowed = topicType == Constants.FAVOURITE || topicType == Constants.FAVOURITE_AND_READ_LATER;
        final boolean isTopicBlocked = topicType == Constants.BLOCK || topicType == Constants.BLOCK_AND_READ_LATER;
        // A source counts as blocked when its exact name appears among the names in the source
        // table.
        final boolean isSourceBlocked = !TextUtils.isEmpty(source)
                && SourceDBAdapter.getInstance(getActivity()).getAllSourcesNames().contains(source);

        final List<Integer> actions = new ArrayList<>();
        List<String> labels = new ArrayList<>();
        // Labels and actions are added in pairs, so list index equals item index. With topic
        // "Space" and no source, the actions are [0, 1], and tapping the second item runs
        // ACTION_BLOCK_TOPIC.
        if (!TextUtils.isEmpty(topic)) {
            actions.add(ACTION_FOLLOW);
            labels.add(getString(isFollowed ? R.string.long_tap_unfollow_topic : R.string.long_tap_follow_topic, topic));
            actions.add(ACTION_BLOCK_TOPIC);
            labels.add(getString(isTopicBlocked ? R.string.long_tap_unblock_topic : R.string.long_tap_block_topic, topic));
        }
        if (!TextUtils.isEmpty(source)) {
            actions.add(ACTION_BLOCK_SOURCE);
            labels.add(getString(isSourceBlocked ? R.string.long_tap_unblock_source : R.string.long_tap_block_source, source));
        }

        return new AlertDialog.Builder(getActivity())
                .setItems(labels.toArray(new String[labels.size()]), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        TopicDBAdapter topicDBAdapter = TopicDBAdapter.getInstance(getActivity());
                        // Both branch flags were computed when the dialog was built, so each tap
                        // acts on that state.
                        switch (actions.get(which)) {
                            case ACTION_FOLLOW:
                                if (isFollowed) {
                                    // Unfollowing writes the same arguments as unblocking.
                                    topicDBAdapter.updateOrCreate(topic, false, -1);
                                } else {
                                    topicDBAdapter.updateOrCreate(topic, true, Constants.FAVOURITE);
                                }
                                // Set in both directions, while blockedTopics is set only when a
                                // topic is being blocked.
                                changedTopics = true;
                                // The event name comes from the state before the tap.
                                AnalyticsManager.log(isFollowed ? "Topic unfollowed from long tap" : "Topic followed from long tap",
                                        EventParameter.from("topic", topic));
                                break;
                            case ACTION_BLOCK_TOPIC:
                                if (isTopicBlocked) {
                                    topicDBAdapter.updateOrCreate(topic, false, -1);
                                } else {
                                    topicDBAdapter.updateOrCreate(topic, false, Constants.BLOCK);
                                    blockedTopics = true;
                                }
                                changedTopics = true;
                                AnalyticsManager.log(isTopicBlocked ? "Topic unblocked from long tap" : "Topic blocked from long tap",
                                        EventParameter.from("topic", topic));
                                break;
                            case ACTION_BLOCK_SOURCE:
                                SourceDBAdapter sourceDBAdapter = SourceDBAdapter.getInstance(getActivity());
                                if (isSourceBlocked) {
                                    // Unblocking removes the source row; blocking adds one.
                                    sourceDBAdapter.deleteBySourceName(source);
                                } else {
                                    sourceDBAdapter.addSource(source);
                                    blockedSource = true;
                                }
                                changedSource = true;
                                AnalyticsManager.log(isSourceBlocked ? "Source unblocked" : "Source blocked",
                                        EventParameter.from("source", source));
                                break;
                        }
                        // Dismissing here leads to onDismiss, so the opener reads the flags just
                        // after they were set.
                        dialog.dismiss();
                    }
                })
                .create();
    }

    /**
     * Kept in a plain field, set by the opener after newInstance.
     */
    public void setOnDismissListener(DialogInterface.OnDismissListener onDismissListener) {
        this.onDismissListener = onDismissListener;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // The opener's listener runs first, while the dialog is still attached to the activity.
        if (onDismissListener != null) {
            onDismissListener.onDismiss(dialog);
        }
        super.onDismiss(dialog);
    }

    /**
     * All four flags stay false when the dialog is dismissed without a choice.
     */
    public boolean hasChangedTopics() {
        return changedTopics;
    }

    public boolean hasBlockedTopics() {
        return blockedTopics;
    }

    public boolean hasChangedSource() {
        return changedSource;
    }

    public boolean hasBlockedSource() {
        return blockedSource;
    }
}
