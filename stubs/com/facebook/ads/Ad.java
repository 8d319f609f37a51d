// Stand-in for Facebook Audience Network's Ad (4.99.0 is served but its AdListener requires
// onLoggingImpression, which the app's interstitial adapter does not implement, so it does not compile
// against it): the common type of the network's ads.
package com.facebook.ads;

public interface Ad {
    void destroy();
}
