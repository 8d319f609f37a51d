/*
 * Static helpers for views, drawables and layout. They cover orientation, list-mode and API level
 * checks, color darkening and tinting, margin and padding setters that take a dp value, spannable
 * title text, a circular cropped bitmap, a shake animation, and system bar height lookups. List
 * mode and night mode are read as stored integers through SharedPreference. Margin and padding
 * sizes go through CommonUtilities.getSizeInDp. Start or end sides are chosen from
 * ElnoVikApplication.isHebrewApp or CommonUtilities.isRTL rather than from the view's layout
 * direction.
 */
package com.elnovik.utilities;

import android.animation.Keyframe;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.os.Build;
import android.support.annotation.ColorRes;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.ColorUtils;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.app.AppCompatDelegate;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.elnovik.extras.ElnoVikApplication;

public class UIUtils {

    public static boolean isLandscape(Context context) {
        return context.getResources().getConfiguration().orientation ==
                Configuration.ORIENTATION_LANDSCAPE;
    }

    //returns the list mode
    //always use collapsed mode (1) when in landscape
    public static int getListMode(Context context) {
        // Outside landscape the stored LIST_MODE value is used, with MODE_EXPANDED when nothing is
        // stored.
        return isLandscape(context) ? Constants.MODE_COLLAPSED :
                SharedPreference.readInteger(SharedPreference.LIST_MODE,
                        Constants.MODE_EXPANDED);
    }

    public static boolean isCollapseMode(Context context) {
        return getListMode(context) == Constants.MODE_COLLAPSED;
    }

    public static boolean isLollipopAndAbove() {
        // API level 21 is Lollipop.
        return android.os.Build.VERSION.SDK_INT >= 21;
    }

    public static boolean isMAndAbove() {
        return android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    /**
     * Keeps hue and saturation and scales only lightness by 0.8: a color at 50% lightness comes
     * back at 40%, and pure black stays black.
     */
    public static int getDarkerColor(int color) {
        float[] hsl = new float[3];
        ColorUtils.colorToHSL(color, hsl);
        hsl[2] *= 0.8; // lightness component
        return ColorUtils.HSLToColor(hsl);
    }



    /**
     * Acts only when the background is a NinePatchDrawable; SRC_IN paints the color over the
     * drawable's visible pixels and keeps their alpha.
     */
    public static void tintNinePatch(View v, int color) {
        if (v.getBackground() instanceof NinePatchDrawable) {
            NinePatchDrawable ninePatchDrawable = (NinePatchDrawable) v.getBackground();
            ninePatchDrawable.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * A null view is ignored.
     */
    public static void tintImageView(ImageView v, int color) {
        if (v != null) {
            v.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * ImageViews get their drawable replaced by a tinted wrapper. TextViews get all four compound
     * drawables tinted and set back with intrinsic bounds, where indices 0 to 3 are left, top,
     * right and bottom, and empty slots stay null. Any other view is left unchanged.
     */
    public static void tintViewWithColorStateList(View v, @ColorRes int colorStateListResId) {
        if (v instanceof ImageView) {
            Drawable drawable = tintDrawableWithColorStateList(v.getContext(),
                    ((ImageView) v).getDrawable(), colorStateListResId);
            // Null when the ImageView has no drawable, in which case the view keeps it as is.
            if (drawable != null) {
                ((ImageView) v).setImageDrawable(drawable);
            }
        } else if (v instanceof TextView) {
            Drawable startDrawable = tintDrawableWithColorStateList(v.getContext(),
                    ((TextView) v).getCompoundDrawables()[0], colorStateListResId);
            Drawable topDrawable = tintDrawableWithColorStateList(v.getContext(),
                    ((TextView) v).getCompoundDrawables()[1], colorStateListResId);
            Drawable endDrawable = tintDrawableWithColorStateList(v.getContext(),
                    ((TextView) v).getCompoundDrawables()[2], colorStateListResId);
            Drawable bottomDrawable = tintDrawableWithColorStateList(v.getContext(),
                    ((TextView) v).getCompoundDrawables()[3], colorStateListResId);
            ((TextView) v).setCompoundDrawablesWithIntrinsicBounds(startDrawable, topDrawable,
                    endDrawable, bottomDrawable);
        }
    }

    /**
     * Returns null for a null drawable. Otherwise the drawable is wrapped by DrawableCompat so
     * tinting works on older API levels, then given a tint list from the color state list
     * resource, so its color follows view states such as pressed or selected.
     */
    @Nullable
    public static Drawable tintDrawableWithColorStateList(Context context, Drawable drawable,
                                                          @ColorRes int colorStateListResId) {
        Drawable drawableTinted = null;
        if (drawable != null) {
            drawableTinted =
                    DrawableCompat.wrap(drawable);
            DrawableCompat.setTintMode(drawableTinted,
                    PorterDuff.Mode.SRC_IN);
            ColorStateList colorStateList =
                    ContextCompat.getColorStateList(context, colorStateListResId);
            DrawableCompat.setTintList(drawableTinted,
                    colorStateList);
        }
        return drawableTinted;
    }

    /**
     * Colors each compound drawable with one plain color; empty slots are skipped inside
     * tintDrawable.
     */
    public static void tintDrawables(TextView v, int color) {
        for (int i = 0; i < v.getCompoundDrawables().length; i++) {
            tintDrawable(v.getCompoundDrawables()[i], color);
        }
    }

    public static void tintDrawable(@Nullable Drawable drawable, int color) {
        if (drawable != null) {
            // mutate gives this drawable its own state, so the color filter does not spread to
            // other drawables loaded from the same resource.
            drawable.mutate();
            drawable.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Builds, but does not start, a 500 ms horizontal shake in pixels. translationX goes to -20 at
     * 10% (50 ms), +20 at 26% (130 ms), -20 at 74% (370 ms), +20 at 90% (450 ms) and back to 0 at
     * the end. The caller must call start on the returned animator.
     */
    public static ObjectAnimator nope(View view) {
        int delta = 20;
        PropertyValuesHolder pvhTranslateX = PropertyValuesHolder.ofKeyframe(View.TRANSLATION_X,
                Keyframe.ofFloat(0f, 0),
                Keyframe.ofFloat(.1f, -delta),
                Keyframe.ofFloat(.26f, delta),
                Keyframe.ofFloat(.74f, -delta),
                Keyframe.ofFloat(.9f, delta),
                Keyframe.ofFloat(1f, 0)
        );
        return ObjectAnimator.ofPropertyValuesHolder(view, pvhTranslateX)
                .setDuration(500L);
    }

    /**
     * Sets left and right margins to the value from CommonUtilities.getSizeInDp, written into the
     * existing params object; views whose layout params carry no margins are left unchanged.
     */
    public static void setSidesMargin(View view, int dp) {
        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        if (layoutParams instanceof ViewGroup.MarginLayoutParams) {
            int marginPx = CommonUtilities.getSizeInDp(view.getContext(), dp);
            ((ViewGroup.MarginLayoutParams) layoutParams)
                    .rightMargin = marginPx;
            ((ViewGroup.MarginLayoutParams) layoutParams)
                    .leftMargin = marginPx;
        }
    }

    public static void setStartMargin(Context context, View view, int dp) {
        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        if (layoutParams instanceof ViewGroup.MarginLayoutParams) {
            int marginPx = CommonUtilities.getSizeInDp(context, dp);
            // Picks the physical side from the app language rather than from layout direction: the
            // right margin for the Hebrew app, the left margin otherwise.
            if (ElnoVikApplication.isHebrewApp()) {
                ((ViewGroup.MarginLayoutParams) layoutParams)
                        .rightMargin = marginPx;
            } else {
                ((ViewGroup.MarginLayoutParams) layoutParams)
                        .leftMargin = marginPx;
            }
        }
    }


    public static void setBottomMargin(View view, int dp) {
        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        if (layoutParams instanceof ViewGroup.MarginLayoutParams) {
            int marginPx = CommonUtilities.getSizeInDp(view.getContext(), dp);
            ((ViewGroup.MarginLayoutParams) layoutParams)
                    .bottomMargin = marginPx;
        }
    }

    public static void setTopMargin(View view, int dp) {
        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        if (layoutParams instanceof ViewGroup.MarginLayoutParams) {
            int marginPx = CommonUtilities.getSizeInDp(view.getContext(), dp);
            ((ViewGroup.MarginLayoutParams) layoutParams)
                    .topMargin = marginPx;
        }
    }

    /**
     * Replaces left and right padding and keeps top and bottom.
     */
    public static void setSidePadding(View view, int dp) {
        int paddingPx = CommonUtilities.getSizeInDp(view.getContext(), dp);
        view.setPadding(paddingPx, view.getPaddingTop(), paddingPx, view.getPaddingBottom());
    }

    public static void setPadding(View view, int dp) {
        int paddingPx = CommonUtilities.getSizeInDp(view.getContext(), dp);
        // Uses the same value on all four sides.
        view.setPadding(paddingPx, paddingPx, paddingPx, paddingPx);
    }

    public static void setPaddingTop(View view, int dp) {
        int topPaddingPx = CommonUtilities.getSizeInDp(view.getContext(), dp);
        view.setPadding(view.getPaddingLeft(), topPaddingPx, view.getPaddingRight(),
                view.getPaddingBottom());
    }

    public static void setPaddingBottom(View view, int dp) {
        int paddingPx = CommonUtilities.getSizeInDp(view.getContext(), dp);
        view.setPadding(view.getPaddingLeft(), view.getPaddingTop(), view.getPaddingRight(),
                paddingPx);
    }

    //to be used for titles, subtitles
    public static Spannable getCountAndTextSpannable(Context context, int count,
                                                     @StringRes int resId,
                                                     boolean startOnNewLine,
                                                     float sizePercentage) {
        // Loads the subtitle from the string resource and delegates.
        return getCountAndTextSpannable(count, context.getString(resId), startOnNewLine,
                sizePercentage);
    }

    //to be used for titles, subtitles
    public static Spannable getCountAndTextSpannable(int count, String subtitle,
                                                     boolean startOnNewLine,
                                                     float sizePercentage) {
        // The count becomes the title text; for example, 12 becomes "12".
        return getTitleSubtitleSpannable(String.valueOf(count), subtitle, startOnNewLine,
                sizePercentage);
    }

    //to be used for titles, subtitles
    public static Spannable getTitleSubtitleSpannable(String title, String subtitle,
                                                      boolean startOnNewLine,
                                                      float sizePercentage) {
        // Joins title and subtitle with a newline or a space. Example: title "12", subtitle
        // "items" and startOnNewLine false give "12 items", and the size span covers characters 0
        // to 2, which is the "12".
        String whole;
        if (startOnNewLine) {
            whole = title.concat("\n")
                    .concat(subtitle);
        } else {
            whole = title.concat(" ").concat(subtitle);
        }
        // SPAN_INCLUSIVE_EXCLUSIVE means text inserted before the title would also be scaled, but
        // text appended after it would not. A sizePercentage of 1.5 draws the title at one and a
        // half times the subtitle's size.
        Spannable metaSpan = new SpannableString(whole);
        //scale the title relative to the subtitle
        metaSpan.setSpan(new RelativeSizeSpan(sizePercentage), 0, title.length(),
                Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        return metaSpan;
    }

    /**
     * Scales the bitmap to a size by size square without filtering, then masks it to a centered
     * circle. The circle's diameter comes from the 88 dp value, not from size. A square smaller
     * than that diameter therefore crops the circle at its edges, and a larger one leaves a
     * transparent border around it.
     */
    public static Bitmap getCircularCroppedBitmap(Context context, Bitmap bitmap, int size) {
        Bitmap newBitmap = Bitmap.createScaledBitmap(bitmap, size, size, false);
        int circleSize = CommonUtilities.getSizeInDp(context, 88);
        int border = CommonUtilities.getSizeInDp(context, 2);
        Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas();
        canvas.setBitmap(output);

        final int color = 0xff424242;
        final Paint paint = new Paint();

        paint.setAntiAlias(true);
        paint.setColor(color);
        // The filled circle is the mask, and its color is replaced by the bitmap in the next step.
        // The center uses integer division, so a size of 101 puts it at 50.
        canvas.drawCircle(size / 2, size / 2, circleSize / 2, paint);

        // SRC_IN keeps bitmap pixels only where the circle was drawn, leaving the corners
        // transparent.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(newBitmap, 0, 0, paint);

        // Clears the transfer mode so the white ring, with a stroke width from the 2 dp value, is
        // drawn normally on top.
        paint.setXfermode(null);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.WHITE);
        paint.setStrokeWidth(border);
        canvas.drawCircle(size / 2, size / 2, circleSize / 2, paint);

        return output;
    }

    /**
     * getMemoryClass gives the per-app heap limit in megabytes, and 192 or more counts as high.
     */
    public static boolean isHighMemoryClass(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService
                (Context.ACTIVITY_SERVICE);

        final int memoryClass = activityManager.getMemoryClass();
        return memoryClass >= 192;
    }

    //NIGHT MODES START HERE!
    public static int getNightMode() {
        // An absent key reads as MODE_NIGHT_NO.
        int nightModeMode = SharedPreference.readInteger(SharedPreference.NIGHT_MODE, AppCompatDelegate
                .MODE_NIGHT_NO);

        // Any stored value other than MODE_NIGHT_NO collapses to MODE_NIGHT_YES, so only these two
        // modes are ever returned; a stored MODE_NIGHT_AUTO, for example, comes back as
        // MODE_NIGHT_YES.
        return nightModeMode != AppCompatDelegate.MODE_NIGHT_NO ? AppCompatDelegate.MODE_NIGHT_YES
                : AppCompatDelegate.MODE_NIGHT_NO;
    }



    /**
     * Tints the compound drawables of direct TextView children only, without searching nested view
     * groups. A null or empty group returns at once.
     */
    public static void tintAllTextViews(ViewGroup viewGroup, int color) {
        if (viewGroup == null || viewGroup.getChildCount() == 0) {
            return;
        }
        for (int i = 0; i < viewGroup.getChildCount(); i++) {
            View child = viewGroup.getChildAt(i);
            if (child instanceof TextView) {
                tintDrawables(((TextView) child), color);
            }
        }
    }


    public static int getStatusBarHeight(Context context) {
        int result = 0;
        // Looks up the platform's status_bar_height dimension by name; getIdentifier returns 0
        // when the resource is not found, and the height then stays 0.
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = context.getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }



    public static int getToolbarHeight(Activity activity) {
        TypedValue tv = new TypedValue();
        // Uses the theme's actionBarSize converted to pixels for the current display metrics; if
        // the attribute does not resolve, falls back to the 48 dp value from
        // CommonUtilities.getSizeInDp.
        if (activity.getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true))
        {
            return TypedValue.complexToDimensionPixelSize(tv.data, activity.getResources().getDisplayMetrics());
        }
        return CommonUtilities.getSizeInDp(activity, 48);
    }

    public static void setEndPadding(View view, int dp) {
        int paddingPx = CommonUtilities.getSizeInDp(view.getContext(), dp);
        // In right-to-left layout the end side is the left, so left padding is replaced; otherwise
        // right padding is. Top, bottom and the opposite side keep their values.
        if (CommonUtilities.isRTL()) {
            view.setPadding(paddingPx, view.getPaddingTop(), view.getPaddingRight(),
                    view.getPaddingBottom());
        } else {
            view.setPadding(view.getPaddingLeft(), view.getPaddingTop(), paddingPx,
                    view.getPaddingBottom());
        }
    }
}
