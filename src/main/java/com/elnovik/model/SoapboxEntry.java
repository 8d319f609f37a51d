/*
 * Represents one soapbox entry, which is a post or a poll depending on which server id is
 * positive. It carries text, vote counts, author data, badges and an optional PollResult. It is
 * Parcelable, and setFrom merges a fresh poll-results response into an existing entry.
 */
package com.elnovik.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.Nullable;

import com.elnovik.tasks.GetPollResultsTask;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.List;

public class SoapboxEntry implements Parcelable {
    public static final int TYPE_POLL = 0;
    public static final int TYPE_POST = 1;
    public long postID;
    public long pollID;
    public long postTime;
    public long updateTime;

    public String title;
    public String previewText;
    @Nullable
    public ArrayList<String> options;
    /**
     * -1 is the marker for no expiration data; hasExpirationData and isPollExpired both test
     * against it.
     */
    public long expirationDate = -1;

    public int totalVotes;
    public int upVotes;
    public int downVotes;

    public int commentsCount;

    public String displayName;
    public String authorNetwork;
    public String authorNetworkID;

    /**
     * poll result data for this entry
     */
    public PollResult pollResult;

    public List<Badge> badges;
    public String body;
    public String mailbox;

    public SoapboxEntry() {

    }

    /**
     * A positive id marks the kind; an entry can have both ids set, and then getId, getType and
     * getCommentType all treat it as a post.
     */
    public boolean isPoll() {
        return pollID > 0;
    }

    public boolean isPost() {
        return postID > 0;
    }

    public boolean hasExpirationData() {
        return expirationDate != -1;
    }

    public boolean isPollExpired() {
        // Example: 0 or -5 count as expired, -1 does not (no data), and neither does any positive
        // value.
        return expirationDate <= 0 && expirationDate != -1;
    }

    public long getId() {
        // Returns postID whenever it is positive, else pollID, even if that is 0.
        return isPost() ? postID : pollID;
    }

    public boolean hasPollResults() {
        return pollResult != null && pollResult.isValid();
    }

    // comment type for comment model: 2 for polls, 1 for posts
    public int getCommentType() {
        // Gives 2 only for a poll with no post id; everything else, including an entry with
        // neither id, gives 1.
        return isPoll() && !isPost() ? 2 : 1;
    }

    public int getType() {
        // Same rule as getCommentType: an entry with neither id is TYPE_POST here, while
        // SoapboxMetadata.typeOf returns TYPE_POLL for it.
        return isPoll() && !isPost() ? TYPE_POLL : TYPE_POST;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the Parcel constructor's read order field for field;
        // pollResult is written as a nested Parcelable and badges as a typed list.
        dest.writeLong(this.postID);
        dest.writeLong(this.pollID);
        dest.writeLong(this.postTime);
        dest.writeLong(this.updateTime);
        dest.writeString(this.title);
        dest.writeString(this.previewText);
        dest.writeStringList(this.options);
        dest.writeLong(this.expirationDate);
        dest.writeInt(this.totalVotes);
        dest.writeInt(this.upVotes);
        dest.writeInt(this.downVotes);
        dest.writeInt(this.commentsCount);
        dest.writeString(this.displayName);
        dest.writeString(this.authorNetwork);
        dest.writeString(this.authorNetworkID);
        dest.writeParcelable(this.pollResult, flags);
        dest.writeTypedList(this.badges);
        dest.writeString(this.body);
        dest.writeString(this.mailbox);
    }

    protected SoapboxEntry(Parcel in) {
        this.postID = in.readLong();
        this.pollID = in.readLong();
        this.postTime = in.readLong();
        this.updateTime = in.readLong();
        this.title = in.readString();
        this.previewText = in.readString();
        this.options = in.createStringArrayList();
        this.expirationDate = in.readLong();
        this.totalVotes = in.readInt();
        this.upVotes = in.readInt();
        this.downVotes = in.readInt();
        this.commentsCount = in.readInt();
        this.displayName = in.readString();
        this.authorNetwork = in.readString();
        this.authorNetworkID = in.readString();
        // PollResult's own class loader is passed so Android can find its CREATOR when
        // unparcelling.
        this.pollResult = in.readParcelable(PollResult.class.getClassLoader());
        this.badges = in.createTypedArrayList(Badge.CREATOR);
        this.body = in.readString();
        this.mailbox = in.readString();
    }

    public static final Parcelable.Creator<SoapboxEntry> CREATOR = new Parcelable.Creator<SoapboxEntry>() {
        @Override
        public SoapboxEntry createFromParcel(Parcel source) {
            return new SoapboxEntry(source);
        }

        @Override
        public SoapboxEntry[] newArray(int size) {
            return new SoapboxEntry[size];
        }
    };

    /**
     * Only the vote map and the success flag are copied into pollResult. title, previewText,
     * expirationDate and totalVotes are not updated.
     */
    public void setFrom(GetPollResultsTask.PollResultResponse resultResponse) {
        // Creates the PollResult on first use, so an entry that had none still receives the vote
        // map.
        if (pollResult == null) {
            pollResult = new PollResult();
        }

        pollResult.votes = resultResponse.votes;
        pollResult.success = resultResponse.success;
        // The remaining fields come from the response's poll object, which must be non-null;
        // options and badges take the response's list references directly.
        this.authorNetwork = resultResponse.poll.authorNetwork;
        this.authorNetworkID = resultResponse.poll.authorNetworkID;
        this.badges = resultResponse.poll.badges;
        this.updateTime = resultResponse.poll.updateTime;
        this.options = resultResponse.poll.options;
        this.upVotes = resultResponse.poll.upVotes;
        this.downVotes = resultResponse.poll.downVotes;
        this.commentsCount = resultResponse.poll.commentsCount;
        this.displayName = resultResponse.poll.displayName;
        this.postTime = resultResponse.poll.postTime;
        this.mailbox = resultResponse.poll.mailbox;
    }

    /**
     * Source-retention annotation with no elements; the compiler discards it.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface SoapboxEntryType {
    }
}
