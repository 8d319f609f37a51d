/*
 * Shows a list of notification rows whose models create and bind their own view holders. `setData`
 * swaps the whole list and redraws it, and a row whose model is null collapses to zero height.
 */
package com.elnovik.viewadapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.elnovik.social.UserProfileManager;
import com.elnovik.viewadapters.v2.recyclermodels.ArticleNotificationModel;
import com.elnovik.viewadapters.v2.recyclermodels.NotificationRecyclerViewModel;
import com.elnovik.viewadapters.v2.recyclermodels.RecyclerViewModel;

import java.util.List;

public class NotificationsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final int TYPE_UNKNOWN = -1;
    private Context mContext;
    /**
     * Null until `setData` is first called; `getItemCount` reports 0 until then.
     */
    private List<NotificationRecyclerViewModel<?, RecyclerView.ViewHolder>> models;
    private LayoutInflater inflater;

    private UserProfileManager mUserProfileManager;


    public NotificationsAdapter(Context context) {
        this.mContext = context;
        this.mUserProfileManager = UserProfileManager.getInstance(this.mContext);
        this.inflater = LayoutInflater.from(context);
    }

    /**
     * Takes the caller's list as is and refreshes every row, since no per-row change is known.
     */
    public void setData(List<NotificationRecyclerViewModel<?, RecyclerView.ViewHolder>> models) {
        this.models = models;
        notifyDataSetChanged();
    }

    @Override public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int type) {
        return NotificationRecyclerViewModel.createViewHolder(inflater, viewGroup, type);
    }

    @Override public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        RecyclerViewModel<?, RecyclerView.ViewHolder> model = models.get(position);

        if (getItemViewType(position) == TYPE_UNKNOWN) {
            // A holder for an unknown row must be an ArticleViewHolder, or this cast throws.
            bindUnknown((ArticleNotificationModel.ArticleViewHolder) holder, position);
        } else {
            model.onBindViewHolder(holder, position);
        }
    }

    /**
     * Hides the row by setting its container's height to 0; the container must already have layout
     * params.
     */
    private void bindUnknown(ArticleNotificationModel.ArticleViewHolder holder, int position) {
        RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) holder.container.getLayoutParams();
        lp.height = 0;
    }

    @Override public int getItemCount() {
        return models == null ? 0 : models.size();
    }

    @Override public int getItemViewType(int position) {
        RecyclerViewModel model = models.get(position);
        // A null model maps to TYPE_UNKNOWN, and `onBindViewHolder` collapses that row.
        return model != null ? model.getItemType() : TYPE_UNKNOWN;
    }
}
