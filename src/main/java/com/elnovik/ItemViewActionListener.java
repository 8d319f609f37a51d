package com.elnovik;

import com.elnovik.model.RelatedItems;

/**
 * Implemented by the activity hosting ItemViewFragment pages. ArticleOptionsListener sends the
 * "read on web" option of the item header here.
 */
public interface ItemViewActionListener {

    /**
     * Index of the page currently shown in the host's pager.
     */
    int currentPagerIndex();

    void onReadOnWebClicked(RelatedItems item);
}
