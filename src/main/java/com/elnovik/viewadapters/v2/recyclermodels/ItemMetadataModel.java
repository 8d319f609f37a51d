/*
 * Binds the metadata row under an article: a "read on site" link for content that is not
 * proprietary, and a follow toggle for the article's unique topic. The metadata comes through an
 * OptionalModelProvider, so it may be absent at bind time, and then the topic views stay hidden.
 * Tapping the toggle flips it, stores the new follow state in TopicDBAdapter, sends the local
 * "event_topics_changed" broadcast, runs RegisterNotificationIdTaskV7 and logs an analytics event,
 * in that order. Diffing compares only the item ids of the provided metadata.
 */
package com.elnovik.viewadapters.v2.recyclermodels;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elnovik.R;
import com.elnovik.database.TopicDBAdapter;
import com.elnovik.grow.AnalyticsManager;
import com.elnovik.grow.EventParameter;
import com.elnovik.model.ItemMetadata;
import com.elnovik.model.RelatedItems;
import com.elnovik.model.Topic;
import com.elnovik.tasks.RegisterNotificationIdTaskV7;
import com.elnovik.utilities.Constants;
import com.elnovik.viewadapters.ArticleOptionsListener;
import com.elnovik.views.UniqueTopicView;

/**
 * The model is a provider rather than ItemMetadata itself, so each bind and diff calls provide()
 * to get the current metadata.
 */
public class ItemMetadataModel extends RecyclerViewModel<OptionalModelProvider<ItemMetadata>, ItemMetadataModel.ViewHolder> {

    private final ArticleOptionsListener optionsListener;
    private final RelatedItems relatedItems;

    public ItemMetadataModel(Context context, RelatedItems relatedItems,
                             ArticleOptionsListener optionsListener, OptionalModelProvider<ItemMetadata> model) {
        super(context, model);
        this.optionsListener = optionsListener;
        this.relatedItems = relatedItems;
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {

        // The link label is the read_on_site string, a space, and the associated source name;
        // proprietary content hides both the container and the label.
        if (!relatedItems.proprietaryContent) {
            // Taps on the link are handled by the shared ArticleOptionsListener, not by this row.
            holder.readOnSiteContainer.setOnClickListener(optionsListener);
            holder.readOnSiteText.setText(context.getString(R.string.read_on_site).concat(" ").concat(relatedItems.getAssociatedSource()));
            holder.readOnSiteContainer.setVisibility(View.VISIBLE);
            holder.readOnSiteText.setVisibility(View.VISIBLE);
        } else {
            holder.readOnSiteContainer.setVisibility(View.GONE);
            holder.readOnSiteText.setVisibility(View.GONE);
        }

        // provide() may return null; a null result or an empty topic name hides both the topic
        // toggle and the get-notified label.
        final ItemMetadata itemMetadata = model.provide();
        if (itemMetadata == null || TextUtils.isEmpty(itemMetadata.getUniqueTopic())) {
            holder.uniqueTopic.setVisibility(View.GONE);
            holder.getNotified.setVisibility(View.GONE);
        } else {
            holder.uniqueTopic.setVisibility(View.VISIBLE);
            holder.getNotified.setVisibility(View.VISIBLE);
            // The topic is looked up by name in the local database; a topic that is not stored
            // counts as not followed.
            final Topic uniqueTopic = TopicDBAdapter.getInstance(context).getTopicsByName(itemMetadata.getUniqueTopic());
            final boolean followed = uniqueTopic != null && uniqueTopic.isFollowed();
            holder.uniqueTopic.setChecked(followed);
            holder.uniqueTopic.setUniqueTopic(itemMetadata.getUniqueTopic());
            holder.uniqueTopic.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The view is toggled first and then read back, so the saved state is the new
                    // one: tapping an unfollowed topic stores followed as true.
                    holder.uniqueTopic.toggle();

                    final boolean followed = holder.uniqueTopic.isChecked();
                    // The behavior value is 0 when following and -1 when unfollowing, and it is
                    // stored next to the follow flag.
                    final int behavior = followed ? 0 : -1;

                    // updateOrCreate lets a topic missing from the database be created on the
                    // first follow.
                    TopicDBAdapter.getInstance(v.getContext()).updateOrCreate(itemMetadata.getUniqueTopic(), followed, behavior);

                    final Intent i = new Intent();
                    i.setAction("event_topics_changed");
                    // Other screens that track followed topics listen for this local broadcast; it
                    // is sent after the database write so they read the new state.
                    LocalBroadcastManager.getInstance(context).sendBroadcast(i);
                    // Registration runs again after every toggle, following or unfollowing.
                    new RegisterNotificationIdTaskV7(context).execute();

                    if (followed)
                        AnalyticsManager.log("Topic followed from item view",
                                EventParameter.from("topic", holder.uniqueTopic.getUniqueTopic()));
                    else
                        AnalyticsManager.log("Topic unfollowed from item view",
                                EventParameter.from("topic", holder.uniqueTopic.getUniqueTopic()));
                }
            });

        }
    }

    @Override
    public int getItemType() {
        return Constants.ViewTypes.ITEMVIEW_METADATA;
    }

    /**
     * Two rows match when the metadata both providers return carries the same item id.
     */
    @Override
    public boolean isSameItem(RecyclerViewModel other) {
        boolean isSame=false;
        if (isSameModelClass(other))
        {
             isSame = ((OptionalModelProvider<ItemMetadata>) other.getModel()).provide().getItemId() == model.provide().getItemId();
        }
        return isSame;
    }

    /**
     * Content uses the same item-id test as identity, so a row is never seen as changed in place
     * and is never rebound by the diff for that reason.
     */
    @Override
    public boolean isSameContent(RecyclerViewModel other) {
        boolean isSameContent = false;
        if (isSameModelClass(other))
        {
            isSameContent = ((OptionalModelProvider<ItemMetadata>) other.getModel()).provide().getItemId() == model.provide().getItemId();
        }
        return isSameContent;
    }

    /**
     * Only readOnSiteText is public; the other views are private and used only by this model's
     * bind code.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {

        private UniqueTopicView uniqueTopic;
        private TextView getNotified;
        private ViewGroup readOnSiteContainer;
        public TextView readOnSiteText;

        public ViewHolder(View itemView) {
            super(itemView);
            this.uniqueTopic = (UniqueTopicView) itemView.findViewById(R.id.unique_topic);
            this.getNotified = (TextView) itemView.findViewById(R.id.get_notified);
            this.readOnSiteContainer = (ViewGroup) itemView.findViewById(R.id.containerReadOnSite);
            this.readOnSiteText = (TextView) itemView.findViewById(R.id.textViewReadOnSite);
        }
    }
}
