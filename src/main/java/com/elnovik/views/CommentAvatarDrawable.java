/*
 * Draws a round avatar: a disc of the background color fills the largest circle that fits the
 * bounds, the avatar is clipped to a circle inset by a ring width, and an optional badge is drawn
 * unclipped over the bottom right. Alpha and color filter go to all three parts. The intrinsic
 * size is taken from the avatar.
 */
package com.elnovik.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.annotation.Nullable;

import com.elnovik.utilities.CommonUtilities;

/**
 * A round comment avatar on a disc of the author's app color, with the app badge, when there is
 * one, in the bottom right corner.
 */
public class CommentAvatarDrawable extends Drawable {

    private final Drawable avatar;
    private final Drawable badge;
    private final Paint backgroundPaint;
    /**
     * Reused on every draw and reset before each use, so no path is allocated per frame.
     */
    private final Path clipPath = new Path();
    /**
     * Width of the colored ring left around the avatar.
     */
    private final int ringWidth;

    public CommentAvatarDrawable(Context context, Drawable avatar, @Nullable Drawable badge, int backgroundColor) {
        this.avatar = avatar;
        this.badge = badge;
        backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        backgroundPaint.setColor(backgroundColor);
        ringWidth = CommonUtilities.getSizeInDp(context, 2);
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        float cx = bounds.exactCenterX();
        float cy = bounds.exactCenterY();
        // The smaller side decides the size: 48×40 bounds give a radius of 20, centered in the
        // bounds.
        float radius = Math.min(bounds.width(), bounds.height()) / 2f;
        canvas.drawCircle(cx, cy, radius, backgroundPaint);

        // With a radius of 20 and a ring width of 4, inner is 16 and the avatar is laid out as a
        // 32×32 square clipped to that circle.
        float inner = radius - ringWidth;
        // The clip is limited by save and restore, so the badge drawn later is not cut to the
        // inner circle.
        canvas.save();
        clipPath.reset();
        clipPath.addCircle(cx, cy, inner, Path.Direction.CW);
        canvas.clipPath(clipPath);
        avatar.setBounds((int) (cx - inner), (int) (cy - inner), (int) (cx + inner), (int) (cy + inner));
        avatar.draw(canvas);
        canvas.restore();

        if (badge != null) {
            // The badge takes the bottom right corner, 40% of the avatar's side.
            int side = (int) (radius * 0.8f);
            // The badge is aligned to the bottom right of the disc's bounding square; a radius of
            // 20 gives a 16×16 badge.
            int right = (int) (cx + radius);
            int bottom = (int) (cy + radius);
            badge.setBounds(right - side, bottom - side, right, bottom);
            badge.draw(canvas);
        }
    }

    @Override
    public int getIntrinsicWidth() {
        // Reported sizes come from the avatar alone, not from the ring or badge.
        return avatar.getIntrinsicWidth();
    }

    @Override
    public int getIntrinsicHeight() {
        return avatar.getIntrinsicHeight();
    }

    @Override
    public void setAlpha(int alpha) {
        // Alpha goes to every part, so the whole composite fades together.
        backgroundPaint.setAlpha(alpha);
        avatar.setAlpha(alpha);
        if (badge != null) {
            badge.setAlpha(alpha);
        }
        invalidateSelf();
    }

    @Override
    public void setColorFilter(@Nullable ColorFilter colorFilter) {
        backgroundPaint.setColorFilter(colorFilter);
        avatar.setColorFilter(colorFilter);
        if (badge != null) {
            badge.setColorFilter(colorFilter);
        }
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        // Always translucent, since the corners outside the disc stay transparent.
        return PixelFormat.TRANSLUCENT;
    }
}
