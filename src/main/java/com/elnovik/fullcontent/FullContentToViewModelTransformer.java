/*
 * Turns parsed content items into recycler view models, keeping their order and making at most one
 * model per item. Text items become a SimpleTextModel whose TextProvider returns the item's raw
 * markup when asked. Images become a FullContentImageModel around a Photo built from the src
 * value. Videos become a FullContentVideoModel only when the related item is recent enough, while
 * ads and unknown type codes produce no model.
 */
package com.elnovik.fullcontent;

import android.content.Context;
import android.support.v7.widget.RecyclerView;

import com.elnovik.model.Photo;
import com.elnovik.model.RelatedItems;
import com.elnovik.utilities.DateTimeUtil;
import com.elnovik.utilities.ImageLoader;
import com.elnovik.viewadapters.v2.recyclermodels.FullContentImageModel;
import com.elnovik.viewadapters.v2.recyclermodels.FullContentVideoModel;
import com.elnovik.viewadapters.v2.recyclermodels.RecyclerViewModel;
import com.elnovik.viewadapters.v2.recyclermodels.SimpleTextModel;
import com.elnovik.viewadapters.v2.recyclermodels.TextProvider;

import java.util.ArrayList;
import java.util.List;

/**
 * Use this guy to transform FullContentItem into the RecyclerViewModel.
 */

public class FullContentToViewModelTransformer {

    private final Context context;
    private final ImageLoader imageLoader;

    public FullContentToViewModelTransformer(Context context, ImageLoader imageLoader) {
        this.context = context;
        this.imageLoader = imageLoader;
    }

    /**
     * A null list yields an empty list rather than null; curItem is read only for video items, to
     * get the publication date.
     */
    public List<RecyclerViewModel<?, RecyclerView.ViewHolder>> transform(List<FullContentItem> curItems, RelatedItems curItem) {
        List<RecyclerViewModel<?, RecyclerView.ViewHolder>> modelsList = new ArrayList<>();
        if (curItems != null) {
            int i = 0;
            for (FullContentItem item : curItems) {
                RecyclerViewModel imageModel;

                switch (item.type) {
                    case FullContentItem.TYPE_TEXT:
                        RecyclerViewModel textModel = new SimpleTextModel(context, new TextProvider() {
                            @Override
                            public CharSequence provide() {
                                // The anonymous provider captures the loop item, so each text
                                // model keeps its own item's raw data.
                                return item.rawData;
                            }
                        });
                        modelsList.add(textModel);
                        break;
                    case FullContentItem.TYPE_AD:
                        // Ad placeholders are dropped here, so ads emitted by the provider never
                        // reach the returned list.
                        break;
                    case FullContentItem.TYPE_IMAGE:
                        imageModel = new FullContentImageModel(context, imageLoader, new Photo(item.rawData));
                        modelsList.add(imageModel);
                        break;
                    // For example, an item published 30 hours ago fails the check below and its
                    // video is skipped, while one published 10 hours ago passes and gets a model.
                    case FullContentItem.TYPE_VIDEO:
                        // videos are shown only for items published within the last 24 hours
                        if (DateTimeUtil.hoursSince(curItem.getPublicationDate()) <= 24) {
                            imageModel = new FullContentVideoModel(context, item.rawData);
                            modelsList.add(imageModel);
                        }
                        break;
                }
                i++;
            }
        }
        return modelsList;
    }


}
