/*
 * Wraps a NativeAdItem as a list row whose view type comes from the provider of the ad assigned to
 * the item. Binding is handed to the item only once it reports itself loaded, so an unloaded ad
 * leaves its holder untouched. Identity and content both rely on NativeAdItem.equals.
 */
package com.elnovik.viewadapters.v2.recyclermodels;

import android.content.Context;

import com.elnovik.viewadapters.v2.ads.NativeAd;
import com.elnovik.viewadapters.v2.ads.NativeAdCarrier;
import com.elnovik.viewadapters.v2.ads.NativeAdItem;
import com.elnovik.viewadapters.v2.ads.NativeAdViewHolder;

public class NativeAdModel extends RecyclerViewModel<NativeAdItem, NativeAdViewHolder> {

    public NativeAdModel(Context context, NativeAdItem data) {
        super(context, data);
    }

    @Override
    public void onBindViewHolder(NativeAdViewHolder holder, int position) {
        if (model.isLoaded()) {
            model.bindView(holder, position);
        }
    }

    @Override
    public int getItemType() {
        // Each call also pushes the assigned ad's layout mode into its provider before reading the
        // view type, so the type reflects the ad's current mode. With no assigned ad or no
        // provider, the result is -1.
        if (model.getAssignedAd() != null && model.getAssignedAd().getProvider() != null) {
            NativeAdCarrier.RealAdViewProvider provider = model.getAssignedAd().getProvider();
            NativeAd nativeAd = model.getAssignedAd();
            provider.setLayoutMode(nativeAd.getLayoutMode());
            return model.getAssignedAd().getProvider().getItemViewType();
        }
        return -1;
    }

    @Override
    public boolean isSameItem(RecyclerViewModel item) {
        boolean same = false;
        if (isSameModelClass(item)) {
            NativeAdItem c2 = (NativeAdItem) item.getModel();
            same = c2.equals(getModel());
        }
        return same;
    }

    @Override
    public boolean isSameContent(RecyclerViewModel item) {
        boolean same = false;
        if (isSameModelClass(item)) {
            NativeAdItem c2 = (NativeAdItem) item.getModel();
            same = c2.equals(getModel());
        }
        return same;
    }

}
