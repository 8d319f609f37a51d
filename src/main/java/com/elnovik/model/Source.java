/*
 * ORMLite row for one blocked source, stored by name.
 */
package com.elnovik.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A blocked source. sourceName matches RelatedItems.associatedSource.
 */
@DatabaseTable(tableName = "source")
public class Source {

    @DatabaseField(generatedId = true)
    private int id;

    @DatabaseField
    public String sourceName;

    /**
     * No-argument constructor ORMLite uses to build rows it reads.
     */
    public Source() {
    }

    public Source(String sourceName) {
        this.sourceName = sourceName;
    }

    public String getSourceName() {
        return sourceName;
    }
}
