/*
 * Gathers comments per item of a cluster and merges them into the single flat list used by
 * BaseCommentsModel. flatten() stamps each top-level comment with its item id and sorts all of
 * them newest first. It then appends each comment's depth-first subtree, copies the article id
 * down to the replies and sets the cluster id on every entry. addUserComment, addUserReply and
 * remove keep the per-item lists and the maxCommentsInCluster counter in step with the base lists.
 */
package com.elnovik.model;

import com.elnovik.utilities.LogUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Model for comments
 */

public class ClusterComments extends BaseCommentsModel {
    long clusterID;
    /**
     * Running total: each user comment or reply adds 1, and remove subtracts the removed subtree
     * count. It is never recomputed from items.
     */
    int maxCommentsInCluster;
    List<ItemComments> items;

    public static class ItemComments implements Comparable<ItemComments> {
        long itemID;
        List<Comment> comments;

        public long getItemID() {
            return itemID;
        }

        /**
         * Sums the subtree size of each top-level comment. Example: two top-level comments, one of
         * them with a single reply, give 3.
         */
        public int count() {
            if (comments == null) { // no comments yet ;
                return 0;
            }

            int total = 0;

            for (Comment cmt : comments) {
                total += cmt.count();
            }

            return total;
        }

        /**
         * Depth-first list of this item's comments and all their replies, each stamped with
         * itemID; the comments list must be non-null here.
         */
        public List<Comment> flatten() {
            ArrayList<Comment> comments = new ArrayList<>();

            for (Comment cmt : this.comments) {
                comments.addAll(cmt.flatten());
            }

            for (int i = 0; i < comments.size(); i++) {
                comments.get(i).setArticleId(itemID);
            }

            return comments;
        }

        public void addReply(Comment comment, Comment targetComment) {
            int indexOfComment = comments.indexOf(targetComment);

            if (indexOfComment >= 0 && comments.get(indexOfComment) != targetComment) {
                Comment cmt = comments.get(indexOfComment);
                cmt.replies.add(comment);
            }
        }

        public void addComment(Comment comment) {
            comments.add(comment);
        }

        /**
         * Orders by the first comment of each item; items without comments go last.
         *
         * @param another
         * @return
         */
        @Override
        public int compareTo(ItemComments another) {
            // Items with no comments sort after non-empty ones. Non-empty items compare their
            // first comments with the arguments reversed, so the older one goes first. Example: a
            // first comment at time 50 against one at 100 returns -1, so the item at time 50 comes
            // first.
            if (another.comments.isEmpty() && comments.isEmpty()) {
                return 0;
            }

            if (comments.isEmpty()) {
                return 1;
            }

            if (another.comments.isEmpty()) {
                return -1;
            }

            return another.comments.get(0).compareTo(comments.get(0));
        }
    }

    @Override
    protected List<Comment> flatten() {
        // Assigns flatted directly as well as returning it, so assureFlatten stores the same list.
        flatted = new ArrayList<>();

        List<Comment> items = new ArrayList<>();

        LogUtils.LOGD("Comment", " flatting " + clusterID);
        for (ItemComments item : this.items) {
            for (Comment comment : item.comments) {
                comment.setArticleId(item.itemID);
            }
            items.addAll(item.comments);
        }

        // Comment.compareTo puts larger times first, so top-level comments from all items
        // interleave newest first.
        Collections.sort(items);

        List<Comment> temp;

        for (Comment comment : items) { // order here is important to add articles chronologically
            temp = comment.flatten();

            for (Comment child : temp) {
                // Replies inherit the article id of their top-level comment, because only
                // top-level comments were stamped above.
                child.setArticleId(comment.getArticleId());
            }

            flatted.addAll(temp);
            LogUtils.LOGD("Comment", " added  " + temp.size() + " current size = " + flatted.size());
        }

        LogUtils.LOGD("Comment", " finished  " + clusterID + " " + flatted.size());

        for (int i = 0; i < flatted.size(); i++) {
            // Every entry, replies included, carries this cluster's id.
            flatted.get(i).setClusterId(clusterID);
        }

        return flatted;
    }

    public ItemComments getItemComments(long itemID) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).getItemID() == itemID) {
                return items.get(i);
            }
        }

        return null;
    }

    public int addUserComment(Comment comment, long articleId) {
        // The base inserts at index 0 of flatted, so pos is 0. The comment is also appended to its
        // item's list when that item exists.
        int pos = super.addUserComment(comment);
        ItemComments itemComments = findItemComments(articleId);

        if (itemComments != null) {
            itemComments.addComment(comment);
        }

        comment.setClusterId(clusterID);
        comment.setArticleId(articleId);
        maxCommentsInCluster++;
        return pos;

    }

    public int addUserReply(Comment comment, Comment targetComment, long articleID) {
        // The reply is placed right after its target in flatted before the cluster and article ids
        // are set.
        int pos = super.addUserReply(comment, targetComment);
        ItemComments itemComments = findItemComments(articleID);

        if (itemComments != null) {
            itemComments.addReply(comment, targetComment);
        }

        comment.setClusterId(clusterID);
        comment.setArticleId(articleID);
        maxCommentsInCluster++;
        return pos;
    }

    private ItemComments findItemComments(long articleID) {
        ItemComments itemComments;

        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).getItemID() == articleID) {
                itemComments = items.get(i);
                return itemComments;
            }
        }

        return null;
    }

    @Override
    public int remove(Comment comment) {
        int count = 0;
        // Uses the article id stored on the comment. If no item matches, nothing is removed and 0
        // is returned.
        ItemComments itemComments = findItemComments(comment.getArticleId());

        if (itemComments != null) {
            count = super.remove(comment);
            maxCommentsInCluster -= count;
        }

        return count;
    }

    public long getClusterID() {
        return clusterID;
    }

    public List<ItemComments> getItems() {
        return items;
    }

    public int getMaxCommentsInCluster() {
        return maxCommentsInCluster;
    }
}
