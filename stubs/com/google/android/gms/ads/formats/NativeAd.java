// Stand-in for Google Mobile Ads' formats.NativeAd (Google Play services is not served by any
// registry): the base type of the native ad formats and of their image assets. The stand-in loader
// never delivers an ad, so no instance is ever created here.
package com.google.android.gms.ads.formats;

import android.graphics.drawable.Drawable;
import android.net.Uri;

public abstract class NativeAd {

    public abstract static class Image {
        public abstract Drawable getDrawable();

        public abstract Uri getUri();
    }
}
