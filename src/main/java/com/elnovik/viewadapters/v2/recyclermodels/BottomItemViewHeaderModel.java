package com.elnovik.viewadapters.v2.recyclermodels;

import android.content.Context;

import com.elnovik.utilities.Constants;

/**
 * The comment count row under an article. Its text is asked from the provider on every bind.
 */
public class BottomItemViewHeaderModel extends RecyclerViewModel<TextProvider, SimpleTextModel.ViewHolder> {

    public BottomItemViewHeaderModel(Context context, TextProvider model) {
        super(context, model);
    }

    @Override
    public void onBindViewHolder(SimpleTextModel.ViewHolder holder, int position) {
        holder.textView.setText(model.provide());
    }

    @Override
    public int getItemType() {
        return Constants.ViewTypes.ITEMVIEW_HEADER_BOTTOM;
    }
}
