/*
 * Launches MainActivity through AppTestSupport, waits until the feed has more than two items, then
 * prints the selected tab, the perspective and every shown text inside the feed list. It then lays
 * out the window at a fixed pixel size, draws it with native graphics into a bitmap and writes it
 * as a PNG. It makes no assertions; it fails only if a wait, the layout or the file write throws.
 */
package com.elnovik;

import static com.elnovik.AppTestSupport.waitFor;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The README's start command: launches the app from its launcher against the replacement server, follows it to
 * MainActivity, prints what the screen shows and saves a screenshot to target/screenshot.png.
 * Run it with: mvn -B test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        AppTestSupport.setUp();
        final MainActivity main = AppTestSupport.launchMain().get();
        final RecyclerView list = main.findViewById(R.id.recycler_view);
        // More than two items are required before printing; the later loop gives extra time for
        // late work such as images.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 2);
        // Twenty rounds of waitFor plus a 100 ms sleep, about two seconds, so asynchronous updates
        // land before the texts and pixels are captured.
        for (int i = 0; i < 20; i++) {
            waitFor(() -> true);
            Thread.sleep(100);
        }

        System.out.println("== Screen: " + main.getClass().getSimpleName() + " ==");
        System.out.println("Tab: " + main.getSelectedTab());
        System.out.println("Perspective: " + main.getSelectedPerspective());
        printTexts(list, "  ");

        View root = main.getWindow().getDecorView();
        // Measures and lays out at exactly 1080 by 2340 pixels so the drawing fills the bitmap
        // created at that size.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2340, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 2340);
        Bitmap bitmap = Bitmap.createBitmap(1080, 2340, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The relative path resolves against the working directory, and FileOutputStream throws if
        // target does not exist.
        File file = new File("target/screenshot.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file.getAbsolutePath());
    }

    /**
     * Depth-first walk: a TextView that is shown and non-empty is printed, and any ViewGroup is
     * descended into. Children of a RecyclerView get the prefix "- ", and deeper children keep it,
     * so every text inside a card prints as "- text".
     */
    private static void printTexts(View view, String indent) {
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + ((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i), view instanceof RecyclerView ? "- " : indent);
            }
        }
    }
}
