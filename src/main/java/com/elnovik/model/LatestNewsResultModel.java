package com.elnovik.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A page of the summary feed: {"clusters":[Cluster], "maxResults":int} (Gson).
 */
public class LatestNewsResultModel {

    public List<Clusters> clusters;
    public int maxResults;

    public List<Clusters> getClusters() {
        if (clusters == null) {
            clusters = new ArrayList<>();
        }
        return clusters;
    }
}
