/*
 * Shows a video row whose model is a video URI string. Binding loads a thumbnail built from that
 * string into the thumbnail view and makes a tap start ExoPlayerVideoActivity with the same string
 * under the "video_uri" extra. For list diffing, two rows are the same item, and have the same
 * content, when their model strings are equal, after a model class check.
 */
package com.elnovik.viewadapters.v2.recyclermodels;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import com.elnovik.ExoPlayerVideoActivity;
import com.elnovik.R;
import com.elnovik.model.VideoThumbnail;
import com.elnovik.utilities.Constants;
import com.elnovik.utilities.ImageLoader;
import com.elnovik.utilities.ImageViewAspectRatioUtil;

public class FullContentVideoModel extends RecyclerViewModel<String, FullContentVideoModel.ViewHolder> {

    public FullContentVideoModel(Context context, String model) {
        super(context, model);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // The thumbnail is sized before the load starts, the same way FullContentImageModel sizes
        // its image.
        ImageViewAspectRatioUtil.updateLayoutParams(3, holder.thumbnail);

        // A fresh ImageLoader is created on every bind; the thumbnail request is built from the
        // model string wrapped in a VideoThumbnail.
        new ImageLoader(context)
                .loadVideoThumbnail(new VideoThumbnail(model))
                .into(holder.thumbnail);

        // The listener goes on the thumbnail view, not the whole row, and replaces any listener
        // left by a recycled holder.
        holder.thumbnail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(v.getContext(), ExoPlayerVideoActivity.class);
                // The player receives the raw model string, so whatever form the string takes here
                // must be one the player accepts.
                i.putExtra("video_uri", model);
                v.getContext().startActivity(i);
            }
        });
    }

    @Override
    public int getItemType() {
        return Constants.ViewTypes.FULL_CONTENT_VIDEO;
    }

    /**
     * Identity and content use the same string comparison, so a changed URI counts as a new item.
     */
    @Override
    public boolean isSameItem(RecyclerViewModel other) {
        boolean sameItem;
        if(!isSameModelClass(other))
            sameItem = false;
        else
        {
            String otherModel = (String)other.getModel();
            sameItem = otherModel.equals(this.getModel());
        }
        return sameItem;
    }

    @Override
    public boolean isSameContent(RecyclerViewModel other) {
        boolean sameContent;
        if(!isSameModelClass(other))
            sameContent = false;
        else
        {
            String otherModel = (String) other.getModel();
            sameContent = otherModel.equals(this.getModel());
        }
        return sameContent;
    }

    /**
     * Looks up the thumbnail and play-icon views by id once per inflated row.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public ImageView thumbnail;
        public ImageView playIcon;

        public ViewHolder(View itemView) {
            super(itemView);
            thumbnail  = (ImageView) itemView.findViewById(R.id.video_thumbnail);
            playIcon = (ImageView) itemView.findViewById(R.id.icon_play);
        }
    }
}
