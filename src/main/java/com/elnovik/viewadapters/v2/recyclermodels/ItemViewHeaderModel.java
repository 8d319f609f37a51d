/*
 * Binds the top header of an item screen: cover image, title, metadata line, read-later icon and
 * an options bar for sources, videos, web view, read-later and share. A full bind filters the
 * cluster by the names from the source database, selects the shown item, sizes the title from a
 * stored font increment and starts the cover load. A listener on that load either hides the image,
 * when too little of it would be visible, or places the drawable itself. A partial bind with the
 * "EVENT_READ_ITEM_CHANGED" payload only swaps the read-later icon. Every option click that gets
 * wired goes to the one ArticleOptionsListener passed in.
 */
package com.elnovik.viewadapters.v2.recyclermodels;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.elnovik.R;
import com.elnovik.database.SourceDBAdapter;
import com.elnovik.font.TextViewPlus;
import com.elnovik.model.Clusters;
import com.elnovik.model.Photo;
import com.elnovik.model.RelatedItems;
import com.elnovik.utilities.CommonUtilities;
import com.elnovik.utilities.Constants;
import com.elnovik.utilities.ImageLoader;
import com.elnovik.utilities.ImageViewAspectRatioUtil;
import com.elnovik.utilities.LogUtils;
import com.elnovik.utilities.NumberOfVideosInCluster;
import com.elnovik.utilities.SharedPreference;
import com.elnovik.utilities.UIUtils;
import com.elnovik.viewadapters.ArticleOptionsListener;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ItemViewHeaderModel extends RecyclerViewModel<RelatedItems, ItemViewHeaderModel.ViewHolder> {

    private final ArticleOptionsListener optionsListener;

    private ImageLoader imageLoader;
    /**
     * Passed to the metadata text builder. When false, initOptionsBar also hides the source and
     * video count texts.
     */
    private boolean isShowingCluster;

    public ItemViewHeaderModel(Context context,
                               ImageLoader imageLoader,
                               RelatedItems item,
                               ArticleOptionsListener optionsListener,
                               boolean isShowingCluster) {
        super(context, item);
        this.isShowingCluster = isShowingCluster;
        this.imageLoader = imageLoader;
        this.optionsListener = optionsListener;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position, List<Object> payloads) {
        super.onBindViewHolder(holder, position, payloads);


        // Only the first payload is read, and only for this model's own holder type. Any other
        // payload leaves the holder as the last full bind set it.
        if (payloads != null && payloads.size() > 0) {
            if (holder instanceof ViewHolder) {
                Object payload = payloads.get(0);
                if ("EVENT_READ_ITEM_CHANGED".equals(payload)) {
                    // The read-later flag is read from the model at this point, so the model must
                    // already hold the new state when the payload is posted.
                    if (model.isReadLater()) {
                        ((ViewHolder) holder).readLaterIcon.setImageResource(R.drawable.icon_read_later_normal);
                    } else {
                        ((ViewHolder) holder).readLaterIcon.setImageResource(R.drawable.icon_read_later_disabled);
                    }
                }
            }
        }
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {


        // A null model is only logged, so the views keep whatever the holder showed before.
        if (model == null) {
            LogUtils.LOGD("Cluster/item is null!");
        } else {

            Clusters clusters = model.clusters;
            updateTextSize(holder);



            // The names returned by the source database are copied into a set and removed from the
            // cluster. setItemToShow runs only after this filtering, so it picks the item by this
            // model's ID from the filtered cluster.
            Set<String> blockedSources = new HashSet<>(SourceDBAdapter.getInstance(context).getAllSourcesNames());
            clusters.filterBlockedSources(blockedSources);
            clusters.setItemToShow(model.getItemID());

            boolean isLandscape = UIUtils.isLandscape(context);

            // Both colours come from the same resource. In landscape, both are replaced by white.
            int srcColor = ContextCompat.getColor(context, R.color.metadata_text_color);
            int timeColor = ContextCompat.getColor(context, R.color.metadata_text_color);

            if (isLandscape) {
                srcColor = Color.WHITE;
                timeColor = Color.WHITE;
            }
            holder.metadata.setText(CommonUtilities.getMetadataText(context, isShowingCluster, model, srcColor, timeColor, 0));

            // The image type sets the cover's layout params. NO_IMAGE and SMALL_IMAGE hide the
            // image at once, yet the load below still starts for every type.
            int imageType = model.getPhoto().getType();
            ImageViewAspectRatioUtil.updateLayoutParams(imageType, holder.cover);
            if (imageType == Constants.NO_IMAGE || imageType == Constants.SMALL_IMAGE) {
                hideImage(holder);
            }

            imageLoader.loadImage(model.getPhoto(), holder.cover, true, new RequestListener<Photo, GlideDrawable>() {
                @Override
                public boolean onException(Exception e, Photo model, Target<GlideDrawable> target, boolean isFirstResource) {
                    return false;
                }

                @Override
                public boolean onResourceReady(GlideDrawable resource, Photo model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                    // The scale is the larger of resource size divided by original photo size on
                    // each axis. The shown fraction is resource height over the photo height at
                    // that scale. Example: a 1000x1000 photo arriving as 900x200 gives scaledX 0.9
                    // and scaledY 0.2, so scaledBy is 0.9. The shown fraction is 200 / (1000 *
                    // 0.9) = 0.22, which is at most 0.33, so the image is hidden. When scaledY is
                    // the larger, the fraction is exactly 1.
                    int photoWidth = model.getWidth();
                    int photoHeight = model.getHeight();

                    int resourceWidth = resource.getIntrinsicWidth();
                    int resourceHeight = resource.getIntrinsicHeight();

                    float scaledX = (float) resourceWidth / photoWidth;
                    float scaledY = (float) resourceHeight / photoHeight;

                    float scaledBy = Math.max(scaledX, scaledY);

                    float imagePercentShown = resourceHeight / (photoHeight * scaledBy);
                    if (imagePercentShown <= 0.33) {
                        hideImage(holder);
                    } else {
                        // Returning true tells Glide the listener has handled the resource. The
                        // drawable therefore reaches the view only through this call, with a null
                        // animation. When the image is hidden, it never reaches the view.
                        // onException returns false, so Glide's own failure handling still runs.
                        target.onResourceReady(resource, null);
                    }

                    return true;
                }
            });

            holder.title.setText(CommonUtilities.safeMark(model.getTitle()));

            if (model.isReadLater()) {
                holder.readLaterIcon.setImageResource(R.drawable.icon_read_later_normal);
            } else {
                holder.readLaterIcon.setImageResource(R.drawable.icon_read_later_disabled);
            }


            // The options views are found by ID inside the holder's root on every bind, not cached
            // in the holder.
            initOptionsBar(model.clusters, holder.root);
        }
    }

    /**
     * The stored integer "font_size_item", default 0, is added in sp to the big text size. That
     * size is converted from pixels first. Example: a base of 18 sp with an increment of 2 gives
     * 20 sp.
     */
    private void updateTextSize(ViewHolder holder) {
        int fontIncrement = SharedPreference.readInteger("font_size_item", 0);
        float defSize = context.getResources().getDimensionPixelSize(R.dimen.text_size_big);
        float sp = CommonUtilities.pixelsToSp(context, defSize);
        sp = sp + fontIncrement;
        holder.title.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
    }

    private void initOptionsBar(Clusters cluster, View parent) {


        // A cluster with 0 or 1 items disables the sources container and icon and blanks the
        // count. Only with 2 or more is the count shown and the click listener attached.
        int sources = cluster.getMaxItemsCount();
        int numberOfVideos = NumberOfVideosInCluster.getNumbersOfVideos(cluster.getRelatedItems());
        TextView textViewSourcesIcon = (TextView) parent.findViewById(R.id.option_more_sources_text);
        TextView textViewVideosIcon = (TextView) parent.findViewById(R.id.option_videos_text);

        ImageView moreSourceIcon = (ImageView) parent.findViewById(R.id.option_more_sources_icon);
        ImageView videoIcon = (ImageView) parent.findViewById(R.id.option_videos_icon);

        ViewGroup sourcesContainer = (ViewGroup) parent.findViewById(R.id.option_more_sources);
        ViewGroup videoContainer = (ViewGroup) parent.findViewById(R.id.option_videos);

        //init listeners
        ImageView imageViewShareIcon = (ImageView) parent.findViewById(R.id.imageViewShareIcon);
        ImageView imageViewWebviewIcon = (ImageView) parent.findViewById(R.id.imageViewWebviewIcon);

        ImageView imageViewReadLaterIcon = (ImageView) parent.findViewById(R.id.imageViewReadLaterIcon);



        if (sources <= 1) {
            sourcesContainer.setEnabled(false);
            moreSourceIcon.setEnabled(false);
            textViewSourcesIcon.setText("");
        } else {
            moreSourceIcon.setEnabled(true);
            sourcesContainer.setEnabled(true);
            textViewSourcesIcon.setText(String.valueOf(sources));
            sourcesContainer.setOnClickListener(optionsListener);
        }

        imageViewWebviewIcon.setOnClickListener(optionsListener);
        imageViewReadLaterIcon.setOnClickListener(optionsListener);

        imageViewShareIcon.setOnClickListener(optionsListener);

        // Videos follow the same pattern: the container gets a click listener only when the
        // related items contain at least one video.
        if (numberOfVideos > 0) {
            videoContainer.setEnabled(true);
            videoIcon.setEnabled(true);
            textViewVideosIcon.setText(String.valueOf(numberOfVideos));
            videoContainer.setOnClickListener(optionsListener);
        } else {
            videoIcon.setEnabled(false);
            videoContainer.setEnabled(false);
            textViewVideosIcon.setText("");
        }

        // Outside cluster mode, the count texts are hidden and disabled whatever the counts were.
        // The containers keep the enabled state and listeners set above.
        if (!isShowingCluster) {
            textViewSourcesIcon.setVisibility(View.GONE);
            textViewVideosIcon.setVisibility(View.GONE);
            textViewSourcesIcon.setEnabled(false);
            textViewVideosIcon.setEnabled(false);
        }

        // The read-later icon is not tinted here; its look comes only from the two drawables
        // chosen during binding.
        tintOptions(
                imageViewWebviewIcon,
                imageViewShareIcon,
                videoIcon,
                moreSourceIcon
        );

    }

    /**
     * Every view gets the same colour state list, so each view's enabled state decides which
     * colour it shows.
     */
    void tintOptions(View... views) {
        for (View view : views) {
            UIUtils.tintViewWithColorStateList(view, R.color.selector_article_option);
        }
    }

    /**
     * The options bar always gets a top margin of the toolbar height. The cast means the context
     * must be an Activity, or a ClassCastException is thrown. The title move and cover removal
     * happen only in landscape, once the cover has been laid out, since getHeight returns 0 before
     * layout.
     */
    private void hideImage(ViewHolder holder) {
        LinearLayout options = (LinearLayout) holder.root.findViewById(R.id.options);

        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) options.getLayoutParams();
        lp.topMargin = UIUtils.getToolbarHeight((Activity) context);

        if (UIUtils.isLandscape(context) && holder.cover.getHeight() != 0) {
            ViewGroup titleParent = (ViewGroup) holder.title.getParent();
            titleParent.setBackgroundColor(Color.TRANSPARENT);
            titleParent.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
            int padding = CommonUtilities.getSizeInDp(context, 16);
            titleParent.setPadding(0, padding, 0, 0);
            holder.title.setTextColor(Color.BLACK);
            ((ViewGroup) titleParent.getParent()).removeView(titleParent);
            LinearLayout fragContainer = (LinearLayout) holder.root.findViewById(R.id.frag_container);
            fragContainer.addView(titleParent, fragContainer.indexOfChild(options) + 1);

            ImageViewAspectRatioUtil.updateLayoutParams(1, holder.cover);
            holder.cover.invalidate();
            holder.cover.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemType() {
        return Constants.ViewTypes.ITEMVIEW_HEADER;
    }

    @Override
    public boolean isSameItem(RecyclerViewModel item) {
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

    /**
     * Looks up the cover, title, metadata and read-later views once, when the holder is created.
     * root is the whole item view and is used for later lookups. The title view is cast to
     * TextViewPlus but stored as a TextView.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        private ViewGroup root;
        private ImageView cover;
        private TextView title;
        private TextView metadata;
        private ImageView readLaterIcon;

        public ViewHolder(View itemView) {
            super(itemView);
            this.root = (ViewGroup) itemView;

            cover = (ImageView) itemView.findViewById(R.id.cover);
            title = (TextViewPlus) itemView.findViewById(R.id.textViewArticleTitle);
            metadata = (TextView) itemView.findViewById(R.id.metadata);
            readLaterIcon = (ImageView) itemView.findViewById(R.id.imageViewReadLaterIcon);
        }
    }

}
