/*
 * A node in a comment tree that sorts newest first, flattens depth-first for list display and
 * travels between Android components as a Parcelable. count() and flatten() recurse over replies.
 * flatten() also resets each reply's parent link and caches its result in the flatten field.
 * Identity is the numeric id alone: equals and hashCode use only id, so the comment models'
 * contains, indexOf and removeAll calls match comments by id.
 */
package com.elnovik.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class Comment implements Comparable<Comment>, Parcelable {
    public static final int TYPE_ARTICLE = 0;
    public static final int TYPE_SOAPBOX_POST = 1;
    public static final int TYPE_SOAPBOX_POLL = 2;
    String body;
    long id;
    long time;
    String displayName;
    int upVotes;
    int downVotes;
    String authorNetwork;
    String authorNetworkID;
    List<Comment> replies;
    List<Comment> flatten; // this comment followed by its flattened replies
    long clusterId;
    long articleId;
    /**
     * Not written to a Parcel. It is set by flatten(), by the Parcel constructor and by
     * BaseCommentsModel.addUserReply.
     */
    private Comment parent;


    public List<Badge> badges;


    public String getBody() {
        return body;
    }

    public long getId() {
        return id;
    }

    public long getTime() {
        return time;
    }

    public String getDisplayName() {
        return displayName;
    }

    public int getUpVotes() {
        return upVotes;
    }

    public int getDownVotes() {
        return downVotes;
    }

    public String getAuthorNetwork() {
        return authorNetwork;
    }

    public String getAuthorNetworkID() {
        return authorNetworkID;
    }

    public List<Comment> getReplies() {
        return replies;
    }

    /**
     * @return : the number of comments in this node
     */

    public int count() {
        // A comment with no replies counts as 1. Example: a comment with two replies, the first of
        // which has one reply, gives 1 + (1 + 1) + 1 = 4.
        if (replies == null || replies.isEmpty()) {
            return 1;
        }

        int count = 0;

        for (Comment cmt : replies) {
            count += cmt.count();
        }

        return 1 + count;
    }

    /**
     * @param pos
     * @return pos == 0 : return current comment. pos > 0 : return reply
     */
    public Comment getComment(int pos) {
        // Valid positions run from 0 to count() - 1, matching the indices of flatten(). Each call
        // walks the whole subtree to recount it.
        if (pos >= count()) {
            throw new RuntimeException("Size was " + count() + " but pos " + pos);
        }

        return pos == 0 ? this : flatten().get(pos);
    }

    /**
     * Flatten comments
     */

    public List<Comment> flatten() {
        // Each call builds a new list and replaces the cached one. Order is this comment, then
        // each reply followed by its own subtree. Example: A with replies B (which has reply C)
        // and D gives [A, B, C, D].
        flatten = new ArrayList<>();
        flatten.add(this);

        if (replies != null) {
            for (Comment reply : replies) {
                reply.setParent(this);
                flatten.addAll(reply.flatten());
            }

        }

        return flatten;
    }

    public boolean isFacebook() {

        // Case-insensitive match on the network name; null or empty gives false.
        return !TextUtils.isEmpty(authorNetwork) && authorNetwork.equalsIgnoreCase("Facebook");
    }

    public boolean isTwitter() {
        return !TextUtils.isEmpty(authorNetwork) && authorNetwork.equalsIgnoreCase("Twitter");
    }

    public boolean isGoogle() {
        return !TextUtils.isEmpty(authorNetwork) && authorNetwork.equalsIgnoreCase("Google");
    }

    public void incUpvote() {
        ++upVotes;
    }

    public void incDownvote() {
        ++downVotes;
    }

    public void decUpvote() {
        --upVotes;
    }

    public void decDownvote() {
        --downVotes;
    }

    public void setUpVotes(int upVotes) {
        this.upVotes = upVotes;
    }

    public void setDownVotes(int downVotes) {
        this.downVotes = downVotes;
    }

    public void setClusterId(long clusterId) {
        this.clusterId = clusterId;
    }

    public long getClusterId() {
        return clusterId;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public void setAuthorNetworkID(String authorNetworkID) {
        this.authorNetworkID = authorNetworkID;
    }

    public void setAuthorNetwork(String authorNetwork) {
        this.authorNetwork = authorNetwork;
    }

    @Override
    public boolean equals(Object o) {
        // Comments with equal ids are equal whatever their body, votes or replies.
        return o instanceof Comment && ((Comment) o).getId() == getId();
    }

    @Override
    public int hashCode() {
        // Folds the 64-bit id into an int the same way Long.hashCode does, which keeps it
        // consistent with equals.
        return (int) (id ^ (id >>> 32));
    }

    public void setParent(Comment parent) {
        this.parent = parent;
    }

    public Comment getParent() {
        return parent;
    }

    public boolean isReply() {
        return parent != null;
    }

    @Nullable
    public Badge getReaderBadge() {
        if (badges == null || badges.isEmpty()) {
            return null;
        }

        for (Badge badge : badges) {
            if (Badge.TYPE_READER.equals(badge.badgeType)) {
                return badge;
            }
        }

        return null;
    }

    public long getArticleId() {
        return articleId;
    }

    public void setArticleId(long articleId) {
        this.articleId = articleId;
    }

    public void setId(long id) {
        this.id = id;
    }

    @Override
    public int compareTo(Comment another) {
        long delta = getTime() - another.getTime();

        // A larger time sorts first, so sorting puts the newest first. Example: 200 against 100
        // gives delta 100 and returns -1, so the comment at 200 comes first.
        return delta > 0 ? -1 : delta < 0 ? 1 : 0;
    }

    @Retention(RetentionPolicy.SOURCE)

    public @interface CommentType {

    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the reads in Comment(Parcel) field for field. parent and
        // flatten are not written.
        dest.writeString(this.body);
        dest.writeLong(this.id);
        dest.writeLong(this.time);
        dest.writeString(this.displayName);
        dest.writeInt(this.upVotes);
        dest.writeInt(this.downVotes);
        dest.writeString(this.authorNetwork);
        dest.writeString(this.authorNetworkID);
        // writeList writes each reply as a Parcelable, so the whole subtree is written
        // recursively.
        dest.writeList(this.replies);
        dest.writeLong(this.clusterId);
        dest.writeLong(this.articleId);
        dest.writeTypedList(this.badges);
    }

    public Comment() {
    }

    protected Comment(Parcel in) {
        this.body = in.readString();
        this.id = in.readLong();
        this.time = in.readLong();
        this.displayName = in.readString();
        this.upVotes = in.readInt();
        this.downVotes = in.readInt();
        this.authorNetwork = in.readString();
        this.authorNetworkID = in.readString();
        // replies comes back non-null even if it was null when written. count() treats an empty
        // replies list the same as null. parent and flatten are not parcelled (they point back
        // into the tree); the replies get their parent link back here.
        this.replies = new ArrayList<Comment>();
        in.readList(this.replies, Comment.class.getClassLoader());
        for (Comment reply : this.replies) {
            reply.parent = this;
        }
        this.clusterId = in.readLong();
        this.articleId = in.readLong();
        // Badges are read back through Badge.CREATOR, pairing with writeTypedList.
        this.badges = in.createTypedArrayList(Badge.CREATOR);
    }

    public static final Parcelable.Creator<Comment> CREATOR = new Parcelable.Creator<Comment>() {
        @Override
        public Comment createFromParcel(Parcel source) {
            return new Comment(source);
        }

        @Override
        public Comment[] newArray(int size) {
            return new Comment[size];
        }
    };
}
