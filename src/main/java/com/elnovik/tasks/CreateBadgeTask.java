/*
 * init() has to be called before execute(). It reads the view's context to fix the colour and the
 * default size, and it tags the view with this task. doInBackground then draws into a new square
 * bitmap without touching the view. onPostExecute hands that bitmap to the view only while the
 * view still exists and still carries this task as its tag.
 */
package com.elnovik.tasks;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.elnovik.R;
import com.elnovik.model.Badge;
import com.elnovik.model.UserProfile;
import com.elnovik.social.UserProfileManager;
import com.elnovik.utilities.CommonUtilities;

import java.lang.ref.WeakReference;

/**
 * Draws a badge: a disc in the colour of its type (a superfan badge in the colour of its app, a
 * dusty badge grey) with the owned level in it and, when asked, a ring showing the progress to
 * the next level. The optional parameter is the size in pixels; by default the target's width.
 */
public class CreateBadgeTask extends AsyncTask<Integer, Void, Bitmap> {

    private WeakReference<ImageView> targetReference;
    private UserProfile userProfile;
    private Badge badge;
    private boolean showProgress;
    private int color;
    private int size;

    public void init(ImageView target, UserProfile userProfile, Badge badge, boolean showProgress) {
        this.targetReference = new WeakReference<>(target);
        this.userProfile = userProfile;
        this.badge = badge;
        this.showProgress = showProgress;

        Context context = target.getContext();
        // Dusty is checked before anything else, so a dusty superfan badge is still grey; badge
        // types other than the three named ones get the primary colour.
        if (badge.dusty) {
            color = ContextCompat.getColor(context, R.color.badge_dusty);
        } else if (badge.isSuperFan()) {
            color = UserProfileManager.getInstance(context).getColorOfSystem(TextUtils.isEmpty(badge.subsystem) ? "root" : badge.subsystem);
        } else if (Badge.TYPE_READER.equals(badge.badgeType)) {
            color = ContextCompat.getColor(context, R.color.badge_reader);
        } else if ("COMMENTER".equals(badge.badgeType)) {
            color = ContextCompat.getColor(context, R.color.badge_commenter);
        } else if ("EDITOR".equals(badge.badgeType)) {
            color = ContextCompat.getColor(context, R.color.badge_editor);
        } else {
            color = ContextCompat.getColor(context, R.color.primary);
        }

        ViewGroup.LayoutParams lp = target.getLayoutParams();
        // MATCH_PARENT and WRAP_CONTENT are negative widths, so they fall back to the 48 passed to
        // CommonUtilities.getSizeInDp, as do a missing layout and a zero width.
        size = lp != null && lp.width > 0 ? lp.width : CommonUtilities.getSizeInDp(context, 48);
        // A recycled row may start a new task for the same view; only the latest one draws.
        target.setTag(R.id.badge_task, this);
    }

    @Override
    protected Bitmap doInBackground(Integer... params) {
        // A size passed as execute(96) overrides the default; a missing or null argument keeps the
        // size chosen in init.
        int side = params.length > 0 && params[0] != null ? params[0] : size;
        Bitmap bitmap = Bitmap.createBitmap(side, side, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        float center = side / 2f;
        float radius = center;

        if (showProgress && badge.canShowPoints()) {
            // For a 96 px side the stroke is 8 px and the ring's box is inset by 4 px, so the
            // stroke stays inside the bitmap; the inner disc radius becomes 48 - 12 = 36 px, which
            // leaves a 4 px gap inside the ring.
            float stroke = side / 12f;
            RectF ring = new RectF(stroke / 2, stroke / 2, side - stroke / 2, side - stroke / 2);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(stroke);
            // The whole ring is drawn first as a faint track in the badge colour at alpha 0x40,
            // and the progress arc is drawn over it in the opaque colour.
            paint.setColor(Color.argb(0x40, Color.red(color), Color.green(color), Color.blue(color)));
            canvas.drawOval(ring, paint);
            paint.setColor(color);
            // The arc starts at the top (-90 degrees) and runs clockwise; a progress of 0.25
            // sweeps 90 degrees.
            canvas.drawArc(ring, -90, 360 * badge.getProgress(userProfile), false, paint);
            radius = center - stroke * 1.5f;
        }

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(color);
        canvas.drawCircle(center, center, radius, paint);

        paint.setColor(Color.WHITE);
        paint.setTypeface(Typeface.DEFAULT_BOLD);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(radius);
        // The text size equals the disc radius; because ascent is negative, subtracting half of
        // descent plus ascent from the centre centres the digits vertically.
        float baseline = center - (paint.descent() + paint.ascent()) / 2;
        canvas.drawText(String.valueOf(badge.ownedLevel), center, baseline, paint);
        return bitmap;
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        ImageView target = targetReference.get();
        // If a later task has been bound to the same view, the tag check drops this bitmap; the
        // weak reference lets a discarded view be collected while drawing runs.
        if (target != null && target.getTag(R.id.badge_task) == this) {
            target.setImageBitmap(bitmap);
        }
    }
}
