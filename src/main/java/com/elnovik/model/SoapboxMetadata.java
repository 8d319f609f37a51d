/*
 * Persists the local user's state for one soapbox post or poll in the soapboxmetadata table. It
 * records a single vote or report status, the read flag and the voted poll option. It also keeps a
 * read token, whose presence marks that a poll vote was cast.
 */
package com.elnovik.model;

import android.text.TextUtils;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "soapboxmetadata")
public class SoapboxMetadata {
    /**
     * Although these values look like bit flags, status is compared with == and overwritten by
     * upVote, downVote and report, so it holds one state at a time and a later call replaces an
     * earlier one.
     */
    public static int STATUS_UPVOTED = 1;
    public static int STATUS_DOWNVOTED = 2;
    public static int STATUS_REPORTED = 4;

    @DatabaseField(generatedId = true)
    public int id;

    /**
     * server id of the post or poll
     */
    @DatabaseField
    public long serverId;

    /**
     * Represents overall state of things like reported / upvoted data
     */
    @DatabaseField
    public int status;

    @DatabaseField
    public String readToken;

    @DatabaseField
    public boolean isRead;

    @DatabaseField
    public String votedOption;

    /**
     * represent the type of content, poll or post
     */
    @DatabaseField
    public int type;


    public SoapboxMetadata(long id, int type) {
        this.serverId = id;
        this.type = type;
    }

    public SoapboxMetadata() {

    }

    public SoapboxMetadata(long serverId, int status, int type) {
        this.serverId = serverId;
        this.status = status;
        this.type = type;
    }

    /**
     * Copies every stored field, including the row id; a null argument leaves all fields at their
     * defaults.
     */
    public SoapboxMetadata(SoapboxMetadata existingData) {
        if (existingData != null) {
            this.status = existingData.status;
            this.readToken = existingData.readToken;
            this.isRead = existingData.isRead;
            this.votedOption = existingData.votedOption;
            this.serverId = existingData.serverId;
            this.id = existingData.id;
            this.type = existingData.type;
        }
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

    public void upVote() {
        status = STATUS_UPVOTED;
    }

    public void downVote() {
        status = STATUS_DOWNVOTED;
    }

    public void report() {
        status = STATUS_REPORTED;
    }

    public boolean userCastedPollVote() {
        return !TextUtils.isEmpty(readToken);
    }

    public static int typeOf(SoapboxEntry entry) {
        // An entry with a positive postID is a post; every other entry, including one with no ids,
        // maps to TYPE_POLL.
        return entry.isPost() ? SoapboxEntry.TYPE_POST : SoapboxEntry.TYPE_POLL;
    }
}
