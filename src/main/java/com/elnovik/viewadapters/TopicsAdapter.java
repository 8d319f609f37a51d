/*
 * Shows the user's topics as removable rows and adds a notification toggle for topics whose type
 * equals Constants.FAVOURITE. Removing a row takes the topic out of the caller's list, notifies
 * the RecyclerView and reports state -1 through the listener type declared in
 * PopularTopicsAdapter. Toggling flips the topic's followed flag, swaps the icon, logs an
 * analytics event, saves the topic through TopicDBAdapter, starts RegisterNotificationIdTaskV7 and
 * shows a Snackbar. The list is the caller's own, so removals change it for the caller too.
 */
package com.elnovik.viewadapters;

import android.content.Context;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.elnovik.R;
import com.elnovik.database.TopicDBAdapter;
import com.elnovik.grow.AnalyticsManager;
import com.elnovik.grow.EventParameter;
import com.elnovik.model.Topic;
import com.elnovik.tasks.RegisterNotificationIdTaskV7;
import com.elnovik.utilities.Constants;
import com.elnovik.utilities.UIUtils;

import java.util.List;

/**
 * Adapter for topics.
 */
public class TopicsAdapter
        extends RecyclerView.Adapter<TopicsAdapter.ViewHolder> {

    /**
     * Optional. It uses the same callback type as PopularTopicsAdapter, and only row removal calls
     * it, always with -1.
     */
    private PopularTopicsAdapter.OnTopicStateChangeListener listener;

    // Private instance variables...
    private final Context context;
    private final List<Topic> topics;

    /**
     * Basic constructor - super simple.
     * @param context
     * @param topics
     * @param listener
     */
    public TopicsAdapter(Context context, List<Topic> topics,
                         PopularTopicsAdapter.OnTopicStateChangeListener listener) {
        this.context = context;
        this.topics = topics;
        this.listener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_item_topic,
                        parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {


        // The bind-time position is used only to read the topic; the remove handler looks its row
        // up again when clicked.
        final Topic topic = topics.get(position);
        holder.topicNameText.setText(topic.getTopicName());

        // Setup our remove listener...
        final View.OnClickListener removeListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at click time because earlier removals shift rows.
                // NO_POSITION means the holder is no longer tied to a row, so the tap is ignored.
                int position = holder.getAdapterPosition();
                if (position == RecyclerView.NO_POSITION) return;
                Topic topic = topics.get(position);
                // remove(Object) drops the first element equal to this topic from the caller's
                // list.
                topics.remove(topic);

                // Remove and notify the listeners.
                holder.removeIcon.setOnClickListener(null);
                // The holder's remove listener was cleared just before this, so another tap on the
                // departing row does nothing; the next bind of this holder attaches a fresh
                // listener.
                notifyItemRemoved(position);
                if (listener != null) {
                    // Reports -1, the value PopularTopicsAdapter uses for its default control.
                    listener.onTopicStateChanged(topic, -1);
                }
            }
        };

        // Attached on every bind, so recycled holders always carry a handler for their current
        // row.
        holder.removeIcon.setOnClickListener(removeListener);

        // If it's a following topic, then show the follow notification icon...
        if (topic.getTopicType() == Constants.FAVOURITE) {
            // Visibility is set in both branches because holders are recycled; a holder reused
            // from a favourite row would otherwise keep its toggle.
            holder.toggleIcon.setVisibility(View.VISIBLE);
            updateDrawable(holder.toggleIcon, topic);
            int selectorTint = ContextCompat.getColor(context, R.color.notification_toggle_tint);
            // The tint is reapplied on every bind after the image is set.
            UIUtils.tintImageView(holder.toggleIcon, selectorTint);
            holder.toggleIcon.setTag(topic.getTopicName());
            holder.toggleIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The in-memory flag is flipped first, so the icon, the log event, the saved
                    // record and the Snackbar all see the new value. This handler captures the
                    // bind-time topic rather than looking it up at click time.
                    boolean follow = !topic.isFollowed();
                    topic.setFollowed(follow);
                    updateDrawable((ImageView) v, topic);

                    if(follow){
                        AnalyticsManager.log("Topic followed from drawer",
                                EventParameter.from("topic",topic.getTopicName()));
                    }else {

                           AnalyticsManager.log("Topic unfollowed from drawer",
                                EventParameter.from("topic",topic.getTopicName()));
                    }
                    // Update the topic and re-register the user
                    TopicDBAdapter.getInstance(context).updateTopic(topic);
                    // A new task object is created for each tap.
                    new RegisterNotificationIdTaskV7(context).execute();

                    if (follow) {
                        // Only the message differs between the two cases; the topic name fills the
                        // format string.
                        Snackbar.make(holder.itemView,
                                context.getString(R.string.notify_topic_followed, topic.getTopicName()),
                                Snackbar.LENGTH_LONG)
                                .show();
                    } else {
                        Snackbar.make(holder.itemView,
                                context.getString(R.string.notify_topic_unfollowed, topic.getTopicName()),
                                Snackbar.LENGTH_LONG)
                                .show();
                    }
                }
            });
        } else {
            // Hidden with GONE, so the row takes no space for a toggle.
            holder.toggleIcon.setVisibility(View.GONE);
        }
    }

    /**
     * Convenience method to update the toggle image.
     * @param img
     * @param topic
     */
    public void updateDrawable(ImageView img, Topic topic) {
        // The icon depends only on the followed flag; the tint set in onBindViewHolder stays on
        // the view.
        img.setImageResource(topic.isFollowed() ?
                R.drawable.ic_favorites_notifications_on :
                R.drawable.ic_favorites_notifications_off);
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty.
        return topics == null ? 0 : topics.size();
    }

    // Convenience ViewHolder class...
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public TextView topicNameText;
        public ImageView toggleIcon;
        public ImageView removeIcon;

        /**
         * The views are looked up once per holder; ids missing from list_item_topic leave the
         * fields null.
         */
        public ViewHolder(View v) {
            super(v);
            topicNameText = (TextView) v.findViewById(R.id.text_name);
            removeIcon = (ImageView) v.findViewById(R.id.button_remove);
            toggleIcon = (ImageView) v.findViewById(R.id.toggle_notification);
        }
    }
}
