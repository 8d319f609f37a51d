/*
 * Base for notification list rows, plus static factories for models and holders. createModel turns
 * a data object into a concrete model. A UserEngagement is routed by its engagement type string to
 * a badge or engagement model, and a Clusters becomes an article model built from its shown item.
 * createViewHolder inflates a layout chosen by view type and wraps it in the holder for that type.
 */
package com.elnovik.viewadapters.v2.recyclermodels;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.elnovik.R;
import com.elnovik.model.Clusters;
import com.elnovik.model.UserEngagement;
import com.elnovik.model.UserProfile;
import com.elnovik.utilities.strings.DefaultStringsHelper;
import com.elnovik.utilities.strings.IStringHelper;

public abstract class NotificationRecyclerViewModel<T, S extends RecyclerView.ViewHolder> extends RecyclerViewModel<T, S> {
    /**
     * These three types select both the layout in inflate and the holder class in
     * createViewHolder.
     */
    public static final int TYPE_ENGAGEMENT = 1;
    public static final int TYPE_BADGE_ENGAGEMENT = 2;
    public static final int TYPE_ARTICLE = 3;

    public NotificationRecyclerViewModel(Context context, T model) {
        super(context, model);
    }

    public static RecyclerView.ViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent, int viewType) {
        View v = inflate(inflater, parent, viewType);
        switch (viewType) {
            case NotificationRecyclerViewModel.TYPE_ARTICLE: return new ArticleNotificationModel.ArticleViewHolder(v);
            case NotificationRecyclerViewModel.TYPE_BADGE_ENGAGEMENT: return new BadgeNotificationModel.BadgeEngagementViewHolder(v);
            case NotificationRecyclerViewModel.TYPE_ENGAGEMENT: return new EngagementNotificationModel.EngagementViewHolder(v);
            default: return new ArticleNotificationModel.ArticleViewHolder(v);
        }
    }

    protected static View inflate(LayoutInflater inflater, ViewGroup parent, int viewType) {
        // Any type other than article or badge, including unknown ones, gets the engagement
        // layout.
        int layoutRes = viewType == NotificationRecyclerViewModel.TYPE_ARTICLE ?
                R.layout.list_item_notification_article :
                viewType == NotificationRecyclerViewModel.TYPE_BADGE_ENGAGEMENT ?
                        R.layout.list_item_engagement_badge :
                        R.layout.list_item_engagement;
        return inflater.inflate(layoutRes, parent, false);
    }

    /**
     * Returns null for an engagement whose type is in neither list, and for any object that is
     * neither an engagement nor a cluster. A null engagement type throws NullPointerException at
     * the first equals.
     */
    public static NotificationRecyclerViewModel createModel(Context context, Object datamodel, UserProfile profile) {
        if (datamodel instanceof UserEngagement) {
            // A new string helper is created on every engagement call and handed to whichever
            // model gets built.
            IStringHelper stringHelper = DefaultStringsHelper.create(context);
            UserEngagement model = (UserEngagement) datamodel;
            if (model.getEngagementType().equals("BADGE-GOT-DUSTY") || model.getEngagementType().equals("BADGE-CLEAN-AGAIN")
                    || model.getEngagementType().equals("BADGE-OBTAINED")) {
                return new BadgeNotificationModel(context, model, stringHelper, profile);
            }

            if (model.getEngagementType().equals("GOT-REPLIES-ON-COMMENT") || model.getEngagementType().equals("TAGGED-AN-ITEM")
                    || model.getEngagementType().equals("GOT-VOTES-ON-COMMENT") || model.getEngagementType().equals("UGC-ENTRY-VOTES") ||
                    model.getEngagementType().equals("UGC-ENTRY-DISCUSSION") || model.getEngagementType().equals("POLL-VOTES")) {
                return new EngagementNotificationModel(context, model, stringHelper);
            }
        } else if (datamodel instanceof Clusters) {
            return new ArticleNotificationModel(context, ((Clusters) datamodel).getShowedItem());
        }

        return null;
    }
}
