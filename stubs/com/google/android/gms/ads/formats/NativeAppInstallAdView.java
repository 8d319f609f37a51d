// Stand-in for Google Mobile Ads' NativeAppInstallAdView (Google Play services is not served by any
// registry): the container of an app-install ad; the setters record which child view shows which asset.
package com.google.android.gms.ads.formats;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public final class NativeAppInstallAdView extends NativeAdView {

    public NativeAppInstallAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setIconView(View view) {
        setAssetView("icon", view);
    }

    public void setStarRatingView(View view) {
        setAssetView("starRating", view);
    }

    public void setStoreView(View view) {
        setAssetView("store", view);
    }
}
