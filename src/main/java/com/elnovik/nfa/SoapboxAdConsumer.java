/*
 * Behaves like DefaultFeedConsumer, except that its ads use the expanded layout mode.
 */
package com.elnovik.nfa;

import android.content.Context;
import android.support.annotation.NonNull;

import com.elnovik.utilities.Constants;
import com.elnovik.viewadapters.v2.ads.NativeAdsManager;

public class SoapboxAdConsumer extends DefaultFeedConsumer {

    public SoapboxAdConsumer(@NonNull Context context, @NonNull NativeAdsManager adsManager) {
        super(context, adsManager);
    }

    @Override
    public int getLayoutMode() {
        return Constants.MODE_EXPANDED;
    }

}
