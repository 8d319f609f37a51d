/*
 * ORMLite row that records the local user's action on one comment. It holds a single status value
 * alongside a type. Each check compares status for equality, so at most one of upvoted, downvoted
 * or reported is true at a time, and upvote and dowvote overwrite the previous status.
 */
package com.elnovik.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "commentmetadata")
public class CommentMetadata {
    public static int STATUS_UPVOTED = 1;
    public static int STATUS_DOWNVOTED = 2;
    public static int STATUS_REPORTED = 4;

    @DatabaseField(generatedId = true)
    int id;

    @DatabaseField
    private long commentId;
    @DatabaseField
    private int status;
    @DatabaseField
    private int type;

    public CommentMetadata() {

    }

    public CommentMetadata(long id, int type, int status) {
        this.commentId = id;
        this.status = status;
        this.type = type;
    }

    public boolean isUpVoted() {
        return status == STATUS_UPVOTED;
    }

    public boolean isReported() {
        return status == STATUS_REPORTED;
    }

    public boolean isDownVoted() {
        return status == STATUS_DOWNVOTED;
    }

    public long getCommentId() {
        return commentId;
    }

    public void upvote() {
        status = STATUS_UPVOTED;
    }

    public void dowvote() {
        status = STATUS_DOWNVOTED;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getId() {
        return id;
    }

}
