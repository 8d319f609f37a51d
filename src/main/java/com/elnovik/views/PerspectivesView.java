/*
 * Shows a horizontal row of checkable text items for the newest, major and discussed perspective
 * constants and keeps one selected perspective value. init builds the items, tags each with its
 * constant and orders them for right-to-left layouts. A click or a setPerspective call stores the
 * selection, redraws the checked and bold state through updateCheckedSelection and tells the
 * optional listener. The selection survives save and restore inside a Bundle that wraps the
 * parent's state.
 */
package com.elnovik.views;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.LinearLayout;

import com.elnovik.R;
import com.elnovik.extras.ElnoVikApplication;
import com.elnovik.utilities.CommonUtilities;
import com.elnovik.utilities.Constants;

public class PerspectivesView extends LinearLayout implements View.OnClickListener {

    /**
     * The fields are named by perspective, not position: first always carries the newest tag and
     * third the discussed tag, whichever end of the row they end up on.
     */
    private CheckedTextView first;
    private CheckedTextView second;
    private CheckedTextView third;

    private OnPerspectiveChangedListener listener;
    /**
     * One of the three perspective constants; it starts as newest and is the only value
     * updateCheckedSelection reads.
     */
    private int selectedPerspective;

    public PerspectivesView(Context context) {
        super(context);
        init();
    }

    public PerspectivesView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PerspectivesView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @TargetApi(21)
    public PerspectivesView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    private void init() {
        setOrientation(LinearLayout.HORIZONTAL);

        LayoutInflater inflater = LayoutInflater.from(getContext());
        boolean isRTL = CommonUtilities.isRTL();
        // perspective ids: 102 = newest, 101 = major, 103 = discussed
        selectedPerspective = Constants.PERSPECTIVE_NEWEST;

        for (int i = 0; i < 3; i++) {
            // Items are inflated unattached; they are added to the row further down, once their
            // order for the layout direction is known.
            CheckedTextView perspective = (CheckedTextView) inflater.inflate(R.layout.summary_perspective, this, false);
            switch (i) {
                case 0:
                    if (isRTL) {
                        third = perspective;
                    } else {
                        first = perspective;
                    }
                    break;
                case 1:
                    second = perspective;
                    break;
                case 2:
                    if (isRTL) {
                        first = perspective;
                    } else {
                        third = perspective;
                    }
                    break;
            }
        }

        first.setTag(Constants.PERSPECTIVE_NEWEST);
        second.setTag(Constants.PERSPECTIVE_MAJOR);
        third.setTag(Constants.PERSPECTIVE_DISCUESSED);

        first.setOnClickListener(this);
        second.setOnClickListener(this);
        third.setOnClickListener(this);

        first.setText(R.string.newest);
        second.setText(R.string.major);
        third.setText(R.string.discussed);

        first.setTextColor(ContextCompat.getColorStateList(getContext(), R.color.perspective_text_color));
        second.setTextColor(ContextCompat.getColorStateList(getContext(),R.color.perspective_text_color));
        third.setTextColor(ContextCompat.getColorStateList(getContext(), R.color.perspective_text_color));

        // The outer items take edge backgrounds by the end of the row they sit on, so in RTL the
        // newest item gets the right-edge shape.
        if (isRTL) {
            first.setBackgroundDrawable(ContextCompat.getDrawable(getContext(), R.drawable.perspectives_background_right));
        } else {
            first.setBackgroundDrawable(ContextCompat.getDrawable(getContext(), R.drawable.perspectives_background_left));
        }

        second.setBackgroundDrawable(ContextCompat.getDrawable(getContext(), R.drawable.perspectives_background_center));

        if (isRTL) {
            third.setBackgroundDrawable(ContextCompat.getDrawable(getContext(), R.drawable.perspectives_background_left));
        } else {
            third.setBackgroundDrawable(ContextCompat.getDrawable(getContext(), R.drawable.perspectives_background_right));
        }

        // A horizontal LinearLayout places children in add order, so RTL adds them reversed to put
        // newest on the right.
        if (isRTL) {
            addView(third);
            addView(second);
            addView(first);
        } else {
            addView(first);
            addView(second);
            addView(third);
        }

        // When the discussed item is dropped, the major item becomes the end of the row and takes
        // the end-edge background instead of the center one; third still holds its view and is
        // still updated, it is just not shown.
        if (ElnoVikApplication.removeDiscussedPerspective()) {
            removeView(third);
            if (isRTL) {
                second.setBackgroundDrawable(ContextCompat.getDrawable(getContext(), R.drawable.perspectives_background_left));
            } else {
                second.setBackgroundDrawable(ContextCompat.getDrawable(getContext(), R.drawable.perspectives_background_right));
            }
        }

        updateCheckedSelection();
    }

    public OnPerspectiveChangedListener getListener() {
        return listener;
    }

    public void setListener(OnPerspectiveChangedListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View v) {
        // The tag is the Integer set in init; clicking the already selected item does nothing, so
        // the listener fires only on a change.
        int perspective = (int) v.getTag();
        if (perspective != selectedPerspective) {
            setPerspective(perspective, true);
        }
    }

    /**
     * userAction goes straight to the listener so it can tell clicks (true) from calls by code;
     * unlike onClick, this notifies even if the value is unchanged.
     */
    public void setPerspective(int perspective, boolean userAction) {
        selectedPerspective = perspective;
        updateCheckedSelection();
        if (null != listener) {
            listener.onPerspectiveChanged(perspective, userAction);
        }
    }

    /**
     * All three items are reset to unchecked and normal weight, then only the one matching
     * selectedPerspective is checked and bolded; a value matching no constant leaves all three
     * unchecked.
     */
    public void updateCheckedSelection() {

        first.setChecked(false);
        second.setChecked(false);
        third.setChecked(false);

        first.setTypeface(first.getTypeface(), Typeface.NORMAL);
        second.setTypeface(second.getTypeface(), Typeface.NORMAL);
        third.setTypeface(third.getTypeface(), Typeface.NORMAL);

        if (selectedPerspective == Constants.PERSPECTIVE_NEWEST) {
            first.setChecked(true);
            first.setTypeface(first.getTypeface(), Typeface.BOLD);
        } else if (selectedPerspective == Constants.PERSPECTIVE_MAJOR) {
            second.setChecked(true);
            second.setTypeface(second.getTypeface(), Typeface.BOLD);
        } else if (selectedPerspective == Constants.PERSPECTIVE_DISCUESSED) {
            third.setChecked(true);
            third.setTypeface(third.getTypeface(), Typeface.BOLD);
        }
    }

    public int getSelectedPerspective() {
        return selectedPerspective;
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        Bundle bundle = new Bundle();
        // The parent state is nested under its own key so onRestoreInstanceState can unwrap it and
        // hand it back to the parent.
        bundle.putParcelable("superState", super.onSaveInstanceState());
        bundle.putInt("selectedPerspective", selectedPerspective);
        return bundle;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        if (state instanceof Bundle) {
            Bundle bundle = (Bundle) state;
            // A restored value redraws the items but does not call the listener.
            selectedPerspective = bundle.getInt("selectedPerspective");
            updateCheckedSelection();
            state = bundle.getParcelable("superState");
        }
        // State that is not a Bundle goes to the parent untouched.
        super.onRestoreInstanceState(state);
    }

    public interface OnPerspectiveChangedListener {
        void onPerspectiveChanged(int perspective, boolean userAction);
    }
}
