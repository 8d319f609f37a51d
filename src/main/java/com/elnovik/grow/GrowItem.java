package com.elnovik.grow;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;

import com.elnovik.utilities.SharedPreference;

/**
 * A growth card shown in the feed (GrowItemDelegate). Impressions (time of the last one) and
 * engagement (a flag) are kept in preferences under impKey() and engKey().
 */
public abstract class GrowItem {

    private int feedPosition = GrowManager.GROW_ITEM_FREQUENCY;

    public abstract int getViewType(int listMode);

    public abstract void onBindViewHolder(Context context, RecyclerView.ViewHolder holder, int position);

    /**
     * Names this item in the preferences keys.
     */
    public abstract String getKey();

    public abstract boolean canBeShown();

    /**
     * Unique per kind of item: the delegate keeps one item per type and removes by type.
     */
    public abstract int getType();

    public abstract void init(Context context);

    protected abstract void logAnalyticEvent();

    protected void recordImpression() {
        SharedPreference.writeLong(impKey(), System.currentTimeMillis());
    }

    protected void recordEngagement() {
        SharedPreference.writeBoolean(engKey(), true);
    }

    /**
     * Asks the feed to drop this item (event_remove_gi with its type).
     */
    protected void removeFromFeed(Context context) {
        Intent intent = new Intent("event_remove_gi");
        intent.putExtra("grow_item_type", getType());
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    public String impKey() {
        return "gi_imp_" + getKey();
    }

    public String engKey() {
        return "gi_eng_" + getKey();
    }

    /**
     * Flexible items are re-spaced by the delegate every GROW_ITEM_FREQUENCY rows.
     */
    public boolean hasFlexiblePosition() {
        return true;
    }

    public void setFeedPosition(int feedPosition) {
        this.feedPosition = feedPosition;
    }

    public int getFeedPosition() {
        return feedPosition;
    }
}
