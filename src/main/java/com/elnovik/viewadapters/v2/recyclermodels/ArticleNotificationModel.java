/*
 * Binds one related article into a notification row, showing its title, a metadata line and an
 * optional thumbnail. A click on the row opens the article in ItemViewActivity. The article comes
 * in through the constructor, and ArticleViewHolder caches the row's child views by id so each
 * bind only sets values on them.
 */
package com.elnovik.viewadapters.v2.recyclermodels;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.elnovik.ItemViewActivity;
import com.elnovik.R;
import com.elnovik.model.RelatedItems;
import com.elnovik.utilities.CommonUtilities;
import com.elnovik.utilities.ImageLoader;

public class ArticleNotificationModel extends NotificationRecyclerViewModel<RelatedItems, ArticleNotificationModel.ArticleViewHolder>
{

    /**
     * Each model instance creates its own loader in the constructor and uses it for that row's
     * thumbnail.
     */
    ImageLoader imageLoader;

    public ArticleNotificationModel(Context context, RelatedItems model)
    {
        super(context, model);
        imageLoader = new ImageLoader(context);

    }

    @Override
    public void onBindViewHolder(final ArticleNotificationModel.ArticleViewHolder holder, int position)
    {
        // Colours are resolved from the holder's view context, not from the model's stored
        // context.
        Context context = holder.container.getContext();
        holder.text.setText(model.getTitle());
        // The same lighter text colour is passed for both colour arguments; the flag and trailing
        // 1 go through as given.
        holder.metadata.setText(CommonUtilities.getMetadataText(context, true, model, ContextCompat.getColor(context, R.color.default_text_color_lighter), ContextCompat.getColor(context, R.color.default_text_color_lighter), 1));

        // Visibility is set in both branches because holders are recycled, so a row without a
        // photo must undo a previous row's VISIBLE; GONE also frees the image's space.
        if (model.getPhoto().hasImage())
        {
            imageLoader.loadImage(model.getPhoto()).into(holder.image);
            holder.image.setVisibility(View.VISIBLE);
        }
        else
        {
            holder.image.setVisibility(View.GONE);
        }

        //region Click
        holder.container.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // A one-element id array with index 0 makes the activity open on this single
                // article; the same id is repeated as the related item id.
                Intent i = new Intent(v.getContext(), ItemViewActivity.class);
                long[] ids = {model.getItemID()};
                i.putExtra("bundle_key_id", ids);
                i.putExtra("bundle_index", 0);
                i.putExtra("bundle_rel_item_id", model.getItemID());
                i.putExtra("bundle_showing_cluster", true);

                v.getContext().startActivity(i);
             }
        });
        //endregion

    }

    @Override
    public int getItemType()
    {
        return TYPE_ARTICLE;
    }

    public static class ArticleViewHolder extends RecyclerView.ViewHolder
    {
        public ViewGroup container;
        public ImageView image;
        public TextView text;
        public TextView metadata;

        /**
         * Views are looked up by id in the row layout, and a missing id leaves its field null.
         */
        public ArticleViewHolder(View v)
        {
            super(v);
            container = (ViewGroup) v.findViewById(R.id.container);
            image = (ImageView) v.findViewById(R.id.image);
            text = (TextView) v.findViewById(R.id.text_title);
            metadata = (TextView) v.findViewById(R.id.text_metadata);
        }

    }
}
