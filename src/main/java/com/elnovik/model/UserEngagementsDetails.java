/*
 * Carries the payload of a user engagement (votes, points, comments, badges, polls and image
 * names) and parcels it field by field. getPhoto builds a Photo lazily through updatePhoto, using
 * the first image name and the resolution ImageLoader reports for it. getSoapboxType sorts the
 * engagement into poll or comment. The Parcel constructor reads fields in the same order
 * writeToParcel writes them, so a field added to one must be added to the other at the same place.
 */
package com.elnovik.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.elnovik.utilities.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class UserEngagementsDetails implements Parcelable {

    public String headline;
    public Photo photo;
    public long itemId;
    public int upvotesAfterMe;
    public int upvotesTotal;
    public int upvotes;
    public int downvotes;
    public int points;
    public int daysAway;
    public int ownedLevel;
    public long commentId;
    public String commentType;
    public int numReplies;
    public String badgeType;
    public FirstUser firstUser;
    public List<String> moreImageNames;
    public String subsystem;
    //poll related
    public long pollID;
    public ArrayList<String> options;
    public int totalVotes;
    public String objectType;
    public long objectID;

    /**
     * Tries to build the photo only while none is set; if updatePhoto cannot, null is returned and
     * the next call tries again.
     */
    public Photo getPhoto() {

        if(photo == null) {
            updatePhoto();
        }

        return photo;
    }

    /**
     * Leaves photo unchanged when there is no image name or its resolution is unknown, so callers
     * must handle null.
     */
    public void updatePhoto() {

        if(moreImageNames == null || moreImageNames.isEmpty()) {
            // no image names, photo stays null
            return;
        }

        // Only the first image name is used even when several are present.
        String imgName = moreImageNames.get(0);

        int[] resolution = ImageLoader.getImageResolution(imgName);
        if(resolution[0] == -1 || resolution[1] == -1) {
            // resolution unknown, photo stays null
            return;
        }

        String url = ImageLoader.getImageUrl(imgName);
        photo = new Photo(url);
        // Passes type 0 and the two resolution entries in the order ImageLoader returned them.
        photo.setType(0, resolution[0], resolution[1]);
    }

    /**
     * True only for the exact lower-case "article"; a null commentType gives false.
     */
    public boolean isArticleComment() {
        return "article".equals(commentType);
    }

    // 0 for polls, 1 for comments
    public int getSoapboxType(String engagementType) {

        // Poll when the engagement type is the poll votes code, or when objectType equals "poll";
        // commentType is checked instead only if objectType is null or empty. Example: objectType
        // "" and commentType "poll" gives 0, while objectType "article" with commentType "poll"
        // gives 1.
        if (UserEngagement.TYPE_POLL_VOTES.equals(engagementType) ||
            "poll".equals(!TextUtils.isEmpty(objectType) ? objectType : commentType)
        ) {
            return 0;
        }

        return 1;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Names the first user tied to the engagement and parcels its three strings in declaration
     * order.
     */
    public static class FirstUser implements Parcelable {
        public String displayName;
        public String networkName;
        String networkUserId;

        public String getDisplayName() {
            return displayName;
        }

        public String getNetworkName() {
            return networkName;
        }

        public String getNetworkUserId() {
            return networkUserId;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(this.displayName);
            dest.writeString(this.networkName);
            dest.writeString(this.networkUserId);
        }

        public FirstUser() {
        }

        protected FirstUser(Parcel in) {
            this.displayName = in.readString();
            this.networkName = in.readString();
            this.networkUserId = in.readString();
        }

        public static final Parcelable.Creator<FirstUser> CREATOR = new Parcelable.Creator<FirstUser>() {
            @Override
            public FirstUser createFromParcel(Parcel source) {
                return new FirstUser(source);
            }

            @Override
            public FirstUser[] newArray(int size) {
                return new FirstUser[size];
            }
        };
    }

    /**
     * The order written here is the contract for the Parcel constructor; both string lists use
     * string-list encoding and the nested objects write their own Parcelable data.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.upvotes);
        dest.writeInt(this.downvotes);
        dest.writeInt(this.points);
        dest.writeInt(this.upvotesTotal);
        dest.writeInt(this.upvotesAfterMe);
        dest.writeInt(this.numReplies);
        dest.writeLong(this.itemId);
        dest.writeString(this.headline);
        dest.writeStringList(this.moreImageNames);
        dest.writeParcelable(this.firstUser, flags);
        dest.writeParcelable(this.photo, flags);
        dest.writeLong(this.commentId);
        dest.writeString(this.commentType);
        dest.writeString(this.badgeType);
        dest.writeInt(this.daysAway);
        dest.writeString(this.subsystem);
        dest.writeInt(this.ownedLevel);
        dest.writeLong(this.pollID);
        dest.writeStringList(this.options);
        dest.writeInt(this.totalVotes);
        dest.writeString(this.objectType);
        dest.writeLong(this.objectID);
    }

    public UserEngagementsDetails() {
    }

    protected UserEngagementsDetails(Parcel in) {
        this.upvotes = in.readInt();
        this.downvotes = in.readInt();
        this.points = in.readInt();
        this.upvotesTotal = in.readInt();
        this.upvotesAfterMe = in.readInt();
        this.numReplies = in.readInt();
        this.itemId = in.readLong();
        this.headline = in.readString();
        // createStringArrayList pairs with writeStringList, so a list written as null comes back
        // as null.
        this.moreImageNames = in.createStringArrayList();
        this.firstUser = in.readParcelable(FirstUser.class.getClassLoader());
        this.photo = in.readParcelable(Photo.class.getClassLoader());
        this.commentId = in.readLong();
        this.commentType = in.readString();
        this.badgeType = in.readString();
        this.daysAway = in.readInt();
        this.subsystem = in.readString();
        this.ownedLevel = in.readInt();
        this.pollID = in.readLong();
        this.options = in.createStringArrayList();
        this.totalVotes = in.readInt();
        this.objectType = in.readString();
        this.objectID = in.readLong();
    }

    public static final Parcelable.Creator<UserEngagementsDetails> CREATOR = new Parcelable.Creator<UserEngagementsDetails>() {
        @Override
        public UserEngagementsDetails createFromParcel(Parcel source) {
            return new UserEngagementsDetails(source);
        }

        @Override
        public UserEngagementsDetails[] newArray(int size) {
            return new UserEngagementsDetails[size];
        }
    };
}
