/*
 * Connects ad network adapters to a RecyclerView. A network adapter, such as the Admob one, wraps
 * a loaded ad in a NativeAdCarrier and attaches a RealAdViewProvider. The provider reports the
 * view type, binds the ad into a NativeAdViewHolder and restyles it from a Bundle's ad type. The
 * static helpers map a view type to a layout and build the matching holder, so createViewHolder
 * must get the type the provider's getItemViewType returns. The carrier adds no drawing of its
 * own; it only holds the provider between the ad load and the bind.
 */
package com.elnovik.viewadapters.v2.ads;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.elnovik.R;
import com.elnovik.utilities.CommonUtilities;
import com.elnovik.utilities.Constants;
import com.elnovik.utilities.ImageViewAspectRatioUtil;
import com.elnovik.utilities.UIUtils;
import com.sharethrough.sdk.BasicAdView;

/**
 * A plain View subclass whose only added state is the provider; the three constructors just
 * forward to View's.
 */
public class NativeAdCarrier extends View {
    public NativeAdCarrier(Context context) {
        super(context);
    }

    public NativeAdCarrier(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NativeAdCarrier(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Null until setRealAdProvider is called; getRealAdProvider returns it as is.
     */
    private RealAdViewProvider realAdProvider;

    /**
     * Per-network binding strategy carried by the view. Subclasses supply the view type, the
     * binding and the underlying ad object, while layout mode and ad-type styling are shared here.
     */
    public abstract static class RealAdViewProvider {
        abstract public int getItemViewType();
        abstract public void onBindViewHolder(int position, NativeAdViewHolder vh);
        abstract public Object getRealNativeAd();
        abstract String getProviderName();
        /**
         * Default empty priority label; subclasses may override it, and the Admob provider returns
         * null instead.
         */
        String priorityString(){
            return "";
        }

        /**
         * -1 means no explicit mode was set, so getListMode and isCollapsed derive one from the
         * bundle and context.
         */
        int layoutMode = -1;
        /**
         * With no explicit mode, ad type 2 forces mode 1, ad type 3 forces mode 0, and any other
         * type defers to UIUtils.getListMode. For example, layoutMode -1 with bundle_ad_type 3
         * gives 0, while after setLayoutMode(5) it returns 5 whatever the bundle holds.
         */
        public int getListMode(Context context, Bundle bundle){
            return layoutMode == -1 ? (getAdType(bundle) == 2 ? 1 : (getAdType(bundle) == 3 ? 0 : UIUtils.getListMode(context))) : layoutMode;
        }

        /**
         * With no explicit mode, collapsed means the derived list mode equals MODE_COLLAPSED. With
         * an explicit mode, every value other than MODE_EXPANDED counts as collapsed.
         */
        public boolean isCollapsed(Context context, Bundle bundle){
            return layoutMode == -1 ? (getListMode(context, bundle) == Constants.MODE_COLLAPSED) : (layoutMode != Constants.MODE_EXPANDED);
        }

        /**
         * Returns 0 when the bundle is null or lacks bundle_ad_type, and none of the styling
         * branches below handle type 0.
         */
        public static int getAdType(Bundle bundle){
            int adType = 0;
            if (bundle != null && bundle.containsKey("bundle_ad_type")){
                adType = bundle.getInt("bundle_ad_type");
            }
            return adType;
        }

        /**
         * Restyles a bound holder by ad type. Type 3 flattens the card, type 2 gives root and card
         * the container background with 8 margins, and type 4 applies the full-content background
         * with zero margins plus padding. Any other type leaves the views untouched.
         */
        public void applyItemViewChanges(Bundle bundle, NativeAdViewHolder vh) {
            Context context = vh.itemView.getContext();
            // Only the card is null-checked here, so any layout with ad_card used for type 3 must
            // also contain bottom_divider and sponsor.
            if (getAdType(bundle) == 3 && vh.card != null){
                vh.card.setCardElevation(0);
                vh.bottomDivider.setVisibility(View.VISIBLE);
                vh.sponsor.setBackgroundColor(Color.TRANSPARENT);
                vh.sponsor.setTextColor(ContextCompat.getColor(context, R.color.default_text_color_lighter));
            }

            if (getAdType(bundle) == 2){
                if (vh.root != null){
                    vh.root.setBackgroundResource(R.drawable.nativead_container);
                    UIUtils.setSidesMargin(vh.root, 8);
                    UIUtils.setTopMargin(vh.root, 8);
                }
                if (vh.card != null){
                    vh.card.setBackgroundResource(R.drawable.nativead_container);
                    UIUtils.setSidesMargin(vh.card, 8);
                    UIUtils.setTopMargin(vh.card, 8);
                }
            }

            // Root is the holder's item view, so it is non-null for holders built by
            // NativeAdViewHolder; only the card may be missing.
            if (getAdType(bundle) == 4){
                if (vh.root != null){
                    vh.root.setBackgroundResource(R.drawable.nativead_full_content);
                    UIUtils.setSidesMargin(vh.root, 0);
                    UIUtils.setTopMargin(vh.root, 0);
                    UIUtils.setSidePadding(vh.root, 16);
                    UIUtils.setPaddingTop(vh.root, 8);
                    UIUtils.setPaddingBottom(vh.root, 8);
                }
                if (vh.card != null){
                    vh.card.setCardElevation(0);
                    vh.card.setBackgroundResource(R.drawable.nativead_full_content);
                    UIUtils.setSidesMargin(vh.card, 0);
                    UIUtils.setTopMargin(vh.card, 0);
                    UIUtils.setSidePadding(vh.card, 16);
                    UIUtils.setPaddingTop(vh.card, 8);
                    UIUtils.setPaddingBottom(vh.card, 8);
                }
            }
        }

        /**
         * Overrides the derived mode; NativeAdItem.bindView calls this with the ad's layout mode
         * before every bind, and passing -1 restores derivation.
         */
        public void setLayoutMode(int layout) {
            layoutMode = layout;
        }

        /**
         * Defaults to ready at every position. NativeAdItem.isLoaded also requires this to be
         * true, so an override can hold back an ad at a given position.
         */
        public boolean readyToShowAd(int position) {
            return true;
        }
    }

    public RealAdViewProvider getRealAdProvider() {
        return realAdProvider;
    }

    public void setRealAdProvider(RealAdViewProvider realAd) {
        this.realAdProvider = realAd;
    }

    /**
     * SHARETHROUGH and SHARETHROUGH_COLLAPSED share one outer layout and differ only in the inner
     * layout chosen in createViewHolder. Any unlisted view type falls back to
     * native_ad_large_cover_layout.
     */
    public static int getLayoutResourceId(int viewType) {
        return  viewType == Constants.ViewTypes.FACEBOOK ?
                R.layout.native_ad_facebook
                : viewType == Constants.ViewTypes.FACEBOOK_COLLAPSED ?
                R.layout.native_ad_collapsed_facebook
                : viewType == Constants.ViewTypes.SHARETHROUGH ?
                R.layout.native_ad_sharethrough
                : viewType == Constants.ViewTypes.SHARETHROUGH_COLLAPSED ?
                R.layout.native_ad_sharethrough
                : viewType == Constants.ViewTypes.FLURRY ?
                R.layout.native_ad_large_cover_layout
                : viewType == Constants.ViewTypes.FLURRY_COLLAPSED ?
                R.layout.native_ad_collapsed
                : viewType == Constants.ViewTypes.ADMOB ?
                R.layout.native_ad_admob
                : viewType == Constants.ViewTypes.MOPUB ?
                R.layout.native_ad_mopub
                : viewType == Constants.ViewTypes.MOPUB_COLLAPSED ?
                R.layout.native_ad_mopub_collapsed
                : viewType == Constants.ViewTypes.DFP_CONTENT_AD ?
                R.layout.native_ad_dfp_content_ad
                : viewType == Constants.ViewTypes.DFP_CONTENT_AD_COLLAPSED ?
                R.layout.native_ad_dfp_content_ad_collapsed
                : viewType == Constants.ViewTypes.DFP_APP_INSTALL ?
                R.layout.native_ad_dfp_app_install
                : viewType == Constants.ViewTypes.DFP_APP_INSTALL_COLLAPSED ?
                R.layout.native_ad_dfp_app_install_collapsed
                : viewType == Constants.ViewTypes.HYPER ?
                R.layout.native_ad_large_cover_layout
                : viewType == Constants.ViewTypes.HYPER_COLLAPSED ?
                R.layout.native_ad_collapsed
                : viewType == Constants.ViewTypes.MOBFOX ?
                R.layout.native_ad_large_cover_layout
                : viewType == Constants.ViewTypes.MOBFOX_COLLAPSED ?
                R.layout.native_ad_collapsed
                : R.layout.native_ad_large_cover_layout;
    }

    /**
     * Inflates the layout for the view type without attaching it to the parent, picks the holder
     * class, runs network-specific setup and fixes the cover aspect ratio for expanded layouts.
     */
    public static RecyclerView.ViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent, int viewType) {
        int layoutId = getLayoutResourceId(viewType);
        ViewGroup adItemView = (ViewGroup) inflater.inflate(layoutId, parent, false);

        NativeAdViewHolder vh;
        // DFP app-install and content ads use their own view holder
        if (viewType == Constants.ViewTypes.DFP_APP_INSTALL
                || viewType == Constants.ViewTypes.DFP_APP_INSTALL_COLLAPSED
                || viewType == Constants.ViewTypes.DFP_CONTENT_AD
                || viewType == Constants.ViewTypes.DFP_CONTENT_AD_COLLAPSED) {
            // DFP types get a DFPViewHolder around a view inflated separately from the same layout
            // id, so its fields come from that view.
            vh = new NativeDFPAdapter.DFPViewHolder(inflater.inflate(layoutId, parent, false));
        }else{
            vh = new NativeAdViewHolder(adItemView);
        }

        if (viewType == Constants.ViewTypes.SHARETHROUGH) {
            // The Sharethrough layout's root must be a BasicAdView or this cast throws
            // ClassCastException; prepareWithResourceIds receives the inner layout and the child
            // ids passed to the SDK.
            BasicAdView adView = (BasicAdView) vh.root;
            adView.prepareWithResourceIds(
                    com.elnovik.R.layout.native_ad_sharethrough_large_cover,
                    com.elnovik.R.id.ad_title,
                    -1,
                    com.elnovik.R.id.category,
                    com.elnovik.R.id.cover_parent,
                    com.elnovik.R.id.ad_icon,
                    com.elnovik.R.id.brand_logo,
                    com.elnovik.R.id.slug
            );
            NativeSharethroughAdsAdapter.initializeSharethroughViewHolder(adView, vh);
        } else if (viewType == Constants.ViewTypes.SHARETHROUGH_COLLAPSED) {
            BasicAdView adView = (BasicAdView) vh.root;
            adView.prepareWithResourceIds(
                    com.elnovik.R.layout.native_ad_sharethrough_collapsed,
                    com.elnovik.R.id.ad_title,
                    -1,
                    com.elnovik.R.id.category,
                    com.elnovik.R.id.cover_parent,
                    com.elnovik.R.id.ad_icon,
                    com.elnovik.R.id.brand_logo,
                    com.elnovik.R.id.slug
            );
            NativeSharethroughAdsAdapter.initializeSharethroughViewHolder(adView, vh);
        } else if (viewType == Constants.ViewTypes.ADMOB){
            // Sets only the top padding, computed by CommonUtilities.getSizeInDp from 16, and
            // resets the other three sides to 0.
            vh.root.setPadding(0, CommonUtilities.getSizeInDp(parent.getContext(), 16), 0, 0);
        }

        // Large-cover layouts keep their cover at a fixed aspect ratio
        if (viewType == Constants.ViewTypes.ADMOB
                || viewType == Constants.ViewTypes.SHARETHROUGH
                || viewType == Constants.ViewTypes.FACEBOOK
                || viewType == Constants.ViewTypes.HYPER
                || viewType == Constants.ViewTypes.MOPUB
                || viewType == Constants.ViewTypes.DFP_APP_INSTALL
                || viewType == Constants.ViewTypes.DFP_CONTENT_AD
                || viewType == Constants.ViewTypes.FLURRY
                || viewType == Constants.ViewTypes.MOBFOX){
            // Only expanded view types reach here, so collapsed layouts keep their inflated cover
            // size. Either view may be absent from a layout, hence the null checks.
            if (vh.cover != null) {
                ImageViewAspectRatioUtil.updateLayoutParams(Constants.LARGE_IMAGE, vh.cover);
            }
            if (vh.coverParent != null) {
                ImageViewAspectRatioUtil.updateLayoutParams(Constants.LARGE_IMAGE, vh.coverParent);
            }
        }

        return vh;
    }
}
