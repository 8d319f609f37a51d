/*
 * Growth card for the invite challenge held by MassiveInviteManager: a progress bar of installs
 * obtained over installs required, with a title and button chosen by state. Won is checked before
 * expired, and otherwise the card counts down the days left and offers to send more invites.
 * Binding a won or expired card sets mi_seen_over, and the constructor reads that flag, so a later
 * instance reports canBeShown false. The manager must also have a status for the card to show.
 */
package com.elnovik.grow.massiveinvite;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.elnovik.R;
import com.elnovik.fragments.MassiveInviteCompletedDialog;
import com.elnovik.grow.AnalyticsManager;
import com.elnovik.grow.EventParameter;
import com.elnovik.grow.GrowItem;
import com.elnovik.utilities.Constants;
import com.elnovik.utilities.SharedPreference;

import java.util.concurrent.TimeUnit;

/**
 * The user's invite challenge: installs obtained out of those required and the days left. A won
 * or expired challenge is shown once more ("mi_seen_over"); a won one offers the completed dialog.
 */
public class MassiveInviteProgress extends GrowItem {

    /**
     * Manager instance for this context; it supplies status, config, the won and expired checks,
     * and invite sending.
     */
    private final MassiveInviteManager manager;
    // Read once: binding a won or expired card sets "mi_seen_over", and the feed asks canBeShown on every layout.
    private final boolean seenOver;

    public MassiveInviteProgress(Context context) {
        manager = MassiveInviteManager.getInstance(context);
        seenOver = SharedPreference.readBoolean("mi_seen_over", false);
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public ViewGroup root;
        public TextView title;
        public ProgressBar progressBar;
        public TextView leftAction;
        public TextView rightAction;

        public ViewHolder(View v) {
            super(v);
            root = (ViewGroup) v;
            title = (TextView) v.findViewById(R.id.title);
            progressBar = (ProgressBar) v.findViewById(R.id.progress_bar);
            leftAction = (TextView) v.findViewById(R.id.left);
            rightAction = (TextView) v.findViewById(R.id.right);
        }
    }

    @Override
    public int getViewType(int listMode) {
        return Constants.ViewTypes.MASSIVE_INVITE_PROGRESS;
    }

    @Override
    public void onBindViewHolder(final Context context, RecyclerView.ViewHolder holder, int position) {
        recordImpression();

        ViewHolder vh = (ViewHolder) holder;
        final MassiveInviteManager.Status status = manager.getStatus();
        MassiveInviteManager.Config config = manager.getConfig();
        // A missing config or status counts as zero, so the card still binds before the data
        // arrives.
        int required = config != null ? config.requiredInstalls : 0;
        int obtained = status != null ? status.numInstallsObtained : 0;

        // Integer percentage, clamped to 100 and guarded against dividing by zero: 3 of 10 gives
        // 30, 12 of 10 gives 100, and required 0 gives 0.
        vh.progressBar.setProgress(required > 0 ? Math.min(100, obtained * 100 / required) : 0);
        vh.leftAction.setText(R.string.no_tnx);
        // Declining only removes the card; unlike the other action it records no engagement.
        vh.leftAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                removeFromFeed(context);
            }
        });

        // A challenge that was won and then ran past its time still shows the won text, because
        // won is tested first.
        if (manager.hasWonChallenge()) {
            SharedPreference.writeBoolean("mi_seen_over", true);
            vh.title.setText(context.getString(R.string.massive_invite_won, context.getString(R.string.app_name)));
            vh.rightAction.setVisibility(View.VISIBLE);
            vh.rightAction.setText(R.string.great);
            vh.rightAction.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    recordEngagement();
                    logAnalyticEvent();
                    // The view's context is cast to FragmentActivity to reach its fragment manager
                    // for the dialog.
                    MassiveInviteCompletedDialog.newInstance(status.numInstallsObtained)
                            .show(((FragmentActivity) v.getContext()).getSupportFragmentManager(), MassiveInviteCompletedDialog.TAG);
                    removeFromFeed(context);
                }
            });
        } else if (manager.hasTimeExpired()) {
            SharedPreference.writeBoolean("mi_seen_over", true);
            vh.title.setText(context.getString(R.string.massive_invite_expired, obtained, required));
            // Only the decline action remains on an expired card.
            vh.rightAction.setVisibility(View.GONE);
        } else {
            // end is entryDate plus daysGivenToComplete days; the remaining time is truncated to
            // whole days and floored at 0. For example, joining 1.5 days ago with 7 days given
            // leaves 5.5 days, shown as 5. With missing data or an entryDate of 0, it shows 0.
            long daysLeft = 0;
            if (status != null && config != null && status.entryDate > 0) {
                long end = status.entryDate + TimeUnit.DAYS.toMillis(config.daysGivenToComplete);
                daysLeft = Math.max(0, TimeUnit.MILLISECONDS.toDays(end - System.currentTimeMillis()));
            }
            vh.title.setText(context.getString(R.string.massive_invite_progress, obtained, required,
                    status != null ? status.numPendingInvites : 0, daysLeft));
            vh.rightAction.setVisibility(View.VISIBLE);
            vh.rightAction.setText(R.string.invite_friends);
            vh.rightAction.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    recordEngagement();
                    logAnalyticEvent();
                    // Inviting leaves the card in the feed, so the progress can keep updating.
                    manager.sendInvite((Activity) v.getContext());
                }
            });
        }
    }

    @Override
    public String getKey() {
        return "massive_invite_progress";
    }

    @Override
    public boolean canBeShown() {
        // seenOver is fixed at construction, so a card just bound as won or expired stays eligible
        // until the item is created again.
        return manager.getStatus() != null && !seenOver;
    }

    @Override
    public int getType() {
        return 3004;
    }

    @Override
    public void init(Context context) {
    }

    @Override
    protected void logAnalyticEvent() {
        // Reads status again when logging, so Installs falls back to 0 if the status is gone.
        AnalyticsManager.log("Massive invite progress engaged",
                EventParameter.from("Won", manager.hasWonChallenge()),
                EventParameter.from("Installs", manager.getStatus() != null ? manager.getStatus().numInstallsObtained : 0));
    }
}
