/*
 * Binds a row of up to five tag views for an item, showing each tag's count and whether it was
 * voted on, and sets a shared tag-action listener. Tags and vote state are looked up using this
 * item's ID together with the IDs of every item in its cluster. When TagsManager says tags can't
 * be shown, the whole tags container is hidden. Both a full bind and a partial bind whose first
 * payload is a Tag run the same bindTags.
 */
package com.elnovik.viewadapters.v2.recyclermodels;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.elnovik.R;
import com.elnovik.data.DataManager;
import com.elnovik.extras.TagsManager;
import com.elnovik.model.RelatedItems;
import com.elnovik.model.Tag;
import com.elnovik.utilities.Constants;
import com.elnovik.views.TagView;

import java.util.ArrayList;
import java.util.List;

public class ItemViewTagsModel extends RecyclerViewModel<RelatedItems, ItemViewTagsModel.ViewHolder> {

    private final TagsManager.TagsActionsListener tagsActionsListener;
    private TagsManager tagsManager;

    public ItemViewTagsModel(Context context, RelatedItems model, TagsManager.TagsActionsListener tagsActionsListener) {
        super(context, model);
        tagsManager = TagsManager.getInstance(context);
        this.tagsActionsListener = tagsActionsListener;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position, List<Object> payloads) {
        super.onBindViewHolder(holder, position, payloads);

        // Expects at least one payload; an empty list throws IndexOutOfBoundsException here. Only
        // the first payload is examined, and payloads other than a Tag leave the views unchanged.
        Object o = payloads.get(0);
        if (o instanceof Tag) {
            bindTags((ViewHolder) holder);
        }

    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        bindTags(holder);
    }


    @Override
    public boolean isSameItem(RecyclerViewModel item) {
        // Row identity and content both compare itemID alone, so the diff treats content as
        // unchanged while the ID matches.
        boolean same = false;
        if (isSameModelClass(item)) {
            RelatedItems c2 = (RelatedItems) item.getModel();
            same = c2.itemID == model.itemID;
        }
        return same;
    }

    @Override
    public boolean isSameContent(RecyclerViewModel item) {
        boolean same = false;
        if (isSameModelClass(item)) {
            RelatedItems c2 = (RelatedItems) item.getModel();
            same = c2.itemID == model.itemID;
        }
        return same;
    }

    public void bindTags(ViewHolder holder) {
        if (TagsManager.canShowTags()) {
            // The IDs of every item in the cluster are passed along with this item's ID. Tag
            // lookup and the voted check therefore cover the cluster, not just one article.
            List<Long> itemsIds = DataManager.getInstance().getAllItemIds(model.clusters);
            List<Tag> itemTags = tagsManager.getItemsTags(model.itemID, itemsIds);
            for (Tag tag : itemTags) {
                // Each tag is matched to one of the holder's five views. A tag with no matching
                // view is skipped without any view being updated.
                TagView tagView = TagsManager.getAssociatedTagView(tag, holder.tagViews);

                if (tagView != null) {
                    boolean voted = tagsManager.isTagVoted(tag, model.itemID, itemsIds);
                    tagView.init(model.itemID, tag.getCount(), voted);
                    tagView.setCountTextColor(ContextCompat.getColor(context, R.color.default_text_color));
                    tagView.setListener(tagsActionsListener);
                }
            }
        } else {
            // This branch only hides the container. bindTags itself never sets it back to visible.
            holder.tagsContainer.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemType() {
        return Constants.ViewTypes.ITEMVIEW_TAGS;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {

        private ViewGroup tagsContainer;
        private ArrayList<TagView> tagViews;


        public ViewHolder(View itemView) {
            super(itemView);

            this.tagsContainer = (ViewGroup) itemView.findViewById(R.id.tags);
            this.tagViews = new ArrayList<>();

            // The five slots are fixed by ID and added in the order tag1 to tag5. This list is
            // what getAssociatedTagView searches.
            tagViews.add((TagView) tagsContainer.findViewById(R.id.tag1));
            tagViews.add((TagView) tagsContainer.findViewById(R.id.tag2));
            tagViews.add((TagView) tagsContainer.findViewById(R.id.tag3));
            tagViews.add((TagView) tagsContainer.findViewById(R.id.tag4));
            tagViews.add((TagView) tagsContainer.findViewById(R.id.tag5));
        }
    }

}
