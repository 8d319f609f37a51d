/*
 * Base class for profile "in-feed" cards shown in a RecyclerView list. The static factory maps an
 * InFeed type string to a concrete subclass, and subclasses supply only the title and description.
 * Binding records an impression, broadcasts it locally and fills the card text. The first bind of
 * each type in the process runs a reveal: a pre-draw listener grows the container through the
 * colour list, then slides image, text and action into place. The static animatedTypes map and
 * colour array are shared by every instance, so init must run before binding, because bind reads
 * the colours.
 */
package com.elnovik.grow.userprofile.infeeds;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.animation.FastOutSlowInInterpolator;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import com.elnovik.R;
import com.elnovik.grow.GrowItem;
import com.elnovik.model.Badge;
import com.elnovik.model.InFeed;
import com.elnovik.model.UserProfile;
import com.elnovik.social.UserProfileManager;
import com.elnovik.utilities.Constants;
import com.elnovik.utilities.SharedPreference;
import com.elnovik.utilities.UIUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

public abstract class InFeedItem extends GrowItem {
    private static final String TAG = InFeedItem.class.getCanonicalName();

    /**
     * Keyed by getType(). Only the presence of a key matters: a type that has any entry has
     * already animated in this process, so later binds of that type, from any instance, skip the
     * reveal.
     */
    private static SparseArray<Boolean> animatedTypes = new SparseArray<>();

    UserProfile userProfile;

    final InFeed inFeed;
    private LayoutInflater inflater;

    Badge badge;

    /**
     * Static and rebuilt by every init call. The animator runs once per entry, and the last entry
     * is also the resting container colour used when a card is bound without animation.
     */
    private static int[] animationColors;

    /**
     * Position in animationColors during one reveal. It is reset to 0 before the reveal starts and
     * again once the last colour is reached.
     */
    private int colorIndex;

    /**
     * Recomputed on every bind. It is true only on the first bind of this card's type in the
     * process.
     */
    boolean shouldAnimate;

    InFeedItem(UserProfile userProfile, InFeed inFeed) {
        this.userProfile = userProfile;
        this.inFeed = inFeed;
    }

    /**
     * Stores the impression through the inherited recordImpression() and then sends a local
     * "event_infeed_seen" broadcast carrying this card's type.
     */
    private void recordImpression(Context context) {
        recordImpression();

        Intent i = new Intent("event_infeed_seen");
        i.putExtra("type", getType());
        LocalBroadcastManager.getInstance(context).sendBroadcast(i);
    }

    @LayoutRes
    protected int getLayoutResourceId() {
        return R.layout.list_infeed_general;
    }

    @Override
    public String getKey() {
        return inFeed.infeedType;
    }

    /**
     * Shown when the last stored impression is at most 5 minutes old or at least 12 hours old. For
     * example, 3 minutes gives true, 2 hours gives false and 13 hours gives true. With nothing
     * stored, the default of 0 makes the gap huge, so the card shows. It is always false when
     * UserProfileManager reports no support.
     */
    @Override
    public boolean canBeShown() {
        if (UserProfileManager.isSupported()) {
            long lastImpression = SharedPreference.readLong(impKey(), 0);
            long now = System.currentTimeMillis();
            double minsFromLastImp = (now - lastImpression) / 60000d;
            double hoursFromLastImp = (now - lastImpression) / 3600000d;
            return minsFromLastImp <= 5 || hoursFromLastImp >= 12;
        } else {
            return false;
        }
    }

    @Override
    public void init(Context context) {
        inflater = LayoutInflater.from(context);

        // The first two colours are transition colours. The third is the resting colour, which the
        // animation ends on and which bind applies directly to non-animated cards.
        animationColors = new int[]{
                ContextCompat.getColor(context, R.color.infeed_background_anim1),
                ContextCompat.getColor(context, R.color.infeed_background_anim2),
                ContextCompat.getColor(context, R.color.infeed_default)
        };
    }

    /**
     * Set while a reveal is running so a second call to animate does nothing. It is cleared only
     * when the final slide-in ends or a step is cancelled.
     */
    boolean animating;
    ArrayList<View> animatedViews;

    /**
     * Waits for the next pre-draw pass so the view is laid out, because the slide-in offset uses
     * v.getHeight(). The listener removes itself, so the setup runs once. It returns true so that
     * frame still draws.
     */
    protected void animate(View v) {
        if (!animating) {
            animating = true;

            final View back = v;
            final View front = v.findViewById(R.id.container);

            v.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    v.getViewTreeObserver().removeOnPreDrawListener(this);

                    colorIndex = 0;
                    // The container starts collapsed, so the first scaleY run visibly grows it
                    // from nothing.
                    front.setScaleY(0f);

                    onBackgroundAnimationAboutToStart(back);
                    ValueAnimator backgroundAnimation = getBackgroundAnimator(back, front);
                    backgroundAnimation.start();

                    return true;
                }
            });
        }
    }

    @NonNull
    private ValueAnimator getBackgroundAnimator(final View back, final View front) {
        ValueAnimator backgroundAnimation = ObjectAnimator.ofFloat(front, "scaleY", 0f, 1f).setDuration(500);
        backgroundAnimation.setStartDelay(500);
        backgroundAnimation.setRepeatCount(animationColors.length - 1);
        backgroundAnimation.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                animating = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Android calls onAnimationEnd after a cancel as well. Checking that the last
                // colour was reached keeps a cancelled reveal from starting the slide-in.
                if (colorIndex == animationColors.length - 1) {
                    colorIndex = 0;
                    // Removing the back colour leaves only the front container showing, in the
                    // final resting colour.
                    back.setBackgroundDrawable(null);
                    onBackgroundAnimationEnd(back);
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                animating = false;
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
                ColorDrawable backDrawable = new ColorDrawable();
                backDrawable.setColor(animationColors[colorIndex]);
                back.setBackgroundDrawable(backDrawable);

                colorIndex++;
                // Clamps the index so any extra repeat keeps reusing the last colour instead of
                // reading past the array.
                if (colorIndex >= animationColors.length) {
                    colorIndex = animationColors.length - 1;
                }

                ColorDrawable newFront = new ColorDrawable();
                newFront.setColor(animationColors[colorIndex]);
                front.setBackgroundDrawable(newFront);
            }
        });
        return backgroundAnimation;
    }

    /**
     * The order image, text, action matters: onBackgroundAnimationEnd animates entries 0, 1 and 2
     * by index, so an override must keep at least three entries. Each view is pushed down by the
     * card's height so it starts out of sight. Ids missing from the layout yield null and are
     * skipped here.
     */
    protected void onBackgroundAnimationAboutToStart(View v) {
        animatedViews = new ArrayList<>();

        animatedViews.add(v.findViewById(R.id.image));
        animatedViews.add(v.findViewById(R.id.text));
        animatedViews.add(v.findViewById(R.id.action));

        for (View view : animatedViews) {
            if (view != null) {
                ViewCompat.setTranslationY(view, v.getHeight());
            }
        }
    }

    protected void onBackgroundAnimationEnd(View v) {
        AnimatorSet set = new AnimatorSet();
        Animator anim1 = ObjectAnimator.ofFloat(animatedViews.get(0), "translationY", 0).setDuration(300);
        Animator anim2 = ObjectAnimator.ofFloat(animatedViews.get(1), "translationY", 0).setDuration(300);
        Animator anim3 = ObjectAnimator.ofFloat(animatedViews.get(2), "translationY", 0).setDuration(300);

        // Every Builder call is relative to the view passed to play(). The image therefore slides
        // first, and the text and action then slide together, each taking 300 ms.
        set.play(anim1).before(anim2).before(anim3);

        set.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // The flag is cleared only here or on cancel, so the colour cycle and the slide-in
                // count as one animation.
                animating = false;
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                animating = false;
            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });

        set.setInterpolator(new FastOutSlowInInterpolator());

        set.start();
    }

    /**
     * Copies the profile's badges, drops those that cannot show points, and sorts the rest by
     * ascending progress. It returns the badge with the least progress. The result is null when
     * the badge list is null, empty, or has no badge that can show points.
     */
    public static Badge getNextUpdateBadge(final UserProfile userProfile) {
        Badge badge = null;
        if (userProfile.badges != null && !userProfile.badges.isEmpty()) {
            ArrayList<Badge> badgesSorted = new ArrayList<>(userProfile.badges);
            Iterator<Badge> badgeIterator = badgesSorted.iterator();
            while(badgeIterator.hasNext()) {
                Badge current = badgeIterator.next();
                if(!current.canShowPoints()) {
                    badgeIterator.remove();
                }
            }

            if (!badgesSorted.isEmpty()) {
                Collections.sort(badgesSorted, new Comparator<Badge>() {
                    @Override
                    public int compare(Badge lhs, Badge rhs) {
                        float diff = lhs.getProgress(userProfile) - rhs.getProgress(userProfile);
                        // Maps the float difference to −1, 0 or 1 instead of casting it to int. A
                        // cast would turn 0.3−0.1 into 0 and treat different progress values as
                        // equal.
                        return diff == 0 ? 0 : diff < 0 ? -1 : 1;
                    }
                });

                badge = badgesSorted.get(0);
            }
        }
        return badge;
    }

    @Override
    public void onBindViewHolder(Context context, RecyclerView.ViewHolder holder, int position) {
        // Assumes the holder was built as a BaseInFeedViewHolder for the IN_FEED_GENERAL view
        // type.
        BaseInFeedViewHolder vh = (BaseInFeedViewHolder) holder;

        recordImpression(context);

        shouldAnimate = animatedTypes.get(getType()) == null;

        if (shouldAnimate) {
            animatedTypes.put(getType(), false);
            animate(vh.root);
        } else {
            // A card that is not animated gets the final colour directly, so it matches how an
            // animated card ends.
            vh.container.setBackgroundColor(animationColors[animationColors.length - 1]);
        }

        logAnalyticEvent();

        vh.text.setText(UIUtils.getTitleSubtitleSpannable(getTitle(context), getDescription(context), true, 1.5f));
    }

    @Nullable
    public static InFeedItem create(UserProfile userProfile, InFeed inFeed) {
        if (InFeed.TYPE_TOTAL_POINTS.equals(inFeed.infeedType)) {
            return new TotalPointInFeedItem(userProfile, inFeed);
        } else if (InFeed.TYPE_TAGGING.equals(inFeed.infeedType)) {
            return new TaggingInFeedItem(userProfile, inFeed);
        } else if (InFeed.TYPE_READING_IN_PROGRESS.equals(inFeed.infeedType)) {
            return new ReadingStreakInFeed(userProfile, inFeed);
        } else if (InFeed.TYPE_UPVOTES.equals(inFeed.infeedType)) {
            return new UpvotesInFeedItem(userProfile, inFeed);
        } else if (InFeed.TYPE_READING_COMPLETE.equals(inFeed.infeedType)) {
            return new ReadingStreakCompleteFeedItem(userProfile, inFeed);
        }
        return null;
    }

    @Override
    public int getViewType(int listMode) {
        return Constants.ViewTypes.IN_FEED_GENERAL;
    }

    /**
     * Caches the card's views. The item view itself must be a ViewGroup. Any id missing from the
     * layout leaves its field null.
     */
    public static class BaseInFeedViewHolder extends RecyclerView.ViewHolder {
        public ViewGroup root;
        public ViewGroup container;
        public TextView action;
        public TextView text;
        public ImageView image;

        public BaseInFeedViewHolder(View v) {
            super(v);
            root = (ViewGroup) v;
            container = (ViewGroup) v.findViewById(R.id.container);
            action = (TextView) v.findViewById(R.id.action);
            text = (TextView) v.findViewById(R.id.text);
            image = (ImageView) v.findViewById(R.id.image);
        }
    }

    abstract String getDescription(Context c);

    abstract String getTitle(Context c);

}
