package com.elnovik.viewadapters.v2;

import com.elnovik.viewadapters.v2.ads.NativeAdItem;

import java.util.ArrayList;
import java.util.List;

public class ListMergeUtil {

    /**
     * Inserts b[i] at positions[i] in order, so each position counts earlier inserts: a=[x,y],
     * b=[p,q], positions 0,2 gives [p,x,q,y]. Mutates and returns a.
     */
    public static <T> List<T> mergeWithPositions(List<T> a, List<T> b, int...positions) {
        if(positions.length != b.size()) {
            throw new IllegalStateException("b size and positions length must be the same!");
        }

        for(int i = 0; i < b.size(); i++) {
            a.add(positions[i], b.get(i));
        }

        return a;
    }

    /**
     * Inserts the ads into the object list, the first at startingIndex and the rest every
     * frequency items from limit, skipping positions already holding a native ad.
     * Returns the list of the indices that were used.
     */
    public static List<Integer> mergeWithFrequency(List<Object> objects, List<?> ads, int startingIndex, int limit, int frequency) {
        // Checked before validation, so a start past the end returns empty even with a bad
        // frequency.
        if(startingIndex >= objects.size()) {
            return new ArrayList<>();
        }

        if(frequency <= 0 || startingIndex < 0) {
            throw new IllegalArgumentException("frequency and startingIndex must be positive");
        }

        List<Integer> positions = new ArrayList<>();

        for(int i = 0; i < ads.size(); i++) {
            int position;

            if(i == 0) {
                position = startingIndex; // set it as the first item
            } else {
                // With limit 6 and frequency 5, ads 1 to 3 go to 6, 11 and 16, counted in the list
                // as already grown.
                position = limit + ((i - 1) * frequency);
            }

            if(position < objects.size()) {
                if(!(objects.get(position) instanceof NativeAdItem)) {
                    objects.add(position, ads.get(i));
                    positions.add(position);
                }
            }
        }

        return positions;
    }
}
