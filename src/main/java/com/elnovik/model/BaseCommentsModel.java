/*
 * Keeps a comment thread in three lists. flatted holds every comment in the order built by the
 * subclass's flatten(), filtered is a copy of flatted pruned by CommentsManager.filterComments,
 * and userComments holds comments added locally. assureFlatten() builds flatted, and filter() then
 * rebuilds filtered from it. Adds change only flatted and userComments, so filter() must run again
 * before the filtered accessors show them. remove(Comment) updates all three lists, while the
 * predicate remove changes filtered only.
 */
package com.elnovik.model;

import android.support.annotation.Nullable;

import com.elnovik.social.CommentsManager;
import com.elnovik.utilities.LogUtils;
import com.elnovik.utilities.Predicate;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public abstract class BaseCommentsModel {
    List<Comment> flatted;
    List<Comment> filtered;
    List<Comment> userComments;
    public boolean didFilter;

    public List<Comment> getAllComments() {
        if (flatted == null) {
            flatted = new ArrayList<>();
        }

        return flatted;
    }

    public List<Comment> getAllCommentsFiltered() {
        return filtered;
    }

    @Nullable
    public Comment getComment(int pos) {
        // A null or empty list gives null, but a pos outside a non-empty list still throws from
        // get.
        return flatted == null || flatted.isEmpty() ? null : flatted.get(pos);
    }

    @Nullable
    public Comment getCommentFiltered(int pos) {
        return filtered == null || filtered.isEmpty() ? null : filtered.get(pos);
    }

    @Nullable
    public Comment getComment(long id) {
        Comment cmt;

        // Linear scan by id; unlike the position lookups, this needs flatted to be built first.
        for (int i = 0; i < flatted.size(); i++) {
            cmt = flatted.get(i);

            if (cmt.getId() == id) {
                return cmt;
            }
        }

        return null;
    }

    /**
     * Puts the comment at the top of the flattened list.
     *
     * @param comment
     * @return the position of the comment in the flattened list
     */

    public int addUserComment(Comment comment) {
        if (userComments == null) {
            userComments = new ArrayList<>();
        }

        if (flatted == null) {
            flatted = new ArrayList<>();
        }

        // Inserting at 0 shifts every existing entry down by one, so positions handed out earlier
        // become stale; indexOf then finds the new comment at 0.
        flatted.add(0, comment);
        userComments.add(comment);
        return flatted.indexOf(comment);
    }

    public List<Comment> getUserComments() {
        return userComments;
    }

    /**
     * Caller is responsible for updating filtered list ;
     */

    public void addCachedUserComments(List<Comment> cache) {
        if (cache != null && !cache.isEmpty()) {
            for (int i = 0; i < cache.size(); i++) {
                // contains goes through Comment.equals, so matching is by id. A cached comment
                // already in flatted is removed from the caller's cache list in place, and i steps
                // back so the element that slid into slot i is checked next. Example: for cache
                // [A, B] with A present, A is dropped and B, now at 0, is examined.
                if (!flatted.contains(cache.get(i))) {
                    // New cached comments are appended at the end, not placed at the top.
                    flatted.add(cache.get(i));
                    LogUtils.LOGD(CommentsManager.TAG, "Added a cached user comments");
                } else {
                    cache.remove(i);
                    i--;
                    LogUtils.LOGD(CommentsManager.TAG, "User comment existed, will be removed from cache");
                }
            }
        }
    }

    public void assureFlatten() {
        if (flatted == null) {
            // flatten() runs only while flatted is null; later calls keep the existing list.
            flatted = flatten();
        }
    }

    public int addUserReply(Comment comment, Comment targetComment) {
        comment.setParent(targetComment);
        if (targetComment.replies == null) {
            targetComment.replies = new ArrayList<>();
        }
        targetComment.replies.add(comment);

        if (userComments == null) {
            userComments = new ArrayList<>();
        }

        userComments.add(comment);

        // The reply goes directly after its target, ahead of earlier replies to it: [T, R1]
        // becomes [T, R2, R1]. If the target is not in flatted, indexOf gives -1 and the reply
        // lands at index 0.
        flatted.add(findReplyPosition(targetComment), comment);
        return flatted.indexOf(comment);
    }

    protected int findReplyPosition(Comment targetComment) {
        final int indexOfItem = flatted.indexOf(targetComment);
        return indexOfItem + 1;
    }

    /**
     * Generates a list of flatten comments
     *
     * @return the flattened comments
     */

    protected abstract List<Comment> flatten();

    public int remove(Predicate<Comment> predicate) {
        // Only filtered is pruned; flatted and userComments keep matching comments.
        Iterator<Comment> iterator = filtered.iterator();
        Comment cmt;
        int count = 0;

        while (iterator.hasNext()) {
            cmt = iterator.next();
            if (predicate.apply(cmt)) {
                iterator.remove();
                // Adds each removed comment's whole subtree size, although its replies stay in
                // filtered unless they match too.
                count += cmt.count();
            }
        }

        return count;
    }

    /**
     * @param comment
     * @return : the number of comments removed ;
     */
    public int remove(Comment comment) {
        int count = 0;

        if (comment != null) {
            count = comment.count();

            if (userComments == null) {
                userComments = new ArrayList<>();
            }

            userComments.remove(comment);

            if (filtered != null) {
                // Removes the comment and all its replies from filtered.
                filtered.removeAll(comment.flatten());
            }

            if (flatted != null) {
                // Comment.flatten() rebuilds the subtree list, and removeAll matches its entries
                // by id.
                flatted.removeAll(comment.flatten());
            }
        }

        return count;
    }

    public void filter(CommentsManager commentsManager, int viewType) {
        // A fresh copy lets filterComments prune without touching flatted, which must already
        // exist.
        filtered = new ArrayList<>(flatted);
        didFilter = commentsManager.filterComments(filtered, viewType);
    }

    public int getFilteredSize() {
        return filtered == null || filtered.isEmpty() ? 0 : filtered.size();
    }

    public List<Comment> filterWithAuthorNetworkId(String key) {
        ArrayList<Comment> result = new ArrayList<>();
        Comment cmt;
        // getAllComments creates an empty list if needed, so this returns an empty result before
        // flattening.
        List<Comment> source = getAllComments();

        for (int i = 0; i < source.size(); i++) {
            cmt = source.get(i);

            if (cmt.getAuthorNetworkID().equals(key)) {
                result.add(cmt);
            }
        }

        return result;
    }

}
