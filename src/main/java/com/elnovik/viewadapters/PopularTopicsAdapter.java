/*
 * Binds a list of Topic objects to rows that each show the topic name, a block button, a favourite
 * button and a default text toggle, with at most one of the three shown as selected. When a row is
 * bound, the selection comes from the topic's type. A tap on any of the three reports the new
 * state (1 block, 0 favourite, -1 default) to the optional listener and restyles the row at once.
 * The adapter never changes the Topic itself, so a later rebind shows whatever type the Topic then
 * holds.
 */
package com.elnovik.viewadapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.elnovik.R;
import com.elnovik.model.Topic;

import java.util.List;

/**
 * Adapter for the popular topics list.
 */
public class PopularTopicsAdapter
        extends RecyclerView.Adapter<PopularTopicsAdapter.ViewHolder> {

    // Current Interface for topic state changes...
    public interface OnTopicStateChangeListener {
        /**
         * Receives the topic whose control was tapped and the chosen state: 1 for block, 0 for
         * favourite, -1 for default.
         */
        public void onTopicStateChanged(Topic topic, int newState);
    }

    // Private instance variables...
    private final Context context;
    /**
     * Holds the caller's list reference as passed in, so later changes the caller makes to it show
     * up here.
     */
    private final List<Topic> topics;
    /**
     * May be null; each click handler checks it before calling, and the row is restyled either
     * way.
     */
    private OnTopicStateChangeListener listener;

    /**
     * Basic constructor - super simple.
     * @param context
     * @param topics
     * @param listener
     */
    public PopularTopicsAdapter(Context context, List<Topic> topics,
                                OnTopicStateChangeListener listener) {
        this.context = context;
        this.topics = topics;
        this.listener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_item_popular_topic,
                        parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        // The listeners are rebuilt on every bind, so each captures this position's topic and
        // holder and a recycled holder does not report the topic it showed before.
        final Topic topic = topics.get(position);
        holder.topicNameText.setText(topic.getTopicName());

        // A type other than 1, 0 or -1 leaves all three controls unselected and the default text
        // gray.
        updateImageSelection(holder, topic.getTopicType());

        // Setup our image button listeners: 1 = blocked, 0 = favorite, -1 = default
        holder.blockIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onTopicStateChanged(topic, 1);
                }
                // The row is restyled after the listener call whether or not a listener exists, so
                // the tap shows at once.
                updateImageSelection(holder, 1);
            }
        });

        holder.favoriteIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onTopicStateChanged(topic, 0);
                }
                updateImageSelection(holder, 0);
            }
        });

        holder.defaultText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onTopicStateChanged(topic, -1);
                }
                updateImageSelection(holder, -1);
            }
        });
    }

    /**
     * Selects at most one control for newState and picks the default text colour from its selected
     * flag. For example, newState 0 selects only the favourite icon, so the default text is
     * unselected and gets gray_1.
     */
    private void updateImageSelection(ViewHolder holder, int newState) {
        holder.blockIcon.setSelected(newState == 1);
        holder.favoriteIcon.setSelected(newState == 0);
        holder.defaultText.setSelected(newState == -1);
        if (holder.defaultText.isSelected()) {
            holder.defaultText.setTextColor(context.getResources().getColor(R.color.secondary));
        } else {
            holder.defaultText.setTextColor(context.getResources().getColor(R.color.gray_1));
        }
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so the RecyclerView asks for no rows.
        return topics == null ? 0 : topics.size();
    }

    // Convenience ViewHolder class...
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public TextView topicNameText;
        public TextView defaultText;
        public ImageButton blockIcon;
        public ImageButton favoriteIcon;

        /**
         * Finds each child view once when the holder is made, so binds don't repeat findViewById;
         * an id missing from list_item_popular_topic leaves that field null.
         */
        public ViewHolder(View v) {
            super(v);

            topicNameText = (TextView) v.findViewById(R.id.text_topic_name);
            defaultText = (TextView) v.findViewById(R.id.text_default);
            blockIcon = (ImageButton) v.findViewById(R.id.image_blocked);
            favoriteIcon = (ImageButton) v.findViewById(R.id.image_fav);
        }
    }
}
