/*
 * ORMLite entity for a cluster of related items: stored scalar fields plus a foreign collection of
 * RelatedItems. getRelatedItems copies that collection once into the in-memory relatedItems list,
 * and the lookup, index, filtering and read-later methods all read this cached list.
 * filterBlockedSources rebuilds relatedItemsFiltered without items from blocked sources and marks
 * the first remaining item as the one to show. getShowedItem resolves that id lazily, reloads the
 * cache once if the id is not found, and otherwise falls back to the first related item.
 */
package com.elnovik.model;

import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

@DatabaseTable(tableName = "clusters")
public class Clusters {

    /**
     * Row key generated by the database, separate from clusterID.
     */
    @DatabaseField(generatedId = true)
    private int id;
    @DatabaseField
    public long clusterID;
    @DatabaseField
    public double prominence;
    @DatabaseField
    public int maxItemsCount;
    @DatabaseField
    public String selectedTopicName;
    @DatabaseField
    public boolean isClusterRead;
    @DatabaseField
    public boolean isReadLater;
    @DatabaseField
    public String topicName;

    public boolean isReadLater() {
        return isReadLater;
    }

    public void setReadLater(boolean readLater) {
        isReadLater = readLater;
    }

    public String getSelectedTopicName() {
        return selectedTopicName;
    }

    public void setSelectedTopicName(String selectedTopicName) {
        this.selectedTopicName = selectedTopicName;
    }

    public class FileUnder {
        /**
         * Only _1 is read here, as the topic name returned by getPrimaryTopic and getFirstTopic.
         */
        String _1, _2;

        public String get_1() {
            return _1;
        }

        public String get_2() {
            return _2;
        }
    }

    public List<FileUnder> filedUnder;

    public List<FileUnder> getFiledUnder() {
        return filedUnder;
    }

    @ForeignCollectionField
    public ForeignCollection<RelatedItems> relatedItem;

    public ForeignCollection<RelatedItems> getRelatedItem() {
        return relatedItem;
    }

    public String getTopicName() {
        return topicName;
    }

    public void setTopicName(String topicName) {
        this.topicName = topicName;
    }

    /**
     * Cached result of getShowedItem, cleared by setItemToShow.
     */
    private RelatedItems showedItem;
    private long itemIdToShow;
    private boolean isSetItemToShow;

    public List<RelatedItems> getRelatedItems() {
        // Once built, the list is reused. Items added to relatedItem later are not seen until
        // relatedItems is reset to null, as getShowedItem does, or replaced through
        // setRelatedItems.
        if (relatedItems != null) {
            return relatedItems;
        }

        relatedItems = new ArrayList<>();

        if (relatedItem != null) {
            Iterator<RelatedItems> relatedItemsIterator = relatedItem.iterator();

            while (relatedItemsIterator.hasNext()) {
                relatedItems.add(relatedItemsIterator.next());
            }
        }

        setRelatedItems(relatedItems);
        return relatedItems;

    }

    public int getId() {
        return id;
    }

    public long getClusterID() {
        return clusterID;
    }

    public double getProminence() {
        return prominence;
    }

    public int getMaxItemsCount() {
        return maxItemsCount;
    }

    public List<RelatedItems> relatedItems;

    public void setRelatedItems(List<RelatedItems> relatedItems) {
        this.relatedItems = relatedItems;
    }

    public boolean containsItemWithID(long itemID) {
        return getRelatedItem(itemID) != null;
    }

    public RelatedItems getRelatedItem(long id) {
        RelatedItems item;
        List<RelatedItems> relatedItems = getRelatedItems();

        for (RelatedItems relatedItem : relatedItems) {
            item = relatedItem;
            // Returns the first item whose itemID matches, or null if none does.
            if (item.itemID == id) {
                return item;
            }
        }

        return null;
    }

    public List<RelatedItems> relatedItemsFiltered;

    public List<RelatedItems> getRelatedItemsFiltered() {
        // Built once, from items not flagged isBlocked. Later changes arrive only through
        // filterBlockedSources, which refills the same list.
        if (relatedItemsFiltered == null) {
            relatedItemsFiltered = new ArrayList<>();
            List<RelatedItems> items = getRelatedItems();

            for (RelatedItems item : items) {
                if (!item.isBlocked) {
                    relatedItemsFiltered.add(item);
                }
            }

        }


        return relatedItemsFiltered;
    }

    public boolean isClusterRead() {
        return isClusterRead;
    }

    public void setClusterRead(boolean clusterRead) {
        isClusterRead = clusterRead;
    }


    public void setId(int id) {
        this.id = id;
    }

    public void setClusterId(long cluserID) {
        clusterID = cluserID;
    }

    public int indexOfRelatedItem(long id) {
        int i = 0;

        List<RelatedItems> relatedItems = getRelatedItems();

        for (RelatedItems item : relatedItems) {
            if (item.getItemID() == id) {
                // Position counts from 0 in the cached list; -1 means not found.
                return i;
            }

            i++;
        }

        return -1;
    }

    /**
     * Grows by one for each item removed on every call and is not reset here. Calling twice with
     * the same set therefore doubles it.
     */
    private int blockedSourcesCount;
    private boolean hasBlockedSources;

    public int getBlockedSourcesCount() {
        return blockedSourcesCount;
    }

    public boolean filterBlockedSources(Set<String> blockedSources) {
        boolean didAnyFiltration = false;

        // An empty set returns early, leaving relatedItemsFiltered and the item to show untouched.
        if (blockedSources.isEmpty()) {
            return false;
        }

        // Filters a copy, so relatedItems keeps every item. The isBlocked flags are not consulted
        // here, unlike in the first build of getRelatedItemsFiltered.
        List<RelatedItems> filtered = new ArrayList<>(getRelatedItems());
        Iterator<RelatedItems> it = filtered.iterator();
        RelatedItems item;

        while (it.hasNext()) {
            item = it.next();

            if (blockedSources.contains(item.associatedSource)) {
                it.remove();
                blockedSourcesCount++;

                if (!hasBlockedSources) {
                    hasBlockedSources = true;
                }
                didAnyFiltration = true;
            }
        }

        // If every item was blocked, the item to show is left as it was.
        if (filtered.size() > 0) {
            setItemToShow(filtered.get(0).getItemID());
        }

        if (relatedItemsFiltered == null) {
            relatedItemsFiltered = new ArrayList<>();
        }

        // Cleared and refilled rather than replaced, so anyone holding this list sees the new
        // contents.
        relatedItemsFiltered.clear();
        relatedItemsFiltered.addAll(filtered);

        return didAnyFiltration;
    }

    public String getPrimaryTopic() {
        return filedUnder == null || filedUnder.isEmpty() ? "" : filedUnder.get(0)._1;
    }

    public boolean hasBlockedSources() {
        return hasBlockedSources;
    }

    public String getFirstTopic() {
        return filedUnder == null || filedUnder.isEmpty() ? "" : filedUnder.get(0).get_1();
    }

    public void addRelatedItems(List<RelatedItems> relItems) {
        // Writes straight to the foreign collection; the cached relatedItems list does not pick
        // these items up while it exists.
        relatedItem.addAll(relItems);
    }

    public long getItemIdToShow() {
        return itemIdToShow;
    }

    public void setItemToShow(long itemIdToShow) {
        this.itemIdToShow = itemIdToShow;
        // Clearing the cached item makes the next getShowedItem resolve the new id.
        showedItem = null;
        isSetItemToShow = true;
    }

    public RelatedItems getShowedItem() {
        if (showedItem != null) {
            return showedItem;
        }

        if (isSetItemToShow) {
            showedItem = getRelatedItem(getItemIdToShow());
            // Reset to find it ;
            if (showedItem == null) {
                // Dropping the cache makes getRelatedItems copy the foreign collection again,
                // which picks up items added after the first copy.
                relatedItems = null;
                showedItem = getRelatedItem(getItemIdToShow());
            }
        }

        // Fallback when no id was set, or when the id matched nothing even after the reload: the
        // first related item, or null if there are none.
        if (showedItem == null && getRelatedItems().size() > 0) {
            showedItem = getRelatedItems().get(0);
        }

        return showedItem;
    }

    public int readLaterCount() {
        List<RelatedItems> relatedItems;
        int count = 0;
        relatedItems = getRelatedItems();

        // getRelatedItems never returns null, so only the empty case matters here.
        if (relatedItems == null || relatedItems.size() == 0) {
            return 0;
        }

        for (RelatedItems item : relatedItems) {
            if (item.isReadLater()) {
                count++;
            }
        }

        return count;
    }

}
