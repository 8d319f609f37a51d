/*
 * Holds one tag (its name, display color, count, item and cluster ids, a bound flag and a hex
 * color string) and moves it between Android components as a Parcelable. Identity is by name
 * alone, so two tags with equal names match in sets and maps whatever their counts or ids. The
 * Parcel constructor must read fields in exactly the order writeToParcel writes them.
 */
package com.elnovik.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.ColorInt;

public class Tag implements Parcelable {

    String name;
    int color;
    int count;
    long itemId;
    long clusterId;
    boolean clusterBound;
    String hexColor;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Tag(String name) {
        this.name = name;
    }


    public Tag(String name, @ColorInt int color) {
        this.name = name;
        this.color = color;
    }

    public @ColorInt int getColor() {
        return color;
    }

    public void setColor(@ColorInt int color) {
        this.color = color;
    }

    public int getCount() {
        return count;
    }

    /**
     * Compares only names, and returns false whenever this tag's name is null, even against
     * itself; hashCode below uses the same field so equal tags hash alike.
     */
    @Override
    public boolean equals(Object o) {
        return o != null && name != null && o instanceof Tag && name.equals(((Tag) o).name);
    }

    @Override
    public int hashCode() {
        return name != null ? name.hashCode() : 0;
    }

    public long getItemId() {
        return itemId;
    }

    /**
     * Copies every field, including clusterBound and hexColor, which have no setters here.
     */
    public Tag(Tag tag) {
        name = tag.name;
        count = tag.count;
        color = tag.color;
        itemId = tag.itemId;
        clusterId = tag.clusterId;
        clusterBound = tag.clusterBound;
        hexColor = tag.hexColor;
    }

    public Tag(String name, long itemId) {
        this.name = name;
        this.itemId = itemId;
    }

    /**
     * Joins name, count and item id with " , "; a tag named "news" with count 3 and item 42 gives
     * "news , 3 , 42".
     */
    @Override
    public String toString() {
        return name
                .concat(" , ")
                .concat(String.valueOf(count))
                .concat(" , ".concat(String.valueOf(itemId)));
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void setItemId(long itemId) {
        this.itemId = itemId;
    }

    public boolean isClusterBound() {
        return clusterBound;
    }

    public long getClusterId() {
        return clusterId;
    }

    public void setClusterId(long clusterId) {
        this.clusterId = clusterId;
    }

    public String getHexColor() {
        return hexColor;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes name, count, color, itemId, hexColor, clusterBound as one byte (1 or 0), then
     * clusterId; the Parcel constructor below depends on this order.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.name);
        dest.writeInt(this.count);
        dest.writeInt(this.color);
        dest.writeLong(this.itemId);
        dest.writeString(this.hexColor);
        dest.writeByte(this.clusterBound ? (byte) 1 : (byte) 0);
        dest.writeLong(this.clusterId);
    }

    /**
     * Reads back in the write order; any nonzero byte counts as bound.
     */
    protected Tag(Parcel in) {
        this.name = in.readString();
        this.count = in.readInt();
        this.color = in.readInt();
        this.itemId = in.readLong();
        this.hexColor = in.readString();
        this.clusterBound = in.readByte() != 0;
        this.clusterId = in.readLong();
    }

    public static final Parcelable.Creator<Tag> CREATOR = new Parcelable.Creator<Tag>() {
        @Override
        public Tag createFromParcel(Parcel source) {
            return new Tag(source);
        }

        @Override
        public Tag[] newArray(int size) {
            return new Tag[size];
        }
    };
}
