// Stand-in for Google Mobile Ads' NativeContentAdView (Google Play services is not served by any
// registry): the container of a content ad; the setters record which child view shows which asset.
package com.google.android.gms.ads.formats;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public final class NativeContentAdView extends NativeAdView {

    public NativeContentAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdvertiserView(View view) {
        setAssetView("advertiser", view);
    }
}
