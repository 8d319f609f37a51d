/*
 * A poll answer text view that, after voting, paints a rounded bar behind its text whose width is
 * the option's share of the votes. initPreVote and initPostVote switch between a selectable look
 * and a results look; initPostVote picks the bar color from whether the user voted and sets the
 * fraction. The bar rectangle is recomputed from the current width on size change and on each
 * setDrawableFraction call, growing from the right edge in right-to-left layouts.
 */
package com.elnovik.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.widget.TextView;

import com.elnovik.R;
import com.elnovik.utilities.CommonUtilities;

public class PollOptionTextView extends TextView {

    private float drawableFraction;
    private RectF rect;
    private RectF origRect;
    private Paint backgroundPaint;
    private boolean showResults;
    private boolean didUserVote;
    private boolean RTL;
    private float animatioProgress;

    public PollOptionTextView(Context context) {
        super(context);
        init();
    }

    public PollOptionTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PollOptionTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public PollOptionTextView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    private void init() {
        rect = new RectF();
        origRect = new RectF();
        // A fraction of 1 makes the bar span the full width until setDrawableFraction is called.
        drawableFraction = 1f;
        backgroundPaint = new Paint();
        backgroundPaint.setAntiAlias(true);
        backgroundPaint.setColor(0xFF0000FF);


        RTL = CommonUtilities.isRTL();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (showResults) {
            // The bar is drawn before super.onDraw so the text lands on top of it; both corner
            // radii are 6 pixels.
            canvas.drawRoundRect(rect, 6, 6, backgroundPaint);
        }
        super.onDraw(canvas);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        int width;
        // getWidth can still be 0 during the first layout pass, in which case the new width w is
        // used.
        if (getWidth() == 0) {
            width = w;
        } else {
            width = getWidth();
        }

        if (RTL) {
            // In RTL the bar is anchored to the right: for width 200 and fraction 0.25 it spans
            // from 150 to 200.
            float leftPadding = width - (width * drawableFraction);
            origRect.set(leftPadding, 0, width, h);
            rect.set(leftPadding, 0, width, h);
        } else {
            origRect.set(0, 0, width * drawableFraction, h);
            rect.set(0, 0, width * drawableFraction, h);
        }
    }

    public void setDrawableFraction(float drawableFraction) {
        this.drawableFraction = drawableFraction;
        if (RTL) {
            rect.right = getWidth();
            rect.left = getWidth() - getWidth() * drawableFraction;
        } else {
            // Only the right edge moves in LTR, since left stays 0 from onSizeChanged; before the
            // view is measured getWidth is 0, so the bar stays empty until onSizeChanged
            // recomputes it from drawableFraction.
            rect.right = getWidth() * drawableFraction;
        }
        invalidate();
    }

    public void setPollOption(String option) {
        setText(option);
    }

    public void initPreVote() {
        showResults = false;
        setTextColor(ContextCompat.getColor(getContext(), R.color.poll_option_text_color));
        setBackgroundResource(R.drawable.selector_poll_option);
    }

    public void initPostVote(int votes, int totalVotes, boolean didUserVote) {
        // clear background resource
        setBackgroundResource(0);
        showResults = true;
        this.didUserVote = didUserVote;
        setTextColor(ContextCompat.getColor(getContext(), R.color.default_text_color));
        updatePaint();
        // The share is computed as a float, e.g. 30 of 120 votes gives 0.25 of the width.
        setDrawableFraction((float) votes / totalVotes);
    }

    private void updatePaint() {
        if (didUserVote) {
            backgroundPaint.setColor(ContextCompat.getColor(getContext(), R.color.background_poll_option_voted));
        } else {
            backgroundPaint.setColor(ContextCompat.getColor(getContext(), R.color.background_poll_option_not_voted));
        }
    }
}
