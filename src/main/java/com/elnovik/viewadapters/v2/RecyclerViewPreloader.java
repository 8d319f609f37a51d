package com.elnovik.viewadapters.v2;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.bumptech.glide.ListPreloader;
import com.bumptech.glide.util.ViewPreloadSizeProvider;

/**
 * Scroll listener that feeds a RecyclerView's scroll position to Glide's ListPreloader, so the
 * images of the next maxPreload rows are loaded ahead (Glide 3 only offers the ListView form).
 * The list must use a LinearLayoutManager.
 */
public class RecyclerViewPreloader<T> extends RecyclerView.OnScrollListener {

    private final ListPreloader<T> listPreloader;
    private int lastFirstVisible = -1;
    private int lastVisibleCount = -1;
    private int lastItemCount = -1;

    public RecyclerViewPreloader(ListPreloader.PreloadModelProvider<T> preloadModelProvider,
                                 ViewPreloadSizeProvider<T> preloadSizeProvider, int maxPreload) {
        listPreloader = new ListPreloader<>(preloadModelProvider, preloadSizeProvider, maxPreload);
    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
        int firstVisible = layoutManager.findFirstVisibleItemPosition();
        if (firstVisible == RecyclerView.NO_POSITION) {
            return;
        }
        int visibleCount = Math.abs(firstVisible - layoutManager.findLastVisibleItemPosition());
        int itemCount = recyclerView.getAdapter() == null ? 0 : recyclerView.getAdapter().getItemCount();

        // ListPreloader works out the scroll direction from successive calls, so a call is only
        // made when something changed.
        if (firstVisible != lastFirstVisible || visibleCount != lastVisibleCount || itemCount != lastItemCount) {
            listPreloader.onScroll(null, firstVisible, visibleCount, itemCount);
            lastFirstVisible = firstVisible;
            lastVisibleCount = visibleCount;
            lastItemCount = itemCount;
        }
    }
}
