package com.elnovik.utilities;

import android.view.View;
import android.view.ViewGroup;

public class ViewUtils {

    /**
     * The view itself or its first descendant (depth first) of the given type, or null.
     */
    public static <T extends View> T firstChildOfType(View view, Class<T> type) {
        if (view == null) {
            return null;
        }
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = firstChildOfType(group.getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
