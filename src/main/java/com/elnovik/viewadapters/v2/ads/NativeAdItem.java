/*
 * Tracks one ad slot in a list: its position, its configured ad type and the NativeAd assigned to
 * it. Binding is delegated to the ad's provider, and impression opportunities are reported subject
 * to the manager that created the item.
 */
package com.elnovik.viewadapters.v2.ads;

import android.text.TextUtils;

import com.elnovik.grow.AnalyticsManager;
import com.elnovik.nfa.ConfigFetcher;

public class NativeAdItem implements Comparable<NativeAdItem>{

    private int position;

    private int adType;
    private NativeAd ad;

    /**
     * Pushes the ad's layout mode into the provider first, so that getListMode and isCollapsed use
     * it during onBindViewHolder. Does nothing when there is no ad or no provider.
     */
    public void bindView(NativeAdViewHolder vh, int position) {
        if(ad != null) {
            NativeAdCarrier.RealAdViewProvider provider = ad.getProvider();
            if (provider != null) {
                provider.setLayoutMode(ad.getLayoutMode());
                provider.onBindViewHolder(position, vh);
            }
        }
    }

    @Override
    public int compareTo(NativeAdItem another) {
        // Orders items by ascending position.
        return position - another.position;
    }

    public void assignAd(NativeAd nativeAd) {
        this.ad = nativeAd;
    }

    public NativeAd getAssignedAd(){
        return ad;
    }

    public void recycle() {
        // The manager receives the item while its ad is still assigned; the ad is cleared only
        // afterwards.
        manager.recycle(this);
        this.ad = null;
    }

    public boolean isLoaded() {
        boolean result = false;
        if(ad != null){
            NativeAdCarrier.RealAdViewProvider viewProvider = ad.getProvider();
            result = viewProvider != null && ad.isLoaded() && viewProvider.readyToShowAd(position);
        }
        return result;
    }

    public int getPosition(){
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    private final NativeAdsManager manager;

    public NativeAdItem(NativeAdsManager manager, int position, int adType) {
        this.position = position;
        this.adType = adType;
        this.manager = manager;
    }

    public NativeAdItem(NativeAdsManager manager, int adType) {
        this.manager = manager;
        this.adType = adType;
    }

    public boolean hasRecordedImpression() {
        return ad != null && ad.impressionRecorded;
    }

    public void reportImpressionOpportunityEvent() {
        // Falls back to the configured ad type's name when no ad is assigned. An empty name, or
        // manager.canShowAds() returning false, sends nothing, and the impression is recorded only
        // when an ad exists.
        String adName = ad != null ? ad.getTypeAsString() : ConfigFetcher.adTypeToString(adType);
        if(!TextUtils.isEmpty(adName)){
            if(manager.canShowAds()) {
                AnalyticsManager.sendAdImpressionOpportunityEvent(this, adName);
                if(ad != null){
                    ad.recordImpression(position);
                }
            }
        }
    }

    public int getAdType() {
        return adType;
    }

    //TODO: not sure this function really does the unique hashing....
    public long getId() {
        // For example, adType 2, position 5 and no ad give 33, then 33*31+5=1028, then
        // 1028*31=31868. The arithmetic stays in int and is only widened to long on return.
        int result = adType + 31;
        result = result * 31 + position;
        result = result * 31 + (ad == null ? 0 : ad.getNetworkName().hashCode());
        return result;
    }
}
