/*
 * ORMLite row holding one image name that points back to the RelatedItems row it belongs to.
 */
package com.elnovik.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * One name of RelatedItems.moreImageNames, stored as a row of its item's foreign collection.
 */
@DatabaseTable(tableName = "images")
public class Images implements Serializable {

    private static final long serialVersionUID = 1L;

    @DatabaseField(generatedId = true)
    private int id;

    @DatabaseField
    public String image;

    /**
     * Foreign field: the table stores the related item's id, not its other columns.
     */
    @DatabaseField(foreign = true)
    public RelatedItems relatedItems;

    /**
     * No-argument constructor ORMLite uses to build rows it reads.
     */
    public Images() {
    }

    public Images(String image, RelatedItems relatedItems) {
        this.image = image;
        this.relatedItems = relatedItems;
    }

    public String getImage() {
        return image;
    }
}
