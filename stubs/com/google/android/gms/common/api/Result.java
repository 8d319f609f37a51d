// Stand-in for Google Play services' api.Result (not served by any registry): any API result carries a Status.
package com.google.android.gms.common.api;

public interface Result {
    Status getStatus();
}
