// Stand-in for the Facebook SDK's Sharer (facebook-android-sdk 4.22.1 is served and compiles, but under Robolectric every call needs FacebookSdk initialised, which the app never does, and once initialised the SDK crashes the main looper: AttributionIdentifiers puts the null binder Robolectric answers its Google ads-id service binding with into a LinkedBlockingDeque): a share dialog and the result of a completed share.
package com.facebook.share;

public interface Sharer {
    /** A completed share; the stand-in's dialog only ever cancels, so none is made. */
    class Result {
    }
}
