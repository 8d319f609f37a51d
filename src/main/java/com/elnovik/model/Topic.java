/*
 * ORMLite row of a user-configured topic that also travels as a Parcelable. equals and hashCode
 * use only name and type. Rows with the same name and type are therefore equal whatever their id,
 * locale or followed flag.
 */
package com.elnovik.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A topic the user configured. topicType: -1 none, 0 favourite, 1 blocked (3 and 4 are read as
 * favourite and blocked too).
 */
@DatabaseTable(tableName = "topic")
public class Topic implements Parcelable {

    /**
     * Boxed, so it stays null until ORMLite generates the id on insert.
     */
    @DatabaseField(generatedId = true)
    private Integer id;

    @DatabaseField
    private String topicName;

    @DatabaseField
    private int topicType = -1;

    /**
     * Defaults to "" both in the object and in the column, so old rows without a locale read as
     * empty, not null.
     */
    @DatabaseField(defaultValue = "")
    private String locale = "";

    @DatabaseField
    private boolean followed;

    public Topic() {
    }

    public String getTopicName() {
        return topicName;
    }

    public void setTopicName(String topicName) {
        this.topicName = topicName;
    }

    public int getTopicType() {
        return topicType;
    }

    public void setTopicType(int topicType) {
        this.topicType = topicType;
    }

    public boolean isFollowed() {
        return followed;
    }

    public void setFollowed(boolean followed) {
        this.followed = followed;
    }

    public String getLocale() {
        return locale;
    }

    public void setLocale(String locale) {
        this.locale = locale;
    }

    /**
     * id, locale and followed are ignored. A favourite and a blocked topic of the same name are
     * not equal, as they differ in type.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Topic topic = (Topic) o;
        if (topicType != topic.topicType) return false;
        return topicName != null ? topicName.equals(topic.topicName) : topic.topicName == null;
    }

    @Override
    public int hashCode() {
        int result = topicName != null ? topicName.hashCode() : 0;
        result = 31 * result + topicType;
        return result;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeValue is used, not writeInt, so a null id from an unsaved topic survives the
        // parcel; the constructor reads it back with readValue.
        dest.writeValue(this.id);
        dest.writeString(this.topicName);
        dest.writeInt(this.topicType);
        dest.writeString(this.locale);
        dest.writeByte(this.followed ? (byte) 1 : (byte) 0);
    }

    protected Topic(Parcel in) {
        this.id = (Integer) in.readValue(Integer.class.getClassLoader());
        this.topicName = in.readString();
        this.topicType = in.readInt();
        this.locale = in.readString();
        this.followed = in.readByte() != 0;
    }

    public static final Parcelable.Creator<Topic> CREATOR = new Parcelable.Creator<Topic>() {
        @Override
        public Topic createFromParcel(Parcel source) {
            return new Topic(source);
        }

        @Override
        public Topic[] newArray(int size) {
            return new Topic[size];
        }
    };
}
