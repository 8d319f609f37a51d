/*
 * Holds the network list, geo and cap limit parsed from an NFA response.
 */
package com.elnovik.nfa;

import android.text.TextUtils;

import java.util.Arrays;
import java.util.List;

public class NFAResponse {
    private List<Network> networks;
    private String geo;
    private CapLimit capLimit;
    public String sourceUsed;

    public List<Network> getNetworks() {
        return networks;
    }

    public CapLimit getCapLimit() {
        return capLimit;
    }

    public String getGeo() {
        return geo;
    }

    @Override
    public String toString() {
        // Incomplete responses print as an empty string.
        if (networks == null || TextUtils.isEmpty(geo)) {
            return "";
        }

        return "NFA response -Geo: " + geo + " Networks: " + Arrays.toString(networks.toArray());
    }
}
