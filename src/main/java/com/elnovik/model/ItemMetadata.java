/*
 * Holds per-item state for an item in a cluster. ORMLite persists the read and read-later flags,
 * locale and active tag in itemmetadata, while preview text, topic, HTML content and full-content
 * items live only in memory. The Parcelable implementation writes both groups, so all of them
 * survive being passed between Android components.
 */
package com.elnovik.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.elnovik.fullcontent.FullContentItem;

import java.util.List;

@DatabaseTable(tableName = "itemmetadata")
public class ItemMetadata implements Parcelable {
    /**
     * Generated by ORMLite on insert and carried through the parcel, so a parcelled copy keeps its
     * row id.
     */
    @DatabaseField(generatedId = true)
    private int id;

    @DatabaseField
    public long clusterID;

    @DatabaseField
    public long itemId;

    @DatabaseField
    public boolean isRead;

    @DatabaseField
    public String locale;

    @DatabaseField
    public boolean isReadLater;

    @DatabaseField
    public String activeTag;

    public String previewText;

    String uniqueTopic;

    public String HTMLContent;
    public List<FullContentItem> fullContentItems;

    public long getClusterID() {
        return this.clusterID;
    }

    public void setClusterID(long mClusterID) {
        this.clusterID = mClusterID;
    }

    public long getItemId() {
        return this.itemId;
    }

    public void setItemId(long mItemId) {
        this.itemId = mItemId;
    }

    public boolean isRead() {
        return this.isRead;
    }

    public void setRead(boolean mIsRead) {
        this.isRead = mIsRead;
    }

    public boolean isReadLater() {
        return this.isReadLater;
    }

    public void setReadLater(boolean isReadLater) {
        this.isReadLater = isReadLater;
    }

    public String getLocale() {
        return locale;
    }

    public void setLocale(String locale) {
        this.locale = locale;
    }

    public String getActiveTag() {
        return activeTag;
    }

    public void setActiveTag(String activeTag) {
        this.activeTag = activeTag;
    }

    public String getUniqueTopic() {
        return uniqueTopic;
    }

    public void setUniqueTopic(String uniqueTopic) {
        this.uniqueTopic = uniqueTopic;
    }

    public String getPreviewText() {
        return previewText;
    }

    public void setPreviewText(String previewText) {
        this.previewText = previewText;
    }

    public ItemMetadata() {
    }

    //Parcelable classes
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This write order is the wire format: the Parcel constructor reads the same fields in the
        // same order, so a field added or moved in one place must be matched in the other or every
        // later value is read misaligned. Booleans go out as one byte, 1 or 0.
        dest.writeInt(this.id);
        dest.writeLong(this.clusterID);
        dest.writeLong(this.itemId);
        dest.writeByte(this.isRead ? (byte) 1 : (byte) 0);
        dest.writeString(this.locale);
        dest.writeByte(isReadLater ? (byte) 1 : (byte) 0);
        dest.writeString(this.activeTag);
        dest.writeString(this.previewText);
        dest.writeString(this.uniqueTopic);
        dest.writeString(this.HTMLContent);
        dest.writeTypedList(fullContentItems);
    }

    /**
     * Read side of writeToParcel; any non-zero byte reads back as true, and fullContentItems is
     * rebuilt through FullContentItem.CREATOR, so a null list written by writeTypedList comes back
     * null.
     */
    protected ItemMetadata(Parcel in) {
        this.id = in.readInt();
        this.clusterID = in.readLong();
        this.itemId = in.readLong();
        this.isRead = in.readByte() != 0;
        this.locale = in.readString();
        this.isReadLater = in.readByte() != 0;
        this.activeTag = in.readString();
        this.previewText = in.readString();
        this.uniqueTopic = in.readString();
        this.HTMLContent = in.readString();
        this.fullContentItems = in.createTypedArrayList(FullContentItem.CREATOR);
    }

    /**
     * Android uses this to rebuild instances from a Parcel through the protected constructor.
     */
    public static final Parcelable.Creator<ItemMetadata> CREATOR = new Parcelable.Creator<ItemMetadata>() {
        @Override
        public ItemMetadata createFromParcel(Parcel source) {
            return new ItemMetadata(source);
        }

        @Override
        public ItemMetadata[] newArray(int size) {
            return new ItemMetadata[size];
        }
    };
}
