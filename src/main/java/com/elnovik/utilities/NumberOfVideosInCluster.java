/*
 * Counts the entries of a related-items list whose isVideo() is true; a null or empty list yields
 * 0.
 */
package com.elnovik.utilities;

import com.elnovik.model.RelatedItems;

import java.util.List;

public class NumberOfVideosInCluster {

    public static int getNumbersOfVideos(List<RelatedItems> relatedItems) {
        int count = 0;
        if (relatedItems != null) {
            for (RelatedItems item : relatedItems) {
                if (item.isVideo()) {
                    count++;
                }
            }
        }
        return count;
    }
}
