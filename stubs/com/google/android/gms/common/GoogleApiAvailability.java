// Stand-in for Google Play services' GoogleApiAvailability (not served by any registry): reports the
// stand-in Play services as available, since the stand-in GoogleApiClient connects (and its APIs then
// answer signed out / nothing stored).
package com.google.android.gms.common;

import android.content.Context;

public class GoogleApiAvailability {
    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    GoogleApiAvailability() {
    }

    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }

    public int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }
}
