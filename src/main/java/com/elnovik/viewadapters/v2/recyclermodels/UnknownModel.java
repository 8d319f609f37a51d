package com.elnovik.viewadapters.v2.recyclermodels;

import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Row of an unknown view type (-1). Its holder wraps an empty view.
 */
public class UnknownModel {

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public ViewHolder(View itemView) {
            super(itemView);
        }
    }
}
