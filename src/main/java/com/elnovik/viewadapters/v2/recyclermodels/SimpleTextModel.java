/*
 * Renders a text provider's value as HTML into a row whose root view is itself a TextView, and
 * hides the row when the value is empty. Identity and content checks both come down to equality of
 * the provided values for models of the same class. A changed text is therefore treated as a new
 * item rather than as an update of the old one.
 */
package com.elnovik.viewadapters.v2.recyclermodels;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.elnovik.utilities.CommonUtilities;
import com.elnovik.utilities.Constants;

public class SimpleTextModel extends RecyclerViewModel<TextProvider, SimpleTextModel.ViewHolder> {
    public SimpleTextModel(Context context, TextProvider model) {
        super(context, model);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        CharSequence noHtml = model.provide();
        if (TextUtils.isEmpty(noHtml)) {
            holder.textView.setVisibility(View.GONE);
        } else {
            holder.textView.setVisibility(View.VISIBLE);
            //noinspection deprecation
            CharSequence preview = Html.fromHtml(noHtml.toString());
            preview = CommonUtilities.trim(preview);
            holder.textView.setText(preview);
        }
    }

    @Override
    public int getItemType() {
        return Constants.ViewTypes.SIMPLE_TEXT;
    }

    @Override
    public boolean isSameItem(RecyclerViewModel provider) {
        // The class check must pass before the cast below, which assumes the other model also
        // wraps a TextProvider.
        boolean same = isSameModelClass(provider);
        if (same) {
            TextProvider anotherCast = (TextProvider) provider.getModel();
            same = getModel().provide().equals(anotherCast.provide());
        }
        return same;
    }

    @Override
    public boolean isSameContent(RecyclerViewModel provider) {
        boolean same = isSameModelClass(provider);
        if (same) {
            TextProvider anotherCast = (TextProvider) provider.getModel();
            same = getModel().provide().equals(anotherCast.provide());
        }
        return same;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public TextView textView;

        public ViewHolder(View itemView) {
            super(itemView);
            // The whole item view is cast, so the layout for this type must have a TextView as its
            // root.
            this.textView = (TextView) itemView;
        }
    }
}
