/*
 * Finds positions in a RecyclerView model list by type: the index of the position-th match,
 * counting from zero, or -1 when there are fewer matches. For example, with models [A, B, A],
 * class A and position 1, the scan counts the first A as 0 and returns index 2.
 */
package com.elnovik.utilities;

import android.support.v7.widget.RecyclerView;

import com.elnovik.viewadapters.v2.recyclermodels.RecyclerViewModel;

import java.util.List;

public class AdapterUtils {
    /**
     * Tests the wrapped object from getModel(), not the wrapper, so models of one payload type are
     * found whatever their wrapper class.
     */
    public static int indexOfModelClass(List<RecyclerViewModel<?, RecyclerView.ViewHolder>> models, Class<?> clazz, int position) {
        int index = 0;
        int count = 0;
        for (RecyclerViewModel<?, RecyclerView.ViewHolder> model : models) {
            if (clazz.isInstance(model.getModel())) {
                if (count == position) {
                    return index;
                }
                count++;
            }
            index++;
        }
        return -1;
    }

    public static int indexOfClass(List<RecyclerViewModel<?, RecyclerView.ViewHolder>> models, Class<?> clazz, int position) {
        int index = 0;
        int count = 0;
        for (RecyclerViewModel<?, RecyclerView.ViewHolder> model : models) {
            // Unlike indexOfModelClass, this tests the wrapper itself.
            if (clazz.isInstance(model)) {
                if (count == position) {
                    return index;
                }
                count++;
            }
            index++;
        }
        return -1;
    }

    /**
     * Returns the index of the first wrapper of that class, or -1 if there is none.
     */
    public static int indexOfClass(List<RecyclerViewModel<?, RecyclerView.ViewHolder>> models, Class<?> clazz) {
        return indexOfClass(models, clazz, 0);
    }
}
