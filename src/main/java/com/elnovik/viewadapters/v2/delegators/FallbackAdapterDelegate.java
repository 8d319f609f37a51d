package com.elnovik.viewadapters.v2.delegators;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.elnovik.utilities.Constants;
import com.elnovik.viewadapters.v2.AdapterDelegate;

import java.util.Collections;
import java.util.List;

/**
 * Takes the rows no other delegate claims (an ad slot whose ad has not loaded yet, a grow item that
 * cannot be shown). It shows an empty row of no height and binds nothing.
 */
public class FallbackAdapterDelegate<T> implements AdapterDelegate<T> {

    private final Context context;

    public FallbackAdapterDelegate(Context context) {
        this.context = context;
    }

    @Override
    public boolean isForViewType(@NonNull T items, int position) {
        return true;
    }

    @Override
    public int getViewType(T items, int position) {
        return Constants.ViewTypes.UNKNOWN;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = new View(context);
        view.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0));
        return new FallbackViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull T items, int position, @NonNull RecyclerView.ViewHolder holder) {
        // nothing to show
    }

    @Override
    public List<Integer> getSupportedViewTypes() {
        return Collections.singletonList(Constants.ViewTypes.UNKNOWN);
    }

    public static class FallbackViewHolder extends RecyclerView.ViewHolder {

        public FallbackViewHolder(View itemView) {
            super(itemView);
        }
    }
}
