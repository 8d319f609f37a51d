/*
 * One in-feed card type, parsed from JSON and passed between components as a Parcelable holding
 * only its type string.
 */
package com.elnovik.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * An in-feed growth card the engagements answer asks for ("inFeeds":[{infeedType}]).
 */
public class InFeed implements Parcelable {

    /**
     * Values compared against infeedType; the field itself may hold any string the server sends.
     */
    public static final String TYPE_TOTAL_POINTS = "TOTAL-POINTS";
    public static final String TYPE_TAGGING = "TAGGING";
    public static final String TYPE_READING_IN_PROGRESS = "READING-IN-PROGRESS";
    public static final String TYPE_UPVOTES = "UPVOTES";
    public static final String TYPE_READING_COMPLETE = "READING-COMPLETE";
    public static final String TYPE_NEXT_BADGE = "NEXT-BADGE";

    public String infeedType;

    /**
     * Empty constructor used when the card is built from JSON.
     */
    public InFeed() {
    }

    public InFeed(String infeedType) {
        this.infeedType = infeedType;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The only value parcelled; the Parcel constructor reads it back the same way.
        dest.writeString(this.infeedType);
    }

    protected InFeed(Parcel in) {
        this.infeedType = in.readString();
    }

    public static final Parcelable.Creator<InFeed> CREATOR = new Parcelable.Creator<InFeed>() {
        @Override
        public InFeed createFromParcel(Parcel source) {
            return new InFeed(source);
        }

        @Override
        public InFeed[] newArray(int size) {
            return new InFeed[size];
        }
    };
}
