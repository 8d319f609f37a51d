/*
 * Holds one piece of parsed content as a raw string plus a type code, and can be sent through a
 * Parcel. writeToParcel writes the type and then the string, and the Parcel constructor reads them
 * back in that same order, so the two must change together. The fields are package-private and are
 * read directly by the transformer.
 */
package com.elnovik.fullcontent;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One piece of elnoVik full content
 */

public class FullContentItem implements Parcelable {

    public static final int TYPE_TEXT = 0;
    public static final int TYPE_AD = 1;
    public static final int TYPE_IMAGE = 2;
    public static final int TYPE_VIDEO = 3;

    /**
     * Holds the block markup for text and the src value for images and videos; the provider passes
     * null for ads.
     */
    String rawData; //String representation of this item
    int type; //TEXT, AD, IMAGE or VIDEO

    public FullContentItem(String rawData, int type) {
        this.rawData = rawData;
        this.type = type;
    }

    @Override
    public String toString() {
        return "FullContentItem{" +
                "rawData=" + rawData +
                ", type=" + type +
                '}';
    }

    public int getType() {
        return type;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.type);
        dest.writeString(this.rawData);
    }

    protected FullContentItem(Parcel in) {
        this.type = in.readInt();
        this.rawData = in.readString();
    }

    public static final Parcelable.Creator<FullContentItem> CREATOR = new Parcelable.Creator<FullContentItem>() {
        @Override
        public FullContentItem createFromParcel(Parcel source) {
            return new FullContentItem(source);
        }

        @Override
        public FullContentItem[] newArray(int size) {
            return new FullContentItem[size];
        }
    };
}
