package com.elnovik.utilities;

import com.google.android.gms.ads.doubleclick.PublisherAdRequest;

/**
 * Builds the requests for the app's DFP (Google Publisher) ad units.
 */
public class DFPUtility {

    /**
     * A new builder per request; callers may add to it (e.g. a test device) before build().
     */
    public static PublisherAdRequest.Builder configureRequest() {
        return new PublisherAdRequest.Builder();
    }
}
