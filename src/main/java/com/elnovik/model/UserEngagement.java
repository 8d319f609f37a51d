/*
 * Describes one user engagement event as a type string drawn from the constants below, a time
 * value and optional details, and carries it across Android components as a Parcelable. Details
 * travel as a nested Parcelable, so a null details object survives the round trip as null.
 */
package com.elnovik.model;

import android.os.Parcel;
import android.os.Parcelable;

public class UserEngagement implements Parcelable {

    /**
     * Type codes compared against engagementType; UserEngagementsDetails.getSoapboxType checks for
     * the poll votes code.
     */
    public static final String TYPE_UGC_ENTRY_DISCUSSION = "UGC-ENTRY-DISCUSSION";
    public static final String TYPE_UGC_ENTRY_VOTES = "UGC-ENTRY-VOTES";
    public static final String TYPE_VOTES_ON_COMMENT = "GOT-VOTES-ON-COMMENT";
    public static final String TYPE_TAGGED_ITEM = "TAGGED-AN-ITEM";
    public static final String TYPE_REPLIES_ON_COMMENT = "GOT-REPLIES-ON-COMMENT";
    public static final String TYPE_POLL_VOTES = "POLL-VOTES";
    public static final String TYPE_DUSTY_BADGE = "BADGE-GOT-DUSTY";
    public static final String TYPE_CLEANED_AGAIN_BADGE = "BADGE-CLEAN-AGAIN";
    public static final String TYPE_OBTAINED_BADGE = "BADGE-OBTAINED";

    public String engagementType;
    public long time;
    public UserEngagementsDetails details;

    public UserEngagement() {
    }

    public String getEngagementType() {
        return engagementType;
    }

    public long getTime() {
        return time;
    }

    public UserEngagementsDetails getDetails() {
        return details;
    }

    public UserEngagement(String engagementType, long time) {
        this.engagementType = engagementType;
        this.time = time;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Field order here must match the Parcel constructor: type, time, then details.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.engagementType);
        dest.writeLong(this.time);
        dest.writeParcelable(this.details, flags);
    }

    protected UserEngagement(Parcel in) {
        this.engagementType = in.readString();
        this.time = in.readLong();
        // Uses the details class's own loader so the nested Parcelable can be rebuilt.
        this.details = in.readParcelable(UserEngagementsDetails.class.getClassLoader());
    }

    public static final Parcelable.Creator<UserEngagement> CREATOR = new Parcelable.Creator<UserEngagement>() {
        @Override
        public UserEngagement createFromParcel(Parcel source) {
            return new UserEngagement(source);
        }

        @Override
        public UserEngagement[] newArray(int size) {
            return new UserEngagement[size];
        }
    };
}
