/*
 * Counts sessions in shared preferences and filters the candidate grow items. An item is offered
 * only if it is non-null, its class has not been removed this session, and its canBeShown returns
 * true. Removals live in a static in-memory map that incSessionCount clears, so a removed item can
 * come back in the next session.
 */
package com.elnovik.grow;

import com.elnovik.utilities.SharedPreference;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Keeps the session count and decides which grow items can be shown.
 */

public class GrowManager {

    public static final int GROW_ITEM_FREQUENCY = 5;
    /**
     * Keyed by item class, so removing one instance hides every instance of that class; only the
     * presence of a key is checked.
     */
    private static Map<Class<?>, Boolean> removedItems = new HashMap<>();

    /**
     * Call in the beginning of the session.
     */
    public static void incSessionCount() {
        // The count persists across launches; for example, a stored 4 becomes 5.
        int sessionsCount = SharedPreference.readInteger("session_count", 0);
        sessionsCount++;
        SharedPreference.writeInteger("session_count", sessionsCount);
        removedItems.clear();
    }

    public static int getSessionCount() {
        return SharedPreference.readInteger("session_count", 0);
    }

    /**
     * The candidate list holds only a GPlusItem. Items failing canAddItem are dropped through the
     * iterator, which avoids a ConcurrentModificationException while looping.
     */
    public static List<GrowItem> getGrowItems() {
        ArrayList<GrowItem> items = new ArrayList<>();
        items.add(new GPlusItem());

        //remove excluded items which should not be shown.
        Iterator<GrowItem> iterator = items.iterator();

        while (iterator.hasNext()) {
            GrowItem growItem = iterator.next();
            if (!canAddItem(growItem)) {
                iterator.remove();
            }
        }

        return items;
    }

    public static boolean canAddItem(GrowItem growItem) {
        return (growItem != null && !isItemRemoved(growItem.getClass()) && growItem.canBeShown());
    }

    public static void removeItem(Class klass) {
        if (removedItems.get(klass) == null) {
            removedItems.put(klass, true);
        }
    }

    private static boolean isItemRemoved(Class klass) {
        return removedItems.containsKey(klass);
    }
}
