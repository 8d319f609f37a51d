/*
 * Shows a single Photo as an image row. Binding sets the image view's layout params through
 * ImageViewAspectRatioUtil before the load starts, so the row is sized before the bitmap arrives.
 * For list diffing, item identity and content are both decided by Photo.equals, after checking
 * that the other row wraps the same model class.
 */
package com.elnovik.viewadapters.v2.recyclermodels;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import com.elnovik.model.Photo;
import com.elnovik.utilities.Constants;
import com.elnovik.utilities.ImageLoader;
import com.elnovik.utilities.ImageViewAspectRatioUtil;

public class FullContentImageModel extends RecyclerViewModel<Photo, FullContentImageModel.ViewHolder> {

    private final ImageLoader imageLoader;

    public FullContentImageModel(Context context, ImageLoader imageLoader, Photo model) {
        super(context, model);
        this.imageLoader = imageLoader;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Layout params are updated before the load so the view already has its final size while
        // the image is fetched.
        ImageViewAspectRatioUtil.updateLayoutParams(3, holder.imageView);
        imageLoader.loadImage(model).into(holder.imageView);
    }

    @Override
    public int getItemType() {
        return Constants.ViewTypes.FULL_CONTENT_IMAGE;
    }

    /**
     * Identity and content share the same test, so any change that breaks Photo.equals is treated
     * as a different item rather than an update.
     */
    @Override
    public boolean isSameItem(RecyclerViewModel other) {
        boolean isSameItem;
        if(!isSameModelClass(other))
            isSameItem = false;
        else
        {
            Photo otherModel = (Photo)other.getModel();
            isSameItem = this.getModel().equals(otherModel);
        }
        return isSameItem;
    }

    @Override
    public boolean isSameContent(RecyclerViewModel other) {
        boolean sameContent;
        if(!isSameModelClass(other))
            sameContent = false;
        else
        {
            Photo otherModel = (Photo)other.getModel();
            sameContent = this.getModel().equals(otherModel);
        }
        return sameContent;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public ImageView imageView;

        public ViewHolder(View itemView) {
            super(itemView);
            // The item view itself is the ImageView; no child lookup is done.
            imageView = (ImageView) itemView;
        }
    }
}
