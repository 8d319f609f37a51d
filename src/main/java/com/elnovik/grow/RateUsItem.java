/*
 * Runs a three-step rating prompt as a grow item, with one static step value shared by every
 * instance. From the initial question, the right button moves to the rate step and the left button
 * to the feedback step, each redrawing the same holder. In the rate step the right button opens
 * the app's store page; in the feedback step it opens SendFeedbackActivity. The left button in
 * either later step records engagement and asks for removal through a local broadcast that carries
 * this item's type code.
 */
package com.elnovik.grow;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.elnovik.R;
import com.elnovik.menu.SendFeedbackActivity;
import com.elnovik.utilities.CommonUtilities;
import com.elnovik.utilities.Constants;

public class RateUsItem extends GrowItem {


    private static int STATE_INITIAL = 0;
    private static int STATE_RATE_APP = 1;
    private static int STATE_FEEDBACK = 2;
    /**
     * Static, so the step survives rebinding and is shared by all instances in the process.
     */
    private static int mCurrentState;

    /**
     * Reports "Feedback" only in the feedback step; any other step is reported as "Rate us".
     */
    @Override
    protected void logAnalyticEvent() {
        AnalyticsManager.log("Rate us item engaged", EventParameter.from("Type", mCurrentState == STATE_FEEDBACK? "Feedback" : "Rate us"));
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public ViewGroup root;
        public TextView title;
        public TextView leftAction;
        public TextView rightAction;

        public ViewHolder(View v) {
            super(v);
            root = (ViewGroup) v;
            title = (TextView) v.findViewById(R.id.title);
            leftAction = (TextView) v.findViewById(R.id.left);
            rightAction = (TextView) v.findViewById(R.id.right);
        }
    }

    /**
     * Collapsed list mode uses the collapsed layout type; any other mode uses the full one.
     */
    @Override
    public int getViewType(int listMode) {
        return listMode == Constants.MODE_COLLAPSED ? Constants.ViewTypes.RATE_US_COLLAPSED : Constants.ViewTypes.RATE_US;
    }

    @Override
    public void onBindViewHolder(final Context context, RecyclerView.ViewHolder holder, int position) {

        // An impression is recorded on every bind, not only the first.
        recordImpression();

        initViews(context, (ViewHolder) holder);
    }

    /**
     * Sets the texts for the current step and installs fresh click listeners that replace the
     * previous ones, so each redraw reacts to the new step.
     */
    @NonNull
    private void initViews(final Context context, final ViewHolder holder) {
        holder.title.setText(getTitle(context));
        holder.rightAction.setText(getRightAction(context));
        holder.leftAction.setText(getLeftAction(context));
        // In the rate step, if no activity can open the store link, a toast is shown and the item
        // is removed.
        holder.rightAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mCurrentState == STATE_INITIAL) {
                    mCurrentState = STATE_RATE_APP;
                    initViews(context, holder);
                } else if (mCurrentState == STATE_RATE_APP) {
                    //open the app's store page
                    recordEngagement();
                    logAnalyticEvent();
                    try {
                        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(CommonUtilities.getAppURL(context))));
                    } catch (ActivityNotFoundException anfe) {
                        Toast.makeText(context, "Play store not installed on this phone.", Toast.LENGTH_SHORT).show();
                        remove(context);
                    }
                }

                // This check sits apart from the chain above, so the feedback step, which matches
                // neither branch there, is handled here. A click that has just moved the state to
                // the rate step does not reach it.
                if (mCurrentState == STATE_FEEDBACK) {
                    recordEngagement();
                    logAnalyticEvent();
                    //open the feedback screen
                    context.startActivity(new Intent(context, SendFeedbackActivity.class));
                    remove(context);
                }
            }
        });

        holder.leftAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In any step other than the initial one, the left button acts as a decline:
                // engagement is recorded and the item is removed, with no analytics event.
                if (mCurrentState == STATE_INITIAL) {
                    mCurrentState = STATE_FEEDBACK;
                    initViews(context, holder);
                } else {
                    recordEngagement();
                    remove(context);
                }
            }
        });
    }

    /**
     * The extra carries 3001, the same code getType returns.
     */
    private void remove(Context context) {
        Intent intent = new Intent("event_remove_gi");
        intent.putExtra("grow_item_type", 3001);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }


    /**
     * The rate and feedback steps share the same accept and decline labels; only the initial step
     * uses its own pair.
     */
    private String getRightAction(Context context) {
        return mCurrentState == STATE_RATE_APP || mCurrentState == STATE_FEEDBACK ? context.getString(R.string.sure) : context.getString(R.string.very_much);
    }

    private String getLeftAction(Context context) {
        return mCurrentState == STATE_RATE_APP || mCurrentState == STATE_FEEDBACK ? context.getString(R.string.no_tnx) : context.getString(R.string.could_be_better);
    }

    /**
     * In the initial step, the app name is formatted into the enjoying string.
     */
    private String getTitle(Context context) {
        return mCurrentState == STATE_RATE_APP ? context.getString(R.string.mind_rate_us) :
                (mCurrentState == STATE_FEEDBACK ? context.getString(R.string.care_feedback) : context.getString(R.string.enjoying, context.getString(R.string.app_name)));
    }

    @Override
    public String getKey() {
        return "rate_us";
    }

    /**
     * Check if this item can be shown.
     */
    @Override
    public boolean canBeShown() {
        // Always false, so GrowManager.canAddItem never accepts this item.
        return false;
    }

    @Override
    public int getType() {
        return 3001;
    }

    @Override
    public void init(Context context) {
    }

}
