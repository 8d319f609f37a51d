package com.elnovik.viewadapters.v2.recyclermodels;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.elnovik.R;
import com.elnovik.utilities.CommonUtilities;
import com.elnovik.utilities.Constants;
import com.elnovik.viewadapters.v2.ads.NativeAdCarrier;

import java.util.List;

/**
 * Base for one adapter row: it pairs a data object with a holder type, and the adapter creates
 * holders by getItemType.
 */
public abstract class RecyclerViewModel<T, S extends RecyclerView.ViewHolder> {

    protected final Context context;
    protected final T model;

    public T getModel() {
        return model;
    }

    public RecyclerViewModel(Context context, T model) {
        this.context = context;
        this.model = model;
    }

    public abstract void onBindViewHolder(S holder, int position);



    /**
     * By default a payload bind does nothing, so the row keeps its current content.
     */
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position, List<Object> payloads) {

    }


    /**
     * Checks whether the other model's data is an instance of this model's data class.
     */
    protected boolean isSameModelClass(RecyclerViewModel item) {
        // isInstance makes this one-sided: data of a subclass matches this model, but not the
        // other way round. This model's own data must be non-null.
        return item != null && item.getModel() != null && getModel().getClass().isInstance(item.getModel());
    }

    /**
     * Decides whether two objects represent the same item.
     * Base implementation returns isSameModelClass
     */
    public boolean isSameItem(RecyclerViewModel item) {
        return isSameModelClass(item);
    }




    /**
     * Decides whether two objects have the same content.
     * Base implementation returns isSameModelClass
     */
    public boolean isSameContent(RecyclerViewModel item) {
        return isSameModelClass(item);
    }

    /**
     * Should return a unique type for each model used in the adapter.
     *
     * @see RecyclerView.Adapter#getItemViewType(int)
     */
    public abstract int getItemType();

    /**
     * @return -1 by default
     * @see RecyclerView.Adapter#getItemId(int)
     */
    public long getItemId() {
        // RecyclerView.NO_ID is -1, so rows have no stable ids unless a subclass overrides this.
        return RecyclerView.NO_ID;
    }


    /**
     * The types here are the ones each model's getItemType returns. ITEMVIEW_HEADER_BOTTOM and
     * SIMPLE_TEXT share SimpleTextModel.ViewHolder but use different layouts. Ad types are checked
     * only after the fixed types, so an ad type equal to one of them gets the fixed holder.
     */
    public static RecyclerView.ViewHolder createViewHolder(ViewGroup viewGroup, int viewType, LayoutInflater inflater) {
        RecyclerView.ViewHolder holder;
        if (viewType == Constants.ViewTypes.ITEMVIEW_HEADER) {
            View view = inflater.inflate(R.layout.header_itemview, viewGroup, false);
            holder = new ItemViewHeaderModel.ViewHolder(view);
        } else if (viewType == Constants.ViewTypes.COMMENT) {
            View view = inflater.inflate(R.layout.list_item_comment, viewGroup, false);
            holder = new CommentModel.CommentViewHolder(view);
        } else if (viewType == Constants.ViewTypes.ITEMVIEW_HEADER_BOTTOM) {
            View view = inflater.inflate(R.layout.header_itemview_bottom, viewGroup, false);
            holder = new SimpleTextModel.ViewHolder(view);
        } else if (viewType == Constants.ViewTypes.ITEMVIEW_SIMPLE_PREVIEW_TEXT) {
            View view = inflater.inflate(R.layout.item_view_simple_preview_text, viewGroup, false);
            holder = new SimplePreviewTextModel.ViewHolder(view);
        } else if (viewType == Constants.ViewTypes.ITEMVIEW_METADATA) {
            View view = inflater.inflate(R.layout.item_view_metadata, viewGroup, false);
            holder = new ItemMetadataModel.ViewHolder(view);
        } else if (viewType == Constants.ViewTypes.ITEMVIEW_TAGS) {
            View view = inflater.inflate(R.layout.item_view_tags_layout, viewGroup, false);
            holder = new ItemViewTagsModel.ViewHolder(view);
        }
        else if (viewType == Constants.ViewTypes.FULL_CONTENT_IMAGE) {
            View view = inflater.inflate(R.layout.list_item_full_content_image, viewGroup, false);
            holder = new FullContentImageModel.ViewHolder(view);
        } else if (viewType == Constants.ViewTypes.SIMPLE_TEXT) {
            View view = inflater.inflate(R.layout.list_item_full_content_text, viewGroup, false);
            holder = new SimpleTextModel.ViewHolder(view);
        } else if (viewType == Constants.ViewTypes.FULL_CONTENT_VIDEO) {
            View view = inflater.inflate(R.layout.list_item_full_content_video, viewGroup, false);
            holder = new FullContentVideoModel.ViewHolder(view);
        } else if (CommonUtilities.isAdType(viewType)) { // inject viewHolder from ad provider
            holder = NativeAdCarrier.createViewHolder(inflater, viewGroup, viewType);
        } else {
            // An empty placeholder holder keeps an unknown type from returning null.
            holder = new UnknownModel.ViewHolder(new View(viewGroup.getContext())); // return dummy ViewHolder
        }
        return holder;
    }
}
