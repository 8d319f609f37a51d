/*
 * An item decoration in two passes: getItemOffsets reserves the divider's intrinsic height below,
 * or width to the right of, each row, and onDraw paints the divider into that space. Both passes
 * ask hasDivider, so space is reserved exactly where a divider is drawn. When the theme gives no
 * divider drawable, both passes do nothing.
 */
package com.elnovik.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Draws the theme's list divider between rows. For a vertical list (orientation 1) the divider
 * starts startPx in from the start edge (the right edge in RTL) and runs to the end edge; for a
 * horizontal list (0) it is drawn at the end of each column, startPx down from the top. The divider
 * after the last row is drawn only when showLastDivider is true.
 */
public class DividerItemDecoration extends RecyclerView.ItemDecoration {

    private final Drawable divider;
    private final int orientation;
    private final int startPx;
    private final boolean showLastDivider;

    public DividerItemDecoration(Context context, int orientation, int startPx, boolean showLastDivider) {
        // The divider comes from the theme's listDivider attribute and may be null; the TypedArray
        // is recycled right after reading it.
        TypedArray a = context.obtainStyledAttributes(new int[]{android.R.attr.listDivider});
        divider = a.getDrawable(0);
        a.recycle();
        this.orientation = orientation;
        this.startPx = startPx;
        this.showLastDivider = showLastDivider;
    }

    private boolean hasDivider(RecyclerView parent, View child, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(child);
        // A child with no adapter position, such as one being animated out, gets neither space nor
        // a divider.
        if (position == RecyclerView.NO_POSITION) {
            return false;
        }
        // With 5 items, position 4 fails 4 < 4, so the last row gets a divider only when
        // showLastDivider is true.
        return showLastDivider || position < state.getItemCount() - 1;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        if (divider == null || !hasDivider(parent, view, state)) {
            return;
        }
        if (orientation == LinearLayoutManager.VERTICAL) {
            // Only one edge of outRect is set; the other offsets stay as they were passed in.
            outRect.bottom = divider.getIntrinsicHeight();
        } else {
            outRect.right = divider.getIntrinsicWidth();
        }
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        if (divider == null) {
            return;
        }
        boolean isRtl = ViewCompat.getLayoutDirection(parent) == ViewCompat.LAYOUT_DIRECTION_RTL;
        int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = parent.getChildAt(i);
            if (!hasDivider(parent, child, state)) {
                continue;
            }
            // Margins are added so the divider sits past the row's bottom or right margin, in the
            // space getItemOffsets reserved.
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            if (orientation == LinearLayoutManager.VERTICAL) {
                // For a 400 px wide list with no padding and startPx 72, LTR gives left 72 and
                // right 400, while RTL gives left 0 and right 328.
                int left = parent.getPaddingLeft() + (isRtl ? 0 : startPx);
                int right = parent.getWidth() - parent.getPaddingRight() - (isRtl ? startPx : 0);
                // The translation is added so the divider moves with a row during item animations.
                int top = child.getBottom() + params.bottomMargin + Math.round(child.getTranslationY());
                divider.setBounds(left, top, right, top + divider.getIntrinsicHeight());
            } else {
                // The horizontal case ignores layout direction; the inset is always taken from the
                // top.
                int top = parent.getPaddingTop() + startPx;
                int bottom = parent.getHeight() - parent.getPaddingBottom();
                int left = child.getRight() + params.rightMargin + Math.round(child.getTranslationX());
                divider.setBounds(left, top, left + divider.getIntrinsicWidth(), bottom);
            }
            divider.draw(c);
        }
    }
}
