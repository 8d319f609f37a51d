/*
 * Growth card that asks the reader to endorse the app at its store address. Binding records an
 * impression. Either button records engagement, which turns canBeShown false from then on, and
 * then asks the feed to drop the card by its type. Only the positive button also logs an event and
 * opens the app address with a view intent.
 */
package com.elnovik.grow;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.elnovik.R;
import com.elnovik.utilities.CommonUtilities;
import com.elnovik.utilities.Constants;
import com.elnovik.utilities.SharedPreference;

/**
 * Asks the reader to +1 the app on its store page (Google+). Either answer ends it for good.
 */
public class GPlusItem extends GrowItem {

    /**
     * Reuses the rate-us holder's title and two action views.
     */
    public static class ViewHolder extends RateUsItem.ViewHolder {
        public ViewHolder(View v) {
            super(v);
        }
    }

    @Override
    public int getViewType(int listMode) {
        // Collapsed lists get their own view type; every other mode gets the full one.
        return listMode == Constants.MODE_COLLAPSED ? Constants.ViewTypes.GPLUS_COLLAPSED : Constants.ViewTypes.GPLUS;
    }

    @Override
    public void onBindViewHolder(final Context context, RecyclerView.ViewHolder holder, int position) {
        recordImpression();

        ViewHolder vh = (ViewHolder) holder;
        vh.title.setText(context.getString(R.string.gplus_title, context.getString(R.string.app_name)));
        vh.leftAction.setText(R.string.no_tnx);
        vh.rightAction.setText(R.string.gplus_action);
        vh.rightAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                recordEngagement();
                logAnalyticEvent();
                // startActivity throws ActivityNotFoundException when nothing handles the view
                // intent; catching it lets the card still be removed afterwards.
                try {
                    context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(CommonUtilities.getAppURL(context))));
                } catch (ActivityNotFoundException ignore) {
                    // no browser or store on this device
                }
                removeFromFeed(context);
            }
        });
        vh.leftAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                recordEngagement();
                removeFromFeed(context);
            }
        });
    }

    @Override
    public String getKey() {
        // Becomes the preference keys gi_imp_gplus and gi_eng_gplus through impKey and engKey.
        return "gplus";
    }

    @Override
    public boolean canBeShown() {
        // Reads the flag that recordEngagement writes; the false default keeps the card eligible
        // until the first answer.
        return !SharedPreference.readBoolean(engKey(), false);
    }

    @Override
    public int getType() {
        // 3002 is the value sent in the removal broadcast for this card.
        return 3002;
    }

    @Override
    public void init(Context context) {
    }

    @Override
    protected void logAnalyticEvent() {
        AnalyticsManager.log("GPlus item engaged");
    }
}
