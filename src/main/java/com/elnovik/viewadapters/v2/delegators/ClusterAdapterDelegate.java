/*
 * Binds `Clusters` items into `RecyclerView` rows as one delegate of a multi-type adapter.
 * `getViewType` picks one of four layouts from the list mode (expanded or collapsed) and whether
 * the shown item's photo has an image; `onCreateViewHolder` inflates that layout into a
 * `BaseClusterViewHolder`, and `onBindViewHolder` fills it. The mode given at construction selects
 * how a row is bound: 2 takes a reduced search path, while 1 marks the more-sources list, which
 * drops the sources count and comments and reads the per-source read flag. Text sizes add a font
 * increment that is cached from preferences at construction and refreshed only through
 * `updateFontSize`. Row, tag, comment and option clicks are routed to the stored listeners.
 */
package com.elnovik.viewadapters.v2.delegators;

import android.content.Context;
import android.content.res.Resources;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.util.ViewPreloadSizeProvider;
import com.elnovik.R;
import com.elnovik.data.DataManager;
import com.elnovik.extras.TagsManager;
import com.elnovik.fragments.SelectTagFragment;
import com.elnovik.model.Clusters;
import com.elnovik.model.LatestComment;
import com.elnovik.model.Photo;
import com.elnovik.model.RelatedItems;
import com.elnovik.model.Tag;
import com.elnovik.social.CommentsManager;
import com.elnovik.utilities.CommonUtilities;
import com.elnovik.utilities.Constants;
import com.elnovik.utilities.ImageLoader;
import com.elnovik.utilities.ImageViewAspectRatioUtil;
import com.elnovik.utilities.SharedPreference;
import com.elnovik.utilities.UIUtils;
import com.elnovik.viewadapters.ArticleOptionsListener;
import com.elnovik.viewadapters.v2.AdapterDelegate;
import com.elnovik.viewadapters.v2.SummaryViewAdapter;
import com.elnovik.views.TagView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ClusterAdapterDelegate implements AdapterDelegate<Object> {

    /**
     * The four view types `getViewType` can return: expanded with image, expanded without image,
     * collapsed with image, collapsed without image.
     */
    public static final int VIEW_TYPE_CLUSTER = 1;
    public static final int VIEW_TYPE_CLUSTER_NO_IMG = 2;
    public static final int VIEW_TYPE_CLUSTER_COLLAPSED = 3;
    public static final int VIEW_TYPE_CLUSTER_COLLAPSED_NO_IMG = 4;

    private final LayoutInflater infalter;
    private final Context context;
    private final ImageLoader imgLoader;
    private final ViewPreloadSizeProvider preLoadSizeProvider;
    private final List<Integer> viewTypes;
    private final TagsManager tagsManager;
    private final CommentsManager commentsMgr;
    /**
     * Binding mode: 1 is the more-sources list and 2 is search results; any other value, such as
     * the 0 the short constructor passes, binds as the normal summary list.
     */
    private int mode;

    private SummaryViewAdapter.SummaryClickListener summaryClickListener;

    private ArticleOptionsListener.OnReadLaterChangedListener readLaterListener;
    private final Resources res;
    /**
     * Extra sp added to the base title and description sizes in `setTextsSize`; it is read once at
     * construction and changes only when `updateFontSize` is called.
     */
    private int fontIncrement;
    /**
     * Passed to the options builder as the share tag for every row this delegate binds.
     */
    private String SHARED_FROM = "Summary";


    public ClusterAdapterDelegate(Context context,
                                  SummaryViewAdapter.SummaryClickListener summaryClickListener,
                                  ArticleOptionsListener.OnReadLaterChangedListener onReadLaterChangedListener,
                                  ViewPreloadSizeProvider preloadSizeProvider,
                                  int mode) {

        this.context = context;
        this.infalter = LayoutInflater.from(context);
        this.imgLoader = new ImageLoader(context);
        this.preLoadSizeProvider = preloadSizeProvider;
        // Fixed-size list handed out by `getSupportedViewTypes`; the order differs from the
        // numeric ids but holds all four.
        this.viewTypes = Arrays.asList(VIEW_TYPE_CLUSTER,
                VIEW_TYPE_CLUSTER_COLLAPSED,
                VIEW_TYPE_CLUSTER_COLLAPSED_NO_IMG,
                VIEW_TYPE_CLUSTER_NO_IMG
        );
        this.tagsManager = TagsManager.getInstance(context);
        this.commentsMgr = CommentsManager.getInstance(context);
        this.summaryClickListener = summaryClickListener;
        this.readLaterListener = onReadLaterChangedListener;
        this.res = context.getResources();
        // Must come after `context` is assigned, since `getFontIncrement` checks the list mode
        // through it.
        this.fontIncrement = getFontIncrement();
        this.mode = mode;
    }

    public ClusterAdapterDelegate(Context context,
                                  SummaryViewAdapter.SummaryClickListener summaryClickListener,
                                  ArticleOptionsListener.OnReadLaterChangedListener onReadLaterChangedListener,
                                  ViewPreloadSizeProvider preloadSizeProvider) {
        // Mode 0, so rows bind as the normal summary list.
        this(context, summaryClickListener, onReadLaterChangedListener, preloadSizeProvider, 0);
    }

    @Override
    public boolean isForViewType(@NonNull Object item, int position) {
        // Every `Clusters` instance is claimed regardless of position; the layout choice is left
        // to `getViewType`.
        return (item instanceof Clusters);
    }

    @Override
    @NonNull
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v;
        // An unrecognised view type falls back to the expanded image layout.
        int res = R.layout.list_item_image2;
        switch (viewType) {
            case VIEW_TYPE_CLUSTER:
                res = R.layout.list_item_image2;
                break;
            case VIEW_TYPE_CLUSTER_NO_IMG:
                res = R.layout.list_item_no_image2;
                break;
            case VIEW_TYPE_CLUSTER_COLLAPSED:
                res = R.layout.list_item_collapsed;
                break;
            case VIEW_TYPE_CLUSTER_COLLAPSED_NO_IMG:
                res = R.layout.list_item_no_image_collapsed;
                break;
        }
        v = infalter.inflate(res, parent, false);
        BaseClusterViewHolder viewHolder = new BaseClusterViewHolder(v);
        // Only the expanded image layout has its cover layout params adjusted, with argument 3;
        // the other three keep the inflated sizes.
        if (viewType == VIEW_TYPE_CLUSTER)
            ImageViewAspectRatioUtil.updateLayoutParams(3, viewHolder.cover);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(@NonNull Object item, int position,
                                 @NonNull RecyclerView.ViewHolder holder) {
        // Read fresh on each bind and reused below for the metadata text, the description
        // visibility and the comment layout.
        int listMode = UIUtils.getListMode(context);
        getViewType(item, position);
        // mode 1: "more sources" list, mode 2: search results
        final boolean isMoreSourcesList = (mode == 1);
        final Clusters cluster = (Clusters) item;
        // The `RelatedItems` that represents the cluster in this row; title, preview, photo,
        // read-later and source-read state all come from it.
        final RelatedItems relatedItems = cluster.getShowedItem();
        final BaseClusterViewHolder vh = (BaseClusterViewHolder) holder;
        // Search rows return here, so none of the option, tag, read-indicator or comment binding
        // below runs; `bindForSearch` hides those views instead.
        if (mode == 2) {
            bindForSearch(vh, cluster, relatedItems);
            return;
        }

        vh.description.setText(relatedItems.getPreviewText());
        vh.title.setText(CommonUtilities.safeMark(relatedItems.title));
        int srcColor = ContextCompat.getColor(context, R.color.metadata_text_color);
        int timeColor = ContextCompat.getColor(context, R.color.metadata_text_color);
        // In collapse mode both the source and time colours switch to the collapsed metadata
        // colour.
        if (UIUtils.isCollapseMode(context)) {
            srcColor = ContextCompat.getColor(context, R.color.article_metadata_collapsed);
            timeColor = ContextCompat.getColor(context, R.color.article_metadata_collapsed);
        }
        vh.metadata.setText(CommonUtilities.getMetadataText(context,
                isMoreSourcesList,
                relatedItems,
                srcColor,
                timeColor,
                listMode));

        // Rows are recycled, so both branches set visibility and text explicitly; otherwise a
        // holder reused from a row with a preview would keep its old text.
        if (!TextUtils.isEmpty(relatedItems.getPreviewText())) {
            vh.description.setVisibility(View.VISIBLE);
            vh.description.setText(CommonUtilities.safeMark(relatedItems.getPreviewText()));
        } else {
            vh.description.setVisibility(View.GONE);
            vh.description.setText("");
        }

        // One listener, built for this cluster and shown item, is attached to the sources
        // container, the read-later icon and the share icon. It also picks up whatever read-later
        // listener is current at bind time.
        final ArticleOptionsListener.Builder optionBuilder = new ArticleOptionsListener.Builder();
        final ArticleOptionsListener optionsListener = optionBuilder
                .from(context)
                .cluster(cluster)
                .item(relatedItems)
                .shareTag(SHARED_FROM)
                .readLaterListener(readLaterListener)
                .build();

        setTextsSize(vh);
        // Example: a cluster with a max items count of 4 in the normal list enables the sources
        // views, shows "4" and attaches the options listener. With a count of 1, or in the
        // more-sources list, the views are disabled and the text cleared.
        int sourcesCount = cluster.getMaxItemsCount();
        if (sourcesCount > 1 && !isMoreSourcesList) {
            vh.sourcesCount.setEnabled(true);
            vh.sourceImage.setEnabled(true);
            vh.sourcesContainer.setEnabled(true);
            vh.sourcesCount.setText(String.valueOf(sourcesCount));
            vh.sourcesContainer.setOnClickListener(optionsListener);
        } else {
            vh.sourcesCount.setEnabled(false);
            vh.sourceImage.setEnabled(false);
            vh.sourcesContainer.setEnabled(false);
            vh.sourcesCount.setText("");
        }
        // Tinted through a colour state list after the enable/disable above.
        tintOptions(vh.shareIcon, vh.sourceImage);
        vh.readLaterIcon.setOnClickListener(optionsListener);
        // The icon reflects the shown item's read-later flag at bind time.
        if (relatedItems.isReadLater()) {
            vh.readLaterIcon.setImageResource(R.drawable.icon_read_later_normal);
        } else {
            vh.readLaterIcon.setImageResource(R.drawable.icon_read_later_disabled);
        }
        vh.shareIcon.setOnClickListener(optionsListener);
        Photo photo = relatedItems.getPhoto();
        // The same `hasImage` test drives `getViewType`, so the cover is only loaded for the image
        // layouts. `playIcon` is null-checked because a holder field stays null when its layout
        // lacks that view.
        if (photo.hasImage()) {
            imgLoader.loadImage(relatedItems.getPhoto()).into(vh.cover);
            if (preLoadSizeProvider != null)
                preLoadSizeProvider.setView(vh.cover);
            if (vh.playIcon != null) {
                if (photo.getType() == Constants.VIDEO)
                    vh.playIcon.setVisibility(View.VISIBLE);
                else
                    vh.playIcon.setVisibility(View.GONE);
            }
        }

        // A row click forwards the shown item and its cluster to the summary listener when one is
        // set.
        vh.parent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (summaryClickListener != null) {
                    summaryClickListener.onRelatedItemClicked(relatedItems, cluster);
                }
            }
        });
        // Returns true, consuming the long press even when no listener is set.
        vh.parent.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                if (summaryClickListener != null) {
                    summaryClickListener.onRelatedItemLongClickListener(relatedItems, cluster);
                }
                return true;
            }
        });
        // When tags cannot be shown, both the tag view and the select-tag prompt are hidden.
        if (TagsManager.canShowTags()) {
            bindTags(vh, cluster, relatedItems);
        } else {
            hideTag(vh);
        }

        // The more-sources list marks a row by the per-source read flag; other lists use the
        // cluster-wide flag.
        boolean isRead = isMoreSourcesList ? relatedItems.isSourceRead : cluster.isClusterRead;
        if (isRead) {
            vh.readIndicatorBackLayer.setVisibility(View.VISIBLE);
            vh.readIndicator.setVisibility(View.VISIBLE);
        } else {
            vh.readIndicatorBackLayer.setVisibility(View.GONE);
            vh.readIndicator.setVisibility(View.GONE);
        }

        // In collapsed mode an increment of 1 or more always hides the description, and 0 shows it
        // even when the preview is empty. Outside collapsed mode it is only forced visible when
        // text exists, matching the earlier check.
        if (listMode == Constants.MODE_COLLAPSED) {
            if (fontIncrement >= 1) {
                vh.description.setVisibility(View.GONE);
            } else {
                vh.description.setVisibility(View.VISIBLE);
            }
        }
        else if (!TextUtils.isEmpty(relatedItems.getPreviewText())) {
            vh.description.setVisibility(View.VISIBLE);
        }
        // Comments are bound only when enabled and not in the more-sources list. Expanded rows
        // show the divider, latest comment preview, avatar and count text. Collapsed rows show
        // only the numeric count on a tinted nine-patch.
        if (CommentsManager.isEnabled() && !isMoreSourcesList) {
            final LatestComment latestComment = commentsMgr.getLatestComment(cluster.clusterID);
            boolean hideCount = shouldHideCommentCount(latestComment);
            if (hideCount) {
                // `shouldHideCommentCount` has already rejected a null entry or a count of 0 or
                // less, and in expanded mode also a missing last comment, so the dereferences
                // below do not see a null there.
                hideCommentsCount(vh);
            } else {
                if (listMode == Constants.MODE_EXPANDED) {
                    vh.commentsDivider.setVisibility(View.VISIBLE);
                    vh.latestComment.setVisibility(View.VISIBLE);
                    vh.commentsCount.setVisibility(View.VISIBLE);
                    vh.latestComment.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (summaryClickListener != null) {
                                // Uses the `latestComment` captured at bind time, not one looked
                                // up at click time.
                                summaryClickListener.onLatestCommentClick(relatedItems, latestComment.getLastComment().getId());
                            }
                        }
                    });
                    vh.commentsCount.setText(CommonUtilities.getCommentsCountText(context, latestComment));
                    vh.nickname.setText(latestComment.getLastComment().getDisplayName());
                    vh.commentBody.setText(latestComment.getLastComment().getBody());
                    imgLoader.loadAvatar(vh.avatar, latestComment.getLastComment());
                } else {
                    // Collapsed rows show the raw max count, e.g. "3", with no blocked-author
                    // check.
                    int commentsCount = latestComment.getMaxCommentsInCluster();
                    vh.commentsCount.setText(String.valueOf(commentsCount));
                    UIUtils.tintNinePatch(vh.commentsCount, ContextCompat.getColor(context, R.color.comment_count_background));
                    vh.commentsCount.setVisibility(View.VISIBLE);
                }
            }
        } else {
            hideCommentsCount(vh);
        }
    }

    /**
     * Used by both the normal and search bindings to hide both tag affordances.
     */
    private void hideTag(BaseClusterViewHolder vh) {
        vh.tagView.setVisibility(View.GONE);
        vh.selectTag.setVisibility(View.GONE);
    }

    /**
     * Clicking either tag view opens `SelectTagFragment` at the clicked view's screen position.
     * The fragment is added to `window_container` on the back stack, which requires `context` to
     * be an `AppCompatActivity`. The row then shows the most-voted tag, or the select-tag prompt
     * when there is none.
     */
    private void bindTags(BaseClusterViewHolder vh, final Clusters cluster, final RelatedItems item) {
        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String tag = SelectTagFragment.class.getCanonicalName();
                int[] screenCoordinates = new int[2];
                view.getLocationOnScreen(screenCoordinates);
                // Ids and tags are fetched again at click time, so the dialog sees the data
                // current when it opens rather than at bind time.
                List<Long> itemIds = DataManager.getInstance().getAllItemIds(cluster);
                ArrayList<Tag> tags = tagsManager.getItemsTags(item.itemID, itemIds);

                SelectTagFragment fragment = SelectTagFragment.newInstance(screenCoordinates, tags, itemIds, cluster.getFirstTopic());
                ((AppCompatActivity) context).getSupportFragmentManager()
                        .beginTransaction()
                        .add(R.id.window_container, fragment, tag)
                        .addToBackStack(null)
                        .commitAllowingStateLoss();
            }
        };
        vh.tagView.setOnClickListener(clickListener);
        vh.selectTag.setOnClickListener(clickListener);

        // The most-voted tag is chosen from the tags of every item id in the cluster, relative to
        // the shown item's id.
        List<Long> itemsIds = DataManager.getInstance().getAllItemIds(cluster);
        List<Tag> item_tags = tagsManager.getAllItemTags(itemsIds);
        Tag mostVoted = tagsManager.getMostVotedTag(item_tags, item.itemID);
        if (mostVoted != null) {
            vh.tagView.setVisibility(View.VISIBLE);
            vh.selectTag.setVisibility(View.GONE);
            boolean voted = tagsManager.isTagVoted(mostVoted, item.itemID, itemsIds);
            vh.tagView.initForArticle(item.itemID, voted, mostVoted);
        } else {
            vh.tagView.setVisibility(View.GONE);
            vh.selectTag.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Applies the article-option colour state list to each given view in turn.
     */
    void tintOptions(View... views) {
        for (View v : views) {
            UIUtils.tintViewWithColorStateList(v, R.color.selector_article_option);
        }
    }

    /**
     * Search rows show the preview, the associated source as metadata and the title without
     * `safeMark`. The options bar, read indicators, tags and comments are hidden. Only a plain
     * click is attached.
     */
    private void bindForSearch(BaseClusterViewHolder vh, final Clusters cluster, final RelatedItems relatedItems) {
        vh.description.setText(relatedItems.getPreviewText());
        vh.metadata.setText(relatedItems.associatedSource);
        vh.title.setText(relatedItems.title);
        vh.articleOptions.setVisibility(View.GONE);
        vh.readIndicator.setVisibility(View.GONE);
        vh.readIndicatorBackLayer.setVisibility(View.GONE);
        hideTag(vh);
        hideCommentsCount(vh);
        vh.parent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (summaryClickListener != null) {
                    summaryClickListener.onRelatedItemClicked(relatedItems, cluster);
                }
            }
        });
    }

    /**
     * The latest-comment container and divider are only hidden in expanded mode; in collapsed mode
     * only the count view is touched.
     */
    private void hideCommentsCount(BaseClusterViewHolder vh) {
        if (UIUtils.getListMode(context) == Constants.MODE_EXPANDED) {
            vh.latestComment.setVisibility(View.GONE);
            vh.commentsDivider.setVisibility(View.GONE);
        }
        vh.commentsCount.setVisibility(View.GONE);
    }

    @Override
    public int getViewType(Object item, int position) {
        // Assumes `isForViewType` accepted the item, so the cast cannot fail for items routed
        // here.
        Clusters clusters = (Clusters) item;
        RelatedItems relatedItems = clusters.getShowedItem();
        int listMode = UIUtils.getListMode(context);
        // Example: expanded mode with an image gives `VIEW_TYPE_CLUSTER` (1); collapsed mode
        // without an image gives `VIEW_TYPE_CLUSTER_COLLAPSED_NO_IMG` (4).
        boolean hasImage = relatedItems.getPhoto().hasImage();
        if (listMode == Constants.MODE_EXPANDED) {
            return hasImage ? VIEW_TYPE_CLUSTER : VIEW_TYPE_CLUSTER_NO_IMG;
        } else {
            return hasImage ? VIEW_TYPE_CLUSTER_COLLAPSED : VIEW_TYPE_CLUSTER_COLLAPSED_NO_IMG;
        }
    }

    @Override
    public List<Integer> getSupportedViewTypes() {
        return viewTypes;
    }


    /**
     * Hidden when there is no entry or the max count is 0 or less. In expanded mode it is also
     * hidden when the last comment is missing or its author is blocked. Example: a count of 3 from
     * a blocked author is hidden in expanded mode but shown as "3" in collapsed mode.
     */
    private boolean shouldHideCommentCount(LatestComment latestComment) {
        boolean hideCommentsCount =
                latestComment == null || latestComment.getMaxCommentsInCluster() <= 0;
        if (!hideCommentsCount) {
            if (UIUtils.getListMode(context) == Constants.MODE_EXPANDED) {
                if (latestComment.getLastComment() != null) {
                    String authorNetworkID = latestComment.getLastComment().getAuthorNetworkID();
                    CommentsManager mgr = CommentsManager.getInstance(context);
                    hideCommentsCount = mgr.isCommentingUserBlocked(authorNetworkID);
                } else {
                    hideCommentsCount = true;
                }
            }
        }
        return hideCommentsCount;
    }

    /**
     * Base sizes are read in pixels, converted to sp, then the increment is added. Example: a
     * small base of 12sp with an increment of 2 gives a 14sp description. The title uses the
     * medium base in collapse mode and the big base otherwise.
     */
    protected void setTextsSize(BaseClusterViewHolder holder) {
        float defSize = context.getResources().getDimensionPixelSize(R.dimen.text_size_small);
        float sp = CommonUtilities.pixelsToSp(context, defSize);
        sp += fontIncrement;
        holder.description.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        if (UIUtils.isCollapseMode(context))
            defSize = context.getResources().getDimensionPixelSize(R.dimen.text_size_medium);
        else
            defSize = context.getResources().getDimensionPixelSize(R.dimen.text_size_big);
        sp = CommonUtilities.pixelsToSp(context, defSize);
        sp += fontIncrement;
        holder.title.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
    }

    /**
     * Expanded and collapsed modes keep separate preference keys, both defaulting to 0. The mode
     * at the time of the call decides which key is read.
     */
    public int getFontIncrement() {
        if (UIUtils.isCollapseMode(context))
            return SharedPreference.readInteger("font_size_collapsed", 0);
        else
            return SharedPreference.readInteger("font_size", 0);
    }

    /**
     * Only rows bound after this call get the new listener, because each bind builds a fresh
     * options listener from this field.
     */
    public void setOnReadLaterChangedListener(ArticleOptionsListener.OnReadLaterChangedListener onReadLaterChangedListener) {
        this.readLaterListener = onReadLaterChangedListener;
    }

    /**
     * Call after the font preference or list mode changes, then rebind rows; `setTextsSize` only
     * reads the cached value.
     */
    public void updateFontSize() {
        this.fontIncrement = getFontIncrement();
    }

    /**
     * Caches the child views of whichever of the four layouts was inflated; a view absent from
     * that layout leaves its field null.
     */
    public class BaseClusterViewHolder extends RecyclerView.ViewHolder {

        ViewGroup parent;
        TextView title;
        TextView description;
        ImageView cover;
        TextView metadata;
        View readIndicator;
        View readIndicatorBackLayer;

        ViewGroup latestComment;
        TextView nickname;
        TextView commentsCount;
        TextView commentBody;
        ImageView avatar;
        View commentsDivider;
        ImageView readItemIcon;
        TagView tagView;
        View selectTag;
        ViewGroup articleOptions;
        ImageView shareIcon;
        TextView sourcesCount;
        ImageView sourceImage;
        ViewGroup sourcesContainer;
        ImageView readLaterIcon;
        ImageView playIcon;

        public BaseClusterViewHolder(View v) {
            super(v);
            parent = (ViewGroup) v.findViewById(R.id.parent);
            title = (TextView) v.findViewById(R.id.title);
            description = (TextView) v.findViewById(R.id.description);
            cover = (ImageView) v.findViewById(R.id.cover);
            metadata = (TextView) v.findViewById(R.id.metadata);
            readIndicator = v.findViewById(R.id.read_indicator);
            readIndicatorBackLayer = v.findViewById(R.id.read_indicator_back_layer);
            latestComment = (ViewGroup) v.findViewById(R.id.latest_comment_container);
            nickname = (TextView) v.findViewById(R.id.nickname);
            commentsCount = (TextView) v.findViewById(R.id.text_comments_count);
            commentBody = (TextView) v.findViewById(R.id.comment);
            avatar = (ImageView) v.findViewById(R.id.avatar);
            commentsDivider = v.findViewById(R.id.divider);
            tagView = (TagView) v.findViewById(R.id.tag);
            selectTag = v.findViewById(R.id.select_tag);
            articleOptions = (ViewGroup) v.findViewById(R.id.articles_options);
            shareIcon = (ImageView) v.findViewById(R.id.imageViewShareIcon);
            sourcesCount = (TextView) v.findViewById(R.id.option_more_sources_text);
            sourceImage = (ImageView) v.findViewById(R.id.option_more_sources_icon);
            sourcesContainer = (ViewGroup) v.findViewById(R.id.option_more_sources);
            commentsCount = (TextView) v.findViewById(R.id.text_comments_count);
            readLaterIcon = (ImageView) v.findViewById(R.id.imageViewReadLaterIcon);
            playIcon = (ImageView) v.findViewById(R.id.ic_video_play);
        }
    }
}
