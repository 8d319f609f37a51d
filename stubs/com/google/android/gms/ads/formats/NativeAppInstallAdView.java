// Stand-in for Google Mobile Ads' NativeAppInstallAdView (Google Play services is not served by any
// registry): the container of an app-install ad; the setters record which child view shows which asset.
package com.google.android.gms.ads.formats;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public final class NativeAppInstallAdView extends NativeAdView {

    public NativeAppInstallAdView(Context context) {
        super(context);
    }

    public NativeAppInstallAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NativeAppInstallAdView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setHeadlineView(View view) {
        setAssetView("headline", view);
    }

    public View getHeadlineView() {
        return getAssetView("headline");
    }

    public void setBodyView(View view) {
        setAssetView("body", view);
    }

    public View getBodyView() {
        return getAssetView("body");
    }

    public void setCallToActionView(View view) {
        setAssetView("callToAction", view);
    }

    public View getCallToActionView() {
        return getAssetView("callToAction");
    }

    public void setImageView(View view) {
        setAssetView("image", view);
    }

    public View getImageView() {
        return getAssetView("image");
    }

    public void setIconView(View view) {
        setAssetView("icon", view);
    }

    public View getIconView() {
        return getAssetView("icon");
    }

    public void setStarRatingView(View view) {
        setAssetView("starRating", view);
    }

    public View getStarRatingView() {
        return getAssetView("starRating");
    }

    public void setStoreView(View view) {
        setAssetView("store", view);
    }

    public View getStoreView() {
        return getAssetView("store");
    }
}
