package com.elnovik.viewadapters.v2;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import java.util.List;

/**
 * One kind of row of a list built with {@link AdapterDelegatesManager}. A delegate claims items in
 * isForViewType, names their view type in getViewType, and creates and binds the holders of the
 * view types it lists in getSupportedViewTypes.
 */
public interface AdapterDelegate<T> {

    boolean isForViewType(@NonNull T items, int position);

    int getViewType(T items, int position);

    @NonNull
    RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType);

    void onBindViewHolder(@NonNull T items, int position, @NonNull RecyclerView.ViewHolder holder);

    List<Integer> getSupportedViewTypes();
}
