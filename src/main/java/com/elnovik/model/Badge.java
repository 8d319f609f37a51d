package com.elnovik.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A user badge as the profile server sends it: {badgeType, subsystem, ownedLevel, dusty,
 * nextLevelPoints}. nextLevelPoints is the point total the next level needs (0 at the top level).
 */
public class Badge implements Parcelable {

    public static final String TYPE_READER = "READER";

    public String badgeType;
    public String subsystem;
    public int ownedLevel;
    public boolean dusty;
    public int nextLevelPoints;

    public Badge() {
    }

    public boolean isSuperFan() {
        return "SUPERFAN".equals(badgeType);
    }

    public String getSubsystem() {
        return subsystem;
    }

    /**
     * Only point badges below their top level have a next level to show progress for.
     */
    public boolean canShowPoints() {
        return !isSuperFan() && nextLevelPoints > 0;
    }

    /**
     * Share of the points the next level needs that the user already has, 0 to 1. The points are
     * those of the badge's field: reading for readers, commenting for commenters, editing
     * (tagging) for editors, the total otherwise.
     */
    public float getProgress(UserProfile userProfile) {
        if (!canShowPoints() || userProfile == null) {
            return 0;
        }
        int points;
        if (TYPE_READER.equals(badgeType)) {
            points = userProfile.readingPoints;
        } else if ("COMMENTER".equals(badgeType)) {
            points = userProfile.commentingPoints;
        } else if ("EDITOR".equals(badgeType)) {
            points = userProfile.editingPoints;
        } else {
            points = userProfile.totalPoints;
        }
        return Math.min(1f, Math.max(0f, points / (float) nextLevelPoints));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.badgeType);
        dest.writeString(this.subsystem);
        dest.writeInt(this.ownedLevel);
        dest.writeByte(this.dusty ? (byte) 1 : (byte) 0);
        dest.writeInt(this.nextLevelPoints);
    }

    protected Badge(Parcel in) {
        this.badgeType = in.readString();
        this.subsystem = in.readString();
        this.ownedLevel = in.readInt();
        this.dusty = in.readByte() != 0;
        this.nextLevelPoints = in.readInt();
    }

    public static final Parcelable.Creator<Badge> CREATOR = new Parcelable.Creator<Badge>() {
        @Override
        public Badge createFromParcel(Parcel source) {
            return new Badge(source);
        }

        @Override
        public Badge[] newArray(int size) {
            return new Badge[size];
        }
    };
}
