package com.elnovik.model;

/**
 * The latest comment of a cluster and the cluster's comment count, as an entry of the
 * get_clusters_latest_comment "clusters" array (Gson).
 */
public class LatestComment {

    private long clusterID;
    private long requestedItemID;
    private int maxCommentsInCluster;
    private Comment lastComment;

    public LatestComment() {
    }

    public long getClusterID() {
        return clusterID;
    }

    public void setClusterID(long clusterID) {
        this.clusterID = clusterID;
    }

    public Comment getLastComment() {
        return lastComment;
    }

    public void setLastComment(Comment lastComment) {
        this.lastComment = lastComment;
    }

    public int getMaxCommentsInCluster() {
        return maxCommentsInCluster;
    }

    public void setMaxCommentsInCluster(int maxCommentsInCluster) {
        this.maxCommentsInCluster = maxCommentsInCluster;
    }

    public void setRequestedItemID(long requestedItemID) {
        this.requestedItemID = requestedItemID;
    }

    public void inc() {
        maxCommentsInCluster++;
    }

    /**
     * Never goes below 0.
     */
    public void dec(int count) {
        maxCommentsInCluster = Math.max(0, maxCommentsInCluster - count);
    }
}
