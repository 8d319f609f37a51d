// Stand-in for Sharethrough's BasicAdView (Sharethrough is not served by any registry): the view a creative is put into; prepareWithResourceIds
// inflates the given layout into it and remembers which child ids show the title, description,
// advertiser, thumbnail, opt-out, brand logo and slug.
package com.sharethrough.sdk;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

public class BasicAdView extends FrameLayout {
    private int layoutResourceId;
    private int titleViewId;
    private int descriptionViewId;
    private int advertiserViewId;
    private int thumbnailViewId;
    private int optoutId;
    private int brandLogoId;
    private int slugViewId;

    public BasicAdView(Context context) {
        super(context);
    }

    public BasicAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BasicAdView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void prepareWithResourceIds(int layoutResourceId, int titleViewId, int descriptionViewId,
                                       int advertiserViewId, int thumbnailViewId, int optoutId,
                                       int brandLogoId, int slugViewId) {
        if (this.layoutResourceId != layoutResourceId) {
            removeAllViews();
            LayoutInflater.from(getContext()).inflate(layoutResourceId, this, true);
        }
        this.layoutResourceId = layoutResourceId;
        this.titleViewId = titleViewId;
        this.descriptionViewId = descriptionViewId;
        this.advertiserViewId = advertiserViewId;
        this.thumbnailViewId = thumbnailViewId;
        this.optoutId = optoutId;
        this.brandLogoId = brandLogoId;
        this.slugViewId = slugViewId;
    }

}
