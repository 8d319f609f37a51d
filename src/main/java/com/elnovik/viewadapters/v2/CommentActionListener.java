package com.elnovik.viewadapters.v2;

import com.elnovik.model.Comment;

/**
 * Actions on a comment row (CommentModel). type is the comment type the row was built with: 0 for
 * article comments, 1 for post comments, 2 for poll comments.
 */
public interface CommentActionListener {

    void onCommentVotePressed(Comment comment, int type, boolean up);

    void onCommentReplyPressed(Comment comment);

    void onCommentDeletePressed(Comment comment);

    void onCommentReportPressed(Comment comment);

    void onCommentBlockPressed(Comment comment);
}
