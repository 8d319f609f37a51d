// Stand-in for Google Mobile Ads' MediationAdRequest (Google Play services is not served by any
// registry): the request handed to a mediation custom event; the app's adapters only pass it along.
package com.google.android.gms.ads.mediation;

public interface MediationAdRequest {
}
