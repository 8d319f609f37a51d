/*
 * Stores one engagement locally as an ORMLite row in the engagementmetadata table, built from a
 * UserEngagement plus local seen and clicked flags. Its equals and hashCode match two records for
 * the same engagement by type and item id. A further key depends on the type: the comment id for
 * some types and the engagement time for others.
 */
package com.elnovik.model;

import android.text.TextUtils;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/*
    Local data for engagements
*/

@DatabaseTable(tableName = "engagementmetadata")
public class EngagementMetadata {

    /**
     * Filled in by ORMLite on insert; stays 0 on an instance that was never saved.
     */
    @DatabaseField(generatedId = true)
    int id;

    @DatabaseField
    private long itemId;

    @DatabaseField
    private String type;

    @DatabaseField
    private long commentId;

    @DatabaseField
    private long time; //Engagement Time

    /**
     * Local-only flag, like isClicked below: the UserEngagement constructor leaves both false, so
     * they change only through setSeen and setClicked.
     */
    @DatabaseField
    private boolean isSeen;

    @DatabaseField
    private boolean isClicked;

    public EngagementMetadata() {
    }

    /**
     * Copies item id, type, comment id and time from the engagement; getDetails() is read twice
     * and must not return null.
     */
    public EngagementMetadata(UserEngagement engagement){
        this.itemId = engagement.getDetails().itemId;
        this.type = engagement.getEngagementType();
        this.commentId = engagement.getDetails().commentId;
        this.time = engagement.time;
    }

    public long getItemId() {
        return itemId;
    }

    public void setItemId(long itemId) {
        this.itemId = itemId;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public int getId() {
        return this.id;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public long getCommentId() {
        return commentId;
    }

    public void setCommentId(long commentId) {
        this.commentId = commentId;
    }

    public boolean isSeen() {
        return isSeen;
    }

    public void setSeen(boolean seen) {
        isSeen = seen;
    }

    public boolean isClicked() {
        return isClicked;
    }

    public void setClicked(boolean clicked) {
        isClicked = clicked;
    }

    @Override
    public boolean equals(Object obj) {
        // Equality needs the same non-empty type and the same item id, then a per-type key.
        // Example: two GOT-VOTES-ON-COMMENT records on item 7 match only if commentId is equal,
        // and two BADGE-OBTAINED records on item 7 match only if time is equal. A null or empty
        // type on this object, or a type not listed below, gives false, including when an object
        // is compared with itself.
        boolean toReturn = true;
        if(obj == null){
            toReturn = false;
        } else if(obj instanceof EngagementMetadata && !TextUtils.isEmpty(type)){
            EngagementMetadata toCompareWith = (EngagementMetadata) obj;
            if(!type.equals(toCompareWith.type)){
                toReturn = false;
            } else if(this.itemId != toCompareWith.itemId){
                toReturn = false;
            } else if(type.equals("GOT-REPLIES-ON-COMMENT") || type.equals("GOT-VOTES-ON-COMMENT")){
                if(this.commentId != toCompareWith.commentId){
                    toReturn = false;
                }
            }else if(type.equals("TAGGED-AN-ITEM")){
                if(this.getTime() != toCompareWith.getTime()){
                    toReturn = false;
                }
            } else if(type.equals("BADGE-OBTAINED")){
                if(this.getTime() != toCompareWith.getTime()){
                    toReturn = false;
                }
            } else if(type.equals("BADGE-GOT-DUSTY")){
                if(this.getTime() != toCompareWith.getTime()){
                    toReturn = false;
                }
            } else if(type.equals("BADGE-CLEAN-AGAIN")){
                if(this.getTime() != toCompareWith.getTime()){
                    toReturn = false;
                }
            } else if(type.equals("UGC-ENTRY-DISCUSSION")){
                if(this.getTime() != toCompareWith.getTime()){
                    toReturn = false;
                }
            }  else if(type.equals("UGC-ENTRY-VOTES")){
                if(this.getTime() != toCompareWith.getTime()){
                    toReturn = false;
                }
            } else if(type.equals("POLL-VOTES")){
                if(this.getTime() != toCompareWith.getTime()){
                    toReturn = false;
                }
            } else {
                toReturn = false;
            }
        } else {
            toReturn = false;
        }
        return toReturn;
    }

    @Override
    public int hashCode() {
        // Uses only type and item id, which every equal pair shares, so equal records hash alike;
        // the itemId term folds the high 32 bits into the low ones as Long.hashCode does.
        int result = type == null ? 0 : type.hashCode();
        return 31 * result + (int) (itemId ^ (itemId >>> 32));
    }

    @Override
    public String toString() {
        // One comma-separated line ending in a newline: id, type, item id, time, clicked, seen;
        // commentId is left out.
        return String.valueOf(id) + "," + type + "," + itemId + "," + time + "," + isClicked + "," + isSeen + "\n";
    }
}
