/*
 * Shows one text provider's value as a preview row. Before any content is set, onBindViewHolder
 * resizes the text from a stored font offset. It then hides the row when the text is empty, or
 * shows a marked and trimmed copy of it.
 */
package com.elnovik.viewadapters.v2.recyclermodels;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;

import com.elnovik.R;
import com.elnovik.font.TextViewPlus;
import com.elnovik.utilities.CommonUtilities;
import com.elnovik.utilities.Constants;
import com.elnovik.utilities.SharedPreference;

public class SimplePreviewTextModel extends RecyclerViewModel<TextProvider, SimplePreviewTextModel.ViewHolder> {
    public SimplePreviewTextModel(Context context, TextProvider model) {
        super(context, model);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Sizing runs before the visibility branch, so a hidden row already has the current font
        // size when it is shown again later.
        updateTextSize(holder);
        CharSequence noHtml = model.provide();
        if (TextUtils.isEmpty(noHtml)) {
            holder.textView.setVisibility(View.GONE);
        } else {
            holder.textView.setVisibility(View.VISIBLE);
            CharSequence preview = noHtml;
            // safeMark takes a String, so any spans carried by the provided CharSequence are lost
            // before trimming.
            preview = CommonUtilities.safeMark(preview.toString());
            preview = CommonUtilities.trim(preview);
            holder.textView.setText(preview);
        }
    }

    private void updateTextSize(ViewHolder holder) {
        // The offset defaults to 0, so with no saved preference the row keeps the plain medium
        // size.
        int fontSizePlus = SharedPreference.readInteger("font_size_item", 0);
        float defSize = context.getResources().getDimensionPixelSize(R.dimen.text_size_medium);
        // The dimension is read in pixels and turned back into sp so the offset can be added in
        // sp; for example, a 16sp base with an offset of 2 gives 18sp.
        float sp = CommonUtilities.pixelsToSp(context, defSize);
        sp += fontSizePlus;
        if (holder.textView != null) {
            holder.textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        }
    }

    @Override
    public int getItemType() {
        return Constants.ViewTypes.ITEMVIEW_SIMPLE_PREVIEW_TEXT;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        private final TextViewPlus textView;

        public ViewHolder(View itemView) {
            super(itemView);
            this.textView = (TextViewPlus) itemView.findViewById(R.id.textViewArticleDesc);
        }
    }
}
