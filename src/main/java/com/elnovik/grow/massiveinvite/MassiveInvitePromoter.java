/*
 * Growth card that offers the invite challenge described by MassiveInviteManager's config. init
 * must run before binding or logging, because the manager field is set only there. The title is
 * the config's custom message if it has one, or else a plural string built from the required
 * installs and days. Both buttons record engagement and remove the card; inviting also logs and
 * sends the invite.
 */
package com.elnovik.grow.massiveinvite;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;

import com.elnovik.R;
import com.elnovik.grow.AnalyticsManager;
import com.elnovik.grow.EventParameter;
import com.elnovik.grow.GrowItem;
import com.elnovik.grow.RateUsItem;
import com.elnovik.utilities.Constants;
import com.elnovik.utilities.SharedPreference;

/**
 * Offers the invite challenge: invite friends, and when enough of them install the app, it
 * becomes ads free. Inviting or declining ends the offer until a new challenge comes.
 */
public class MassiveInvitePromoter extends GrowItem {

    /**
     * Null until init runs.
     */
    private MassiveInviteManager manager;

    public static class ViewHolder extends RateUsItem.ViewHolder {
        public ViewHolder(View v) {
            super(v);
        }
    }

    @Override
    public int getViewType(int listMode) {
        return Constants.ViewTypes.MASSIVE_INVITE_PROMOTER;
    }

    @Override
    public void onBindViewHolder(final Context context, RecyclerView.ViewHolder holder, int position) {
        recordImpression();

        ViewHolder vh = (ViewHolder) holder;
        MassiveInviteManager.Config config = manager.getConfig();
        // Without a config the title text is not set here.
        if (config != null) {
            // Remembers which challenge was offered, so a new one resets the flags.
            SharedPreference.writeLong("mi_last_jd", config.allowedToJoinBy);
            // A null or empty customMessage falls back to the plural; requiredInstalls both
            // chooses the plural form and fills its first placeholder.
            vh.title.setText(!TextUtils.isEmpty(config.customMessage) ? config.customMessage :
                    context.getResources().getQuantityString(R.plurals.massive_invite_promoter_title,
                            config.requiredInstalls, config.requiredInstalls, config.daysGivenToComplete,
                            context.getString(R.string.app_name)));
        }
        vh.leftAction.setText(R.string.no_tnx);
        vh.rightAction.setText(R.string.invite_friends);
        vh.rightAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                recordEngagement();
                logAnalyticEvent();
                manager.sendInvite((Activity) v.getContext());
                // Removal follows the invite call, so the card leaves the feed once the invite is
                // started.
                removeFromFeed(context);
            }
        });
        vh.leftAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                recordEngagement();
                // Declining logs its own event instead of logAnalyticEvent.
                AnalyticsManager.log("Massive invite promoter declined");
                removeFromFeed(context);
            }
        });
    }

    @Override
    public String getKey() {
        return "massive_invite_promoter";
    }

    @Override
    public boolean canBeShown() {
        // Reads the engagement flag, so either button hides the card from then on.
        return !SharedPreference.readBoolean(engKey(), false);
    }

    @Override
    public int getType() {
        return 3003;
    }

    @Override
    public void init(Context context) {
        manager = MassiveInviteManager.getInstance(context);
    }

    @Override
    protected void logAnalyticEvent() {
        AnalyticsManager.log("Massive invite promoter engaged",
                EventParameter.from("Required installs", manager.getConfig() != null ? manager.getConfig().requiredInstalls : 0));
    }
}
