// Stand-in for MobFox's NativeAd (MobFox is not served by any registry): a loaded native ad's text and image assets and its impression
// trackers. The stand-in Native loader never fills, so no instance is ever created by the stand-in.
package com.mobfox.sdk.nativeads;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class NativeAd {
    private final List<TextItem> texts;
    private final List<ImageItem> images;
    private boolean trackersFired;

    public NativeAd(List<TextItem> texts, List<ImageItem> images) {
        this.texts = new ArrayList<>(texts);
        this.images = new ArrayList<>(images);
    }

    public List<TextItem> getTexts() {
        return texts;
    }

    public List<ImageItem> getImages() {
        return images;
    }

    /** Counts the impression once; there is no tracking server here to notify. */
    public void fireTrackers(Context context) {
        trackersFired = true;
    }

}
