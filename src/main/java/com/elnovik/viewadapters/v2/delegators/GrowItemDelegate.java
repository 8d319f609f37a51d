/*
 * Keeps promotional `GrowItem` entries for a feed and renders them as one delegate of a multi-type
 * adapter. `addGrowItem` registers at most one item per type and spaces the flexible ones every
 * five feed slots. `fillGrowItems` then strips old entries from a caller's list and inserts the
 * registered ones at their feed positions. View types come from each item for the current list
 * mode, `onCreateViewHolder` maps them to layouts and holder classes, and binding is handed to the
 * item itself.
 */
package com.elnovik.viewadapters.v2.delegators;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.elnovik.R;
import com.elnovik.grow.GPlusItem;
import com.elnovik.grow.GrowItem;
import com.elnovik.grow.GrowManager;
import com.elnovik.grow.RateUsItem;
import com.elnovik.grow.massiveinvite.MassiveInviteProgress;
import com.elnovik.grow.massiveinvite.MassiveInvitePromoter;
import com.elnovik.grow.userprofile.infeeds.InFeedItem;
import com.elnovik.grow.userprofile.infeeds.ReadingStreakInFeed;
import com.elnovik.utilities.Constants;
import com.elnovik.utilities.LogUtils;
import com.elnovik.utilities.UIUtils;
import com.elnovik.viewadapters.v2.AdapterDelegate;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class GrowItemDelegate implements AdapterDelegate {

    private final LayoutInflater infalter;
    private final Context context;
    /**
     * Registered items in insertion order, with at most one per type; this order drives both
     * position numbering and insertion.
     */
    private final List<GrowItem> addedItems;
    private final List<Integer> viewTypes;

    public GrowItemDelegate(Context context){
        this.context = context;
        addedItems = new ArrayList<>();
        infalter = LayoutInflater.from(context);
        viewTypes = Arrays.asList(Constants.ViewTypes.RATE_US, Constants.ViewTypes.RATE_US_COLLAPSED,
                Constants.ViewTypes.GPLUS, Constants.ViewTypes.GPLUS_COLLAPSED, Constants.ViewTypes.IN_FEED_GENERAL,
                Constants.ViewTypes.IN_FEED_GENERAL_READING_STREAK, Constants.ViewTypes.MASSIVE_INVITE_PROMOTER,
                Constants.ViewTypes.MASSIVE_INVITE_PROGRESS);
    }


    @Override
    public boolean isForViewType(@NonNull Object items, int position) {
        // Claims a `GrowItem` only while its `canBeShown` returns true at query time.
        return (items instanceof GrowItem && ((GrowItem)items).canBeShown());
    }

    @Override
    @NonNull
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == Constants.ViewTypes.RATE_US) {
            return new RateUsItem.ViewHolder(infalter.inflate(R.layout.grow_item_2_actions, parent, false));
        } else if(viewType == Constants.ViewTypes.RATE_US_COLLAPSED) {
            return new RateUsItem.ViewHolder(infalter.inflate(R.layout.grow_item_2_actions_collapsed, parent, false));
        } else if(viewType == Constants.ViewTypes.GPLUS) {
            return new GPlusItem.ViewHolder(infalter.inflate(R.layout.grow_item_gplus, parent, false));
        }  else if(viewType == Constants.ViewTypes.GPLUS_COLLAPSED) {
            return new GPlusItem.ViewHolder(infalter.inflate(R.layout.grow_item_gplus_collapsed, parent, false));
        } else if(viewType == Constants.ViewTypes.MASSIVE_INVITE_PROMOTER){
            return new MassiveInvitePromoter.ViewHolder(infalter.inflate(R.layout.grow_item_massiveinvite_promoter, parent, false));
        } else if(viewType == Constants.ViewTypes.MASSIVE_INVITE_PROGRESS){
            return new MassiveInviteProgress.ViewHolder(infalter.inflate(R.layout.grow_item_massive_invite_progress, parent, false));
        } else if(viewType == Constants.ViewTypes.IN_FEED_GENERAL_READING_STREAK) {
            return new ReadingStreakInFeed.ViewHolder(infalter.inflate(R.layout.list_infeed_reading_streak, parent, false));
        } else {
            return new InFeedItem.BaseInFeedViewHolder(infalter.inflate(R.layout.list_infeed_general, parent, false));
        }
    }

    @Override
    public void onBindViewHolder(@NonNull Object item, int position, @NonNull RecyclerView.ViewHolder holder) {
        GrowItem growItem = (GrowItem)item;
        growItem.onBindViewHolder(context, holder, position);
    }

    @Override
    public int getViewType(Object items, int position) {
        int listMode = UIUtils.getListMode(context);
        return ((GrowItem)items).getViewType(listMode);
    }

    @Override
    public List<Integer> getSupportedViewTypes() {
        return viewTypes;
    }

    /**
     * Removes the first registered item of the type here and in `GrowManager` (by class) and
     * returns it, or null if none. Feed lists already filled still hold it until the next
     * `fillGrowItems`.
     */
    public GrowItem removeItemByType(int type) {
        Iterator<GrowItem> it = addedItems.iterator();
        while (it.hasNext()) {
            GrowItem item = it.next();
            if (item.getType() == type) {
                LogUtils.LOGI("Adapter", " Removing GrowItem " + item);
                it.remove();
                GrowManager.removeItem(item.getClass());
                return item;
            }
        }
        return null;
    }

    public void addGrowItem(GrowItem growItem){
        if (! hasGrowItemOfType(growItem.getType()) && growItem.canBeShown()) {
            LogUtils.LOGI("Adapter", " Adding GrowItem " + growItem);
            growItem.init(context);
            addedItems.add(growItem);
            // Renumbers every flexible item in insertion order as 5, 10, 15 and so on, skipping
            // fixed-position ones. Example: A (flexible), B (fixed), C (flexible) gives A 5 and C
            // 10, and B keeps its own position.
            int i = 1;
            for (GrowItem gi : addedItems) {
                if (gi.hasFlexiblePosition()) {
                    gi.setFeedPosition(i * 5);
                    i++;
                }
            }
        }
    }

    public boolean hasGrowItemOfType(int type){
        for (GrowItem growItem : addedItems) {
            if (growItem.getType() == type)
                return true;
        }
        return false;
    }


    /**
     * Each insertion shifts later entries, so positions count in the list as already expanded.
     * Example: with 12 entries, positions 5 and 10 land at those indices. A position equal to or
     * past the current size is skipped.
     */
    public void fillGrowItems(List<Object> items){
        clearPreviousEntries(items);
        for(GrowItem growItem : addedItems){
            if (growItem.getFeedPosition() < items.size())
                items.add(growItem.getFeedPosition(), growItem);
        }
    }


    /**
     * Removing every `GrowItem` first keeps repeated fills from duplicating entries or leaving
     * items that have since been removed.
     */
    public void clearPreviousEntries(List<Object> items) {
        Iterator<Object> it = items.iterator();
        while (it.hasNext()) {
            Object item = it.next();
            if (item instanceof GrowItem)
                it.remove();
        }
    }
}
