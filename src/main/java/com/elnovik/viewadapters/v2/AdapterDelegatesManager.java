/*
 * Routes RecyclerView adapter calls to a list of AdapterDelegate objects, with a
 * FallbackAdapterDelegate for view types no delegate claims. The view type comes from the first
 * delegate, in the order added, whose isForViewType accepts the item. Holders are made by the
 * first delegate whose supported types include that type, or by the fallback. Binding sends
 * fallback holders to the fallback and any other holder to the first delegate that accepts the
 * item, so the same order rules all three steps.
 */
package com.elnovik.viewadapters.v2;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import com.elnovik.viewadapters.v2.delegators.FallbackAdapterDelegate;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class AdapterDelegatesManager<T> {
    /**
     * Every lookup walks this list from the start and stops at the first match, so the order of
     * addDelegate calls decides ties.
     */
    private List<AdapterDelegate<T>> delegates = new ArrayList<>();
    private AdapterDelegate<T> fallbackAdapterDelegate;
    private int lastAdPosition = -1;

    public AdapterDelegatesManager(Context context) {

        // Each manager builds its own fallback from the given context.
        fallbackAdapterDelegate = new FallbackAdapterDelegate<>(context);
    }

    /**
     * Adds a new delegate that handles the view type that it returns via {@link
     * AdapterDelegate#getSupportedViewTypes()}.
     *
     * @param delegate delegate to add
     */
    public AdapterDelegatesManager addDelegate(@NonNull AdapterDelegate<T> delegate) {
        // There is no duplicate check; a delegate added twice is matched only by its first copy.
        // The method returns this, so calls can be chained.
        delegates.add(delegate);
        return this;
    }

    public int getItemViewType(@NonNull T items, int position) {
        for (AdapterDelegate<T> delegate : delegates) {
            if (delegate.isForViewType(items, position)) {
                return delegate.getViewType(items, position);
            }
        }
        // Returned when no delegate accepts the item; if no delegate lists -1 as supported,
        // onCreateViewHolder then uses the fallback.
        return -1;
    }

    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int itemViewType) {
        final AdapterDelegate<T> delegate = getDelegate(itemViewType);

        return delegate.onCreateViewHolder(parent, itemViewType);
    }

    private AdapterDelegate<T> getDelegate(int itemViewType) {
        Iterator<AdapterDelegate<T>> iterator = delegates.iterator();
        while (iterator.hasNext()) {
            AdapterDelegate<T> delegate = iterator.next();
            // This matches on the declared view types only, not on the item, so a type no delegate
            // lists gets a fallback holder.
            if (delegate.getSupportedViewTypes().contains(itemViewType)) {
                return delegate;
            }
        }

        return fallbackAdapterDelegate;
    }

    public void onBindViewHolder(@NonNull T items, int position, @NonNull RecyclerView.ViewHolder
            holder) {
        // Checked first so a fallback holder is never passed to a delegate that expects its own
        // holder class.
        if (holder instanceof FallbackAdapterDelegate.FallbackViewHolder) {
            fallbackAdapterDelegate.onBindViewHolder(items, position, holder);
            return;
        }

        // If no delegate accepts the item, the holder is left unbound.
        for (AdapterDelegate<T> delegate : delegates) {
            if (delegate.isForViewType(items, position)) {
                delegate.onBindViewHolder(items, position, holder);
                return;
            }
        }
    }
}
