package com.elnovik.model;

/**
 * A recommended app of the cross promotion; iconURL is filled in after the store page is read.
 */
public class CrossPromoApp {

    public final String displayName;
    public final String packageName;
    public final String downloadLink;
    public String iconURL;

    public CrossPromoApp(String displayName, String packageName, String downloadLink) {
        this.displayName = displayName;
        this.packageName = packageName;
        this.downloadLink = downloadLink;
    }
}
