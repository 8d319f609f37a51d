/*
 * Models one item related to a cluster, persisted by ORMLite in relateditems with a foreign link
 * to its Clusters row and a foreign collection of extra images. It builds a Photo lazily from the
 * largest image the item offers. It also gives image names from an in-memory list or, failing
 * that, from the stored image rows.
 */
package com.elnovik.model;

import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;
import com.elnovik.utilities.LargestImageFromCluster;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

@DatabaseTable(tableName = "relateditems")
public class RelatedItems implements Serializable {

    private static final long serialVersionUID = 1L;

    @DatabaseField(generatedId = true)
    private int id;

    private int clusterID;

    @DatabaseField
    public long itemID;

    @DatabaseField
    public String title;

    @DatabaseField
    public String uri;

    @DatabaseField
    public long publicationDate;

    @DatabaseField
    public String thumbnailUrl;

    @DatabaseField
    public String associatedSource;

    @DatabaseField
    public String previewText;

    @DatabaseField
    public boolean proprietaryContent;

    @ForeignCollectionField
    public ForeignCollection<Images> moreImages;

    /**
     * In-memory image names; when set, getMoreImageNames returns them ahead of moreImages.
     */
    public List<String> moreImageNames;

    @DatabaseField
    public int durationSeconds;

    @DatabaseField
    private boolean isReadLater;

    /**
     * foreignAutoRefresh makes ORMLite load the full Clusters object when this row is read, not
     * just its id.
     */
    @DatabaseField(foreign = true, foreignAutoRefresh = true)
    public Clusters clusters;

    @DatabaseField
    public boolean isSourceRead;

    private Photo photo;

    public int getClusterID() {
        return clusterID;
    }

    public void setClusterID(int clusterID) {
        this.clusterID = clusterID;
    }

    public long getItemID() {
        return itemID;
    }

    public String getTitle() {
        return title;
    }

    public String getUri() {
        return uri;
    }

    public long getPublicationDate() {
        return publicationDate;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public String getAssociatedSource() {
        return associatedSource;
    }

    public String getPreviewText() {
        return previewText;
    }

    /**
     * Returns the in-memory list as is when present; otherwise builds a new list holding each
     * stored Images row's name; null when neither exists.
     */
    public List<String> getMoreImageNames() {
        if (moreImageNames != null) {
            return moreImageNames;
        } else if (moreImages != null) {
            List<String> strList = new ArrayList<String>();

            for (Images images : moreImages) {
                strList.add(images.getImage());
            }

            return strList;
        }

        return null;
    }

    public int getDurationSeconds() {
        return durationSeconds;
    }

    public void setClusters(Clusters mClusters) {
        this.clusters = mClusters;
    }

    public Clusters getClusters() {
        return this.clusters;
    }

    public boolean isSourceRead() {
        return isSourceRead;
    }

    public void setSourceRead(boolean isSourceRead) {
        this.isSourceRead = isSourceRead;
    }

    public int getId() {
        return id;
    }

    /**
     * A positive duration is what marks an item as a video.
     */
    public boolean isVideo() {
        return getDurationSeconds() > 0;
    }

    public void setId(int id) {
        this.id = id;
    }

    /**
     * Built on first use and cached; call updatePhoto to rebuild it after the image data changes.
     */
    public Photo getPhoto() {
        if (photo == null) {
            updatePhoto();
        }
        return photo;
    }

    public void updatePhoto() {
        // Picks the largest image of this item through LargestImageFromCluster, then sets the
        // Photo's type from the item's duration and the image's width and height.
        LargestImageFromCluster lifc = new LargestImageFromCluster();
        LargestImageFromCluster.ImageDetails imageDetails = lifc.getLargestImageFromItem(this);

        String imageUrl = imageDetails.getImageUrl();

        photo = new Photo(imageUrl);
        photo.setType(getDurationSeconds(), imageDetails.getWidth(), imageDetails.getHeight());

    }

    public boolean isReadLater() {
        return isReadLater;
    }

    public void setReadLater(boolean readLater) {
        isReadLater = readLater;
    }

    public boolean isBlocked;
}
