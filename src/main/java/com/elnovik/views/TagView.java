/*
 * A checkable tag chip that shows a tag name and a count, in one of two layouts chosen by the
 * styleable type attribute: horizontal for the article layout, vertical for the selection layout.
 * The chip takes its tag from TagsManager by its view id, or takes the one given to
 * initForArticle, and reports clicks with the current item id and tag to a TagsActionsListener.
 * The checked state feeds the drawable state and swaps the name's fill and text colors between
 * white and the tag color.
 */
package com.elnovik.views;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Checkable;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elnovik.R;
import com.elnovik.extras.TagsManager;
import com.elnovik.model.Tag;
import com.elnovik.utilities.CommonUtilities;
import com.elnovik.utilities.UIUtils;

public class TagView extends LinearLayout implements View.OnClickListener, Checkable {
    /**
     * Merged into the drawable state while checked, so selectors in the backgrounds can react to
     * it.
     */
    private final static int[] CHECKED_STATE_SET =
            new int[]{android.R.attr.state_checked};

    private static int TYPE_ARTICLE;
    private static int TYPE_SELECTION;

    private boolean isChecked;
    private TextView textName;
    private TextView textCount;
    private TagsManager.TagsActionsListener listener;
    private long itemId;
    private Tag tag;
    private int count;
    private int type;


    public TagView(Context context) {

        super(context);
        init(context, null);
    }

    public TagView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public TagView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    @TargetApi(21)
    public TagView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        TYPE_ARTICLE = context.getResources().getInteger(R.integer.tag_type_article);
        TYPE_SELECTION = context.getResources().getInteger(R.integer.tag_type_selection);

        // Inflation and the child lookups happen only when attributes are given; without them
        // textName and textCount stay null, so the methods that use them need the XML
        // constructors.
        if (attrs != null) {
            TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.TagView, 0, 0);
            try {
                setGravity(Gravity.CENTER_VERTICAL);
                // The type defaults to the selection layout when the attribute is absent.
                type = a.getInt(R.styleable.TagView_type, TYPE_SELECTION);
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                if (type == TYPE_ARTICLE) {
                    setOrientation(HORIZONTAL);
                    inflater.inflate(R.layout.layout_tag_in_article, this, true);
                } else {
                    setOrientation(VERTICAL);
                    inflater.inflate(R.layout.layout_tag_selection, this, true);
                }
                TypedValue outValue = new TypedValue();
                // The theme's selectableItemBackground gives the whole chip the standard touch
                // feedback.
                getContext().getTheme().resolveAttribute(android.R.attr.selectableItemBackground, outValue, true);
                setBackgroundResource(outValue.resourceId);

                textCount = (TextView) findViewById(R.id.tag_count);
                textName = (TextView) findViewById(R.id.tag_name);
                setOnClickListener(this);
                initTag();
            } finally {
                // Recycling in finally returns the TypedArray even if inflation throws.
                a.recycle();
            }
        }
    }

    private void initTag() {
        if (!isInEditMode()) {
            if (TagsManager.canShowTags()) {
                // The view id picks the TagsManager slot: tag1 to tag4 map to slots 0 to 3 and any
                // other id falls back to slot 4; getResIdByPosition is the inverse mapping.
                if (getId() == R.id.tag1) {
                    tag = new Tag(TagsManager.getTag(0));
                } else if (getId() == R.id.tag2) {
                    tag = new Tag(TagsManager.getTag(1));
                } else if (getId() == R.id.tag3) {
                    tag = new Tag(TagsManager.getTag(2));
                } else if (getId() == R.id.tag4) {
                    tag = new Tag(TagsManager.getTag(3));
                } else {
                    tag = new Tag(TagsManager.getTag(4));
                }

                if (null != tag) {
                    textName.setText(tag.getName());
                }
            }
        }
    }

    private void updateColors() {
        if (null != tag) {
            // mutate gives this view its own copy of the shape, so color changes do not reach
            // other views sharing the drawable.
            GradientDrawable sd = (GradientDrawable) textName.getBackground().mutate();

            int textColor;
            // Checked shows tag-colored text on a white fill; unchecked shows white text on a
            // tag-colored fill.
            if (isChecked()) {
                textColor = tag.getColor();
            } else {
                textColor = Color.WHITE;
            }

            sd.setColor(isChecked() ? Color.WHITE : tag.getColor());
            textName.setTextColor(textColor);

            textName.invalidateDrawable(sd);

            // Only a checked selection chip gets a 1dp stroke in the tag color.
            if (isChecked() && type == TYPE_SELECTION) {
                sd.setStroke(CommonUtilities.getSizeInDp(getContext(),1), tag.getColor());
            }
        }
    }

    public static int getResIdByPosition(int position) {
        return position == 0 ? R.id.tag1 :
                position == 1 ? R.id.tag2 :
                        position == 2 ? R.id.tag3 :
                                position == 3 ? R.id.tag4 :
                                        R.id.tag5;

    }

    public Tag getItemTag() {
        return tag;
    }

    public void setListener(TagsManager.TagsActionsListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View v) {
        if (null != listener) {
            listener.onItemTagged(itemId, tag);
        }
    }

    /**
     * setChecked runs before updateColors, which reads isChecked to choose the colors.
     */
    public void init(long itemId, int count, boolean checked) {
        initTag();
        this.itemId = itemId;
        setCount(count);
        setChecked(checked);
        updateColors();
    }

    public void setCountTextColor(int color) {
        textCount.setTextColor(color);
    }

    public void setCount(int count) {
        this.count = count;
        textCount.setText(String.valueOf(count));
    }

    @Override
    public boolean isChecked() {
        return isChecked;
    }

    @Override
    public void setChecked(boolean b) {
        // The drawable state is rebuilt only on an actual change.
        if (b != isChecked) {
            isChecked = b;
            refreshDrawableState();
        }
    }

    @Override
    public void toggle() {
        setChecked(!isChecked);
    }

    @Override
    public int[] onCreateDrawableState(int extraSpace) {
        // One extra slot is reserved so mergeDrawableStates has room to append state_checked.
        final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
        if (isChecked()) {
            mergeDrawableStates(drawableState, CHECKED_STATE_SET);
        }
        return drawableState;
    }

    public boolean associatedWithTag(Tag tag) {
        // Returns false if either tag is null; otherwise defers to Tag.equals.
        return this.tag != null && tag != null ? this.tag.equals(tag) : false;
    }

    /**
     * Unlike init, this shows the given tag rather than one from TagsManager; mostVoted must be
     * non-null since its color, count and name are read directly.
     */
    public void initForArticle(long itemID, boolean voted, Tag mostVoted) {
        this.itemId = itemID;
        setChecked(voted);
        this.tag = mostVoted;

        int bgColor;
        // The count badge gets a darker shade of the tag color, only when its layout gives it a
        // background.
        if (textCount.getBackground() != null) {
            GradientDrawable sd = (GradientDrawable) textCount.getBackground().mutate();
            bgColor = UIUtils.getDarkerColor(tag.getColor());
            sd.setColor(bgColor);
        }

        textCount.setText(String.valueOf(mostVoted.getCount()));
        GradientDrawable sd = (GradientDrawable) textName.getBackground().mutate();
        bgColor = mostVoted.getColor();
        sd.setColor(bgColor);
        textName.setTextColor(Color.WHITE);
        textName.setText(tag.getName());
        // The stroke is reset to zero width first, so a reused chip shown for an unvoted tag loses
        // any earlier outline; a voted chip then gets a 1dp outline, tag-colored text and a white
        // fill.
        sd.setStroke(CommonUtilities.getSizeInDp(getContext(),0), Color.TRANSPARENT);
        if (voted) {
            textName.setTextColor(bgColor);
            sd.setStroke(CommonUtilities.getSizeInDp(getContext(),1), bgColor);
            sd.setColor(Color.WHITE);
        }
    }
}
