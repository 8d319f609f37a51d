/*
 * A checkable text view whose checked flag drives both its label and its drawable state.
 * setChecked and setUniqueTopic both end in updateText, which picks the "following" or "follow"
 * string and formats the topic into it. onCreateDrawableState adds state_checked while checked, so
 * a background selector can react, and refreshDrawableState is called only when the flag really
 * changes.
 */
package com.elnovik.views;

import android.content.Context;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;
import android.widget.Checkable;

import com.elnovik.R;

/**
 * "Follow topic" chip of the article screen. Checked means the topic is followed; the text names the
 * topic and the state, and the drawable state carries state_checked for the background selector.
 */
public class UniqueTopicView extends AppCompatTextView implements Checkable {

    private static final int[] CHECKED_STATE_SET = {android.R.attr.state_checked};

    private boolean checked;
    private String uniqueTopic;

    public UniqueTopicView(Context context) {
        super(context);
    }

    public UniqueTopicView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public UniqueTopicView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setChecked(boolean checked) {
        // Only a real change asks for a new drawable state, so repeated calls with the same value
        // do no extra redraw work.
        if (this.checked != checked) {
            this.checked = checked;
            refreshDrawableState();
        }
        // The text is rewritten even when the flag is unchanged, so a first setChecked(false)
        // still writes the "follow" label once a topic is known.
        updateText();
    }

    @Override
    public boolean isChecked() {
        return checked;
    }

    @Override
    public void toggle() {
        setChecked(!checked);
    }

    public void setUniqueTopic(String uniqueTopic) {
        this.uniqueTopic = uniqueTopic;
        updateText();
    }

    public String getUniqueTopic() {
        return uniqueTopic;
    }

    private void updateText() {
        // With no topic yet the text is left alone; since both setters call this, setChecked and
        // setUniqueTopic may come in either order and the label is right after the second call.
        if (uniqueTopic != null) {
            setText(getContext().getString(checked ? R.string.unique_topic_following : R.string.unique_topic_follow, uniqueTopic));
        }
    }

    @Override
    protected int[] onCreateDrawableState(int extraSpace) {
        // One extra slot is reserved because mergeDrawableStates writes into the free tail of the
        // array; without the + 1 a checked view would have no room for state_checked.
        final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
        if (checked) {
            mergeDrawableStates(drawableState, CHECKED_STATE_SET);
        }
        return drawableState;
    }
}
