/*
 * Declares one operation that hands an adapter the list of recycler view models to show.
 */
package com.elnovik.viewadapters.v2;

import android.support.v7.widget.RecyclerView;

import com.elnovik.viewadapters.v2.recyclermodels.RecyclerViewModel;

import java.util.List;

public interface NFAdapter {
    void setModels(List<RecyclerViewModel<?, RecyclerView.ViewHolder>> models);
}
