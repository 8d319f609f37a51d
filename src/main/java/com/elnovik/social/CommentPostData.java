/*
 * Parcelable carrier of a comment to post together with the target it belongs to. The static
 * factories set type to 0 for an article, which also carries clusterId. They set it to 1 or 2 for
 * a soapbox entry, depending on whether the entry is a poll. getStringType maps 1 to "post", 2 to
 * "poll" and anything else, including articles, to an empty string. The parcel constructor reads
 * fields back in the same order writeToParcel writes them, so both must change together.
 */
package com.elnovik.social;

import android.os.Parcel;
import android.os.Parcelable;

import com.elnovik.model.Comment;
import com.elnovik.model.RelatedItems;
import com.elnovik.model.SoapboxEntry;

public class CommentPostData implements Parcelable {
    /**
     * 0 article, 1 soapbox post, 2 soapbox poll, as set by the factories.
     */
    public int type;
    /**
     * Item id for articles, entry id for soapbox targets.
     */
    public long id;
    public long clusterId;
    public Comment parent;
    public String comment;

    public static CommentPostData createForArticle(String comment, long clusterId, long itemId) {
        return createForArticle(comment, null, clusterId, itemId);
    }

    public static CommentPostData createForArticle(long clusterId, long itemId) {
        // Starts with empty text and no parent, carrying only the target ids.
        return createForArticle("", null, clusterId, itemId);
    }

    public static CommentPostData createForArticle(String comment, Comment parent, long clusterId, long itemId) {
        CommentPostData obj = new CommentPostData();
        obj.type = 0;
        obj.comment = comment;
        obj.clusterId = clusterId;
        obj.id = itemId;
        obj.parent = parent;
        return obj;
    }

    public static CommentPostData createWithArticleIds(RelatedItems item) {
        return createForArticle("", null, item.clusters.clusterID, item.itemID);
    }

    public static CommentPostData createWithSoapboxIds(SoapboxEntry entry) {
        return createForSoapbox("", null, entry);
    }

    public static CommentPostData createForSoapbox(String comment, SoapboxEntry entry) {
        return createForSoapbox(comment, null, entry);
    }

    public static CommentPostData createForSoapbox(SoapboxEntry entry) {
        return createForSoapbox("", null, entry);
    }

    public static CommentPostData createForSoapbox(String comment, Comment parent, SoapboxEntry entry) {
        CommentPostData obj = new CommentPostData();
        // clusterId is left at 0 for soapbox targets.
        obj.type = entry.isPoll() ? 2 : 1;
        obj.comment = comment;
        obj.parent = parent;
        obj.id = entry.getId();
        return obj;
    }

    /**
     * Private so instances come only from the factories or the parcel constructor.
     */
    private CommentPostData() {

    }

    public String getStringType() {
        return type == 1 ? "post" : type == 2 ? "poll" : "";
    }

    public static String getStringType(int type) {
        return type == 1 ? "post" : type == 2 ? "poll" : "";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.type);
        dest.writeLong(this.id);
        dest.writeLong(this.clusterId);
        // parent may be null here; writeParcelable and readParcelable carry a null through.
        dest.writeParcelable(this.parent, flags);
        dest.writeString(this.comment);
    }

    protected CommentPostData(Parcel in) {
        this.type = in.readInt();
        this.id = in.readLong();
        this.clusterId = in.readLong();
        // Comment's class loader is needed to rebuild the nested parent.
        this.parent = in.readParcelable(Comment.class.getClassLoader());
        this.comment = in.readString();
    }

    public static final Parcelable.Creator<CommentPostData> CREATOR = new Parcelable.Creator<CommentPostData>() {
        @Override
        public CommentPostData createFromParcel(Parcel source) {
            return new CommentPostData(source);
        }

        @Override
        public CommentPostData[] newArray(int size) {
            return new CommentPostData[size];
        }
    };
}
