package com.elnovik.nfa;

/**
 * One ad network entry of the NFA config, read by Gson. Lower priority numbers are tried first.
 * The ad unit is not part of the config; ConfigFetcher sets the one it fetched for.
 */
public class Network implements Comparable<Network> {
    private String networkName = "";
    private String adUnit;
    private CapLimit capLimit;
    private int priority;
    /**
     * A valuable network is loaded in parallel with the first one of the waterfall.
     */
    private boolean valuable;
    private CustomFields customFields = new CustomFields();

    public String getNetworkName() {
        return networkName;
    }

    public void setNetworkName(String networkName) {
        this.networkName = networkName;
    }

    public String getAdUnit() {
        return adUnit;
    }

    public void setAdUnit(String adUnit) {
        this.adUnit = adUnit;
    }

    public CapLimit getCapLimit() {
        return capLimit;
    }

    public void setCapLimit(CapLimit capLimit) {
        this.capLimit = capLimit;
    }

    public int getPriority() {
        return priority;
    }

    public boolean isValuble() {
        return valuable;
    }

    public CustomFields getCustomFields() {
        return customFields;
    }

    @Override
    public int compareTo(Network another) {
        return priority - another.priority;
    }

    /**
     * Per-network ids: the placement id (most networks), the Sharethrough placement key and the
     * DFP ad unit path.
     */
    public static class CustomFields {
        private String placementID;
        private String placementKey;
        private String dfpPath;

        public String getPlacementID() {
            return placementID;
        }

        public String getPlacementKey() {
            return placementKey;
        }

        public String getDfpPath() {
            return dfpPath;
        }
    }
}
