/*
 * Adapts loaded native ad items in a RecyclerView to ad-specific view holders. isForViewType
 * claims only NativeAdItem instances that report themselves loaded. getViewType asks the provider
 * of the item's assigned ad for a view type, and onCreateViewHolder passes that type to
 * NativeAdCarrier to inflate the matching holder. onBindViewHolder then lets the item bind itself
 * into that holder, and getSupportedViewTypes reports the fixed set of types this delegate
 * registers for.
 */
package com.elnovik.viewadapters.v2.delegators;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.elnovik.utilities.Constants;
import com.elnovik.viewadapters.v2.AdapterDelegate;
import com.elnovik.viewadapters.v2.ads.NativeAdCarrier;
import com.elnovik.viewadapters.v2.ads.NativeAdItem;
import com.elnovik.viewadapters.v2.ads.NativeAdViewHolder;

import java.util.Arrays;
import java.util.List;

public class NativeAdDelegate implements AdapterDelegate
{

    private final Context context;
    /**
     * Built once from the constructor's context and reused for every holder this delegate creates.
     */
    private final LayoutInflater infalter;
    /**
     * Arrays.asList gives a fixed-size list: callers can read it but cannot add or remove entries,
     * and getSupportedViewTypes hands out this same instance on each call.
     */
    private final List<Integer> viewTypes;

    public NativeAdDelegate(Context context)
    {
        this.context = context;
        this.infalter = LayoutInflater.from(context);
        // Native ad view types handled by NativeAdCarrier
        viewTypes = Arrays.asList(
                Constants.ViewTypes.ADMOB,
                Constants.ViewTypes.SHARETHROUGH,
                Constants.ViewTypes.SHARETHROUGH_COLLAPSED,
                Constants.ViewTypes.FLURRY,
                Constants.ViewTypes.FLURRY_COLLAPSED,
                Constants.ViewTypes.FACEBOOK_COLLAPSED,
                Constants.ViewTypes.FACEBOOK,
                Constants.ViewTypes.MOPUB,
                Constants.ViewTypes.MOPUB_COLLAPSED,
                Constants.ViewTypes.DFP_CONTENT_AD,
                Constants.ViewTypes.DFP_CONTENT_AD_COLLAPSED,
                Constants.ViewTypes.DFP_APP_INSTALL,
                Constants.ViewTypes.DFP_APP_INSTALL_COLLAPSED,
                Constants.ViewTypes.HYPER_COLLAPSED,
                Constants.ViewTypes.HYPER,
                Constants.ViewTypes.MOBFOX,
                Constants.ViewTypes.MOBFOX_COLLAPSED
        );

    }

    @Override
    public boolean isForViewType(@NonNull Object items, int position)
    {
        // An item that is not yet loaded is not claimed here, so it is not given an ad holder
        // until it reports loaded.
        return items instanceof NativeAdItem && ((NativeAdItem)items).isLoaded();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        // The viewType arriving here is the one getViewType obtained from the ad's provider, so
        // the carrier decides the layout per provider.
        return NativeAdCarrier.createViewHolder(infalter, parent, viewType);
    }

    @Override
    public void onBindViewHolder(@NonNull Object item, int position, @NonNull RecyclerView.ViewHolder holder)
    {
        // Both casts rely on isForViewType having accepted this item and on the holder coming from
        // NativeAdCarrier; any other pairing throws ClassCastException.
        NativeAdItem nativeAdItem = (NativeAdItem) item;
        nativeAdItem.bindView((NativeAdViewHolder) holder, position);
    }

    @Override
    public int getViewType(Object items, int position)
    {
        // The item must already have an assigned ad, because the chain dereferences it and its
        // provider without any checks.
        return ((NativeAdItem) items).getAssignedAd().getProvider().getItemViewType();
    }
    @Override
    public List<Integer> getSupportedViewTypes()
    {
        return viewTypes;
    }
}
