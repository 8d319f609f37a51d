package com.elnovik.utilities;

import android.view.View;
import android.view.ViewGroup;

/**
 * Sizes image views by photo type (Constants.NO_IMAGE .. VIDEO) relative to the screen width.
 */
public class ImageViewAspectRatioUtil {

    private static int screenWidth = -1;

    /**
     * Large images and videos get a 16:9 box of the screen width, small images a third of the
     * width, no image a height of 0.
     */
    public static void updateLayoutParams(int photoType, View view) {
        if (screenWidth <= 0) {
            screenWidth = view.getResources().getDisplayMetrics().widthPixels;
        }
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (params == null) {
            params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0);
        }
        if (photoType == Constants.LARGE_IMAGE || photoType == Constants.VIDEO) {
            params.height = screenWidth * 9 / 16;
        } else if (photoType == Constants.SMALL_IMAGE) {
            params.height = screenWidth / 3;
        } else {
            params.height = 0;
        }
        view.setLayoutParams(params);
    }

    /**
     * Call when the screen width may have changed (e.g. rotation); it is read again on next use.
     */
    public static void resetScreenWidth() {
        screenWidth = -1;
    }
}
