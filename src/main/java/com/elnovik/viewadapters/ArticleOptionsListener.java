/*
 * Routes a tap on one of the article option views to its action by the view's id; ids that are not
 * handled do nothing. Builder creates one listener per card or header by copying its fields, and
 * these stay fixed afterwards. The more-sources and videos options need the cluster, the other
 * options need the item, and the read-on-web and read-later listeners are optional.
 */
package com.elnovik.viewadapters;

import android.content.Context;
import android.view.View;

import com.elnovik.ItemViewActionListener;
import com.elnovik.R;
import com.elnovik.model.Clusters;
import com.elnovik.model.RelatedItems;
import com.elnovik.utilities.CommonUtilities;

/**
 * Click listener of the article option buttons, shared by the feed cards and the item header:
 * more sources, videos, share, read later, read on web and the "read on site" link.
 */
public class ArticleOptionsListener implements View.OnClickListener {

    private final Context context;
    private final Clusters cluster;
    private final RelatedItems item;
    /**
     * Optional; without it the read-on-web icon does nothing.
     */
    private final ItemViewActionListener readOnWebListener;
    private final String shareTag;
    private final OnReadLaterChangedListener readLaterListener;

    /**
     * Values are copied as they are; nothing is checked, so a missing value shows up only when a
     * tap uses it.
     */
    private ArticleOptionsListener(Builder builder) {
        this.context = builder.context;
        this.cluster = builder.cluster;
        this.item = builder.item;
        this.readOnWebListener = builder.readOnWebListener;
        this.shareTag = builder.shareTag;
        this.readLaterListener = builder.readLaterListener;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.option_more_sources) {
            // The boolean picks the videos view: false here, true for the videos option below.
            context.startActivity(CommonUtilities.goToMoreCoverage(context, false, cluster));
        } else if (id == R.id.option_videos) {
            context.startActivity(CommonUtilities.goToMoreCoverage(context, true, cluster));
        } else if (id == R.id.imageViewShareIcon) {
            CommonUtilities.shareArticle(context, item, shareTag);
        } else if (id == R.id.imageViewReadLaterIcon) {
            // saveReadLater takes the state before the tap, so a saved item gets unsaved.
            CommonUtilities.saveReadLater(context, item.isReadLater(), item);
            if (readLaterListener != null) {
                // isReadLater is read again after saveReadLater returns, so the listener gets the
                // state the save left on the item.
                readLaterListener.onChanged(item.isReadLater(), item.itemID);
            }
        } else if (id == R.id.imageViewWebviewIcon) {
            if (readOnWebListener != null) {
                readOnWebListener.onReadOnWebClicked(item);
            }
        } else if (id == R.id.containerReadOnSite) {
            // Opens the article through CommonUtilities, not through the read-on-web listener.
            CommonUtilities.readArticle(context, item);
        }
    }

    /**
     * Told after the read-later option changed an item, with the item's new state.
     */
    public interface OnReadLaterChangedListener {
        void onChanged(boolean isReadLater, long itemID);
    }

    /**
     * Each setter returns the builder for chaining; any setter may be skipped, which leaves its
     * field null.
     */
    public static class Builder {
        private Context context;
        private Clusters cluster;
        private RelatedItems item;
        private ItemViewActionListener readOnWebListener;
        private String shareTag;
        private OnReadLaterChangedListener readLaterListener;

        public Builder from(Context context) {
            this.context = context;
            return this;
        }

        public Builder cluster(Clusters cluster) {
            this.cluster = cluster;
            return this;
        }

        public Builder item(RelatedItems item) {
            this.item = item;
            return this;
        }

        public Builder readOnWebListener(ItemViewActionListener readOnWebListener) {
            this.readOnWebListener = readOnWebListener;
            return this;
        }

        /**
         * Passed unchanged to CommonUtilities.shareArticle.
         */
        public Builder shareTag(String shareTag) {
            this.shareTag = shareTag;
            return this;
        }

        public Builder readLaterListener(OnReadLaterChangedListener readLaterListener) {
            this.readLaterListener = readLaterListener;
            return this;
        }

        public ArticleOptionsListener build() {
            return new ArticleOptionsListener(this);
        }
    }
}
