// Stand-in for Sharethrough's STRSdkConfig (Sharethrough is not served by any registry): the context and placement key ads are fetched for.
package com.sharethrough.sdk;

import android.content.Context;

public class STRSdkConfig {
    private final Context context;
    private final String placementKey;

    public STRSdkConfig(Context context, String placementKey) {
        this.context = context;
        this.placementKey = placementKey;
    }

    public Context getContext() {
        return context;
    }

    public String getPlacementKey() {
        return placementKey;
    }
}
