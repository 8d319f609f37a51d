/*
 * Points and badges of one user profile, filled from JSON and parcelled field by field in a fixed
 * order.
 */
package com.elnovik.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

/**
 * A user's profile as URL_PERSONAL_PROFILE_SUBSYSTEM answers it (Gson).
 */
public class UserProfile implements Parcelable {

    public String tagline;
    public int totalPoints;
    public int editingPoints;
    public int commentingPoints;
    public int readingPoints;
    /**
     * Each Badge reads its own kind of points from these fields when computing progress.
     */
    public List<Badge> badges;

    public UserProfile() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.tagline);
        dest.writeInt(this.totalPoints);
        dest.writeInt(this.editingPoints);
        dest.writeInt(this.commentingPoints);
        dest.writeInt(this.readingPoints);
        // A null badge list is written as -1 and read back as null, so a missing list stays null,
        // not empty.
        dest.writeTypedList(this.badges);
    }

    protected UserProfile(Parcel in) {
        this.tagline = in.readString();
        this.totalPoints = in.readInt();
        this.editingPoints = in.readInt();
        this.commentingPoints = in.readInt();
        this.readingPoints = in.readInt();
        this.badges = in.createTypedArrayList(Badge.CREATOR);
    }

    public static final Parcelable.Creator<UserProfile> CREATOR = new Parcelable.Creator<UserProfile>() {
        @Override
        public UserProfile createFromParcel(Parcel source) {
            return new UserProfile(source);
        }

        @Override
        public UserProfile[] newArray(int size) {
            return new UserProfile[size];
        }
    };
}
