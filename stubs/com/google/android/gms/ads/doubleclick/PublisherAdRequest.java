// Stand-in for Google Mobile Ads' DFP PublisherAdRequest (Google Play services is not served by any
// registry): a request built by PublisherAdRequest.Builder, remembering the test devices added to it.
package com.google.android.gms.ads.doubleclick;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class PublisherAdRequest {
    private final List<String> testDevices;

    private PublisherAdRequest(List<String> testDevices) {
        this.testDevices = Collections.unmodifiableList(testDevices);
    }

    public static final class Builder {
        private final List<String> testDevices = new ArrayList<>();

        public Builder addTestDevice(String deviceId) {
            testDevices.add(deviceId);
            return this;
        }

        public PublisherAdRequest build() {
            return new PublisherAdRequest(new ArrayList<>(testDevices));
        }
    }
}
