/*
 * Renders a badge engagement in the notification list. The row shows text chosen by engagement
 * type, a badge image drawn in the background by CreateBadgeTask, a formatted time, and a
 * background marking unseen high-priority engagements. Clicking the row records the engagement as
 * clicked through UserProfileManager and opens the user's profile with badges shown. The
 * background is only computed during binding, so the seen state appears once the row is bound
 * again.
 */
package com.elnovik.viewadapters.v2.recyclermodels;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.elnovik.R;
import com.elnovik.model.Badge;
import com.elnovik.model.UserEngagement;
import com.elnovik.model.UserProfile;
import com.elnovik.social.UserProfileManager;
import com.elnovik.tasks.CreateBadgeTask;
import com.elnovik.utilities.CommonUtilities;
import com.elnovik.utilities.DateTimeUtil;
import com.elnovik.utilities.strings.IStringHelper;

public class BadgeNotificationModel extends NotificationRecyclerViewModel<UserEngagement, BadgeNotificationModel.BadgeEngagementViewHolder>
{
    private final IStringHelper stringsHelper;
    private final UserProfile userProfile;
    /**
     * Singleton fetched once here for background checks; the click handler fetches the instance
     * again from context.
     */
    private final UserProfileManager userProfileManager;

    public BadgeNotificationModel(Context context, UserEngagement model, IStringHelper stringHelper, UserProfile userProfile)
    {
        super(context, model);
        stringsHelper = stringHelper;
        this.userProfile = userProfile;
        this.userProfileManager = UserProfileManager.getInstance(context);
    }

    @Override
    public void onBindViewHolder(final BadgeEngagementViewHolder holder, int position)
    {
        // Reset on every bind because a recycled holder may arrive with another state.
        holder.container.setVisibility(View.VISIBLE);
        holder.container.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Marked before leaving the screen so a later bind of this row picks the seen
                // background.
                UserProfileManager.getInstance(context).markEngagementAsClicked(model);
                // The holder's view context is cast to Activity, so this row must be shown inside
                // an Activity or the click throws ClassCastException.
                Intent i = CommonUtilities.generateUserProfileIntent((Activity)v.getContext());
                i.putExtra("showBadges", true);
                v.getContext().startActivity(i);
             }
        });

        setContainerBackground(holder.container, model);

        // A fresh Badge copying level, type and subsystem from the engagement details drives both
        // the text and the image below.
        Badge effectiveBadge = new Badge();
        effectiveBadge.ownedLevel = model.getDetails().ownedLevel;
        effectiveBadge.badgeType = model.getDetails().badgeType;
        effectiveBadge.subsystem = model.getDetails().subsystem;

        // Only three engagement types set text; any other type leaves the holder's text as it was.
        if ("BADGE-OBTAINED".equals(model.getEngagementType()))
            holder.text.setText(stringsHelper.getBadgeObtainedString(effectiveBadge));
        else if ("BADGE-GOT-DUSTY".equals(model.getEngagementType()))
            holder.text.setText(context.getString(R.string.badge_got_dusty));
        else if ("BADGE-CLEAN-AGAIN".equals(model.getEngagementType()))
            holder.text.setText(context.getString(R.string.badge_cleaned_title));

        // A new task is started on every bind, and the thread-pool executor lets several rows draw
        // badges at once; it is given an empty parameter array.
        CreateBadgeTask createBadgeTask = new CreateBadgeTask();
        createBadgeTask.init(holder.image, userProfile, effectiveBadge, false);
        createBadgeTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Integer[0]);

        String formatedTime = DateTimeUtil.getFormatedTime(model.getTime());
        holder.metadata.setText(formatedTime);
    }

    /**
     * Only a high-priority engagement that has not been clicked gets the unseen drawable: high
     * priority and unclicked gives unseen, high priority and clicked gives seen, and low priority
     * always gives seen.
     */
    private void setContainerBackground(View view, UserEngagement eng)
    {
        if (UserProfileManager.isHighPriority(eng))
        {
            boolean isClicked =  userProfileManager.isEngagementClicked(eng);
            if (isClicked)
            {
                view.setBackgroundResource(R.drawable.engagement_container_seen);
            }
            else
            {
                view.setBackgroundResource(R.drawable.engagement_container_unseen);
            }
        }
        else
        {
            view.setBackgroundResource(R.drawable.engagement_container_seen);
        }

    }



    @Override
    public int getItemType()
    {
        return TYPE_BADGE_ENGAGEMENT;
    }

    public static class BadgeEngagementViewHolder extends RecyclerView.ViewHolder
    {
        public ViewGroup container;
        public ImageView image;
        public TextView text;
        public TextView metadata;

        /**
         * Child views are found by id once per holder; engagement_text and engagement_metadata
         * receive the message and time.
         */
        public BadgeEngagementViewHolder(View v)
        {
            super(v);
            container = (ViewGroup) v.findViewById(R.id.container);
            image = (ImageView) v.findViewById(R.id.image);
            text = (TextView) v.findViewById(R.id.engagement_text);
            metadata = (TextView) v.findViewById(R.id.engagement_metadata);
        }

    }
}
