/*
 * Combines the item metadata fetch and the comments fetch for one item id into a single background
 * task that reports both to a two-value listener. Metadata is requested first. Comments are
 * requested only when CommentsManager reports comments as enabled, with the item id used as the
 * cluster id. doInBackground always returns a Response, so a failed part reaches onSuccess as a
 * null field rather than through onError.
 */
package com.elnovik.tasks;

import android.content.Context;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.elnovik.extras.TagsManager;
import com.elnovik.fullcontent.FullContentItemProvider;
import com.elnovik.fullcontent.FullContentItemProviderImpl;
import com.elnovik.locale.LocaleManager;
import com.elnovik.model.ClusterComments;
import com.elnovik.model.ItemMetadata;
import com.elnovik.model.Tag;
import com.elnovik.social.CommentsManager;
import com.elnovik.utilities.LogUtils;

import java.lang.reflect.Type;
import java.util.List;

public class GetItemViewExtrasTask extends RetryNetworkTask<Long, Void, GetItemViewExtrasTask.Response> {

    private final TaskListener2<ItemMetadata, ClusterComments> listener;
    private final boolean isProprietaryContent;

    public GetItemViewExtrasTask(TaskListener2<ItemMetadata, ClusterComments> listener, Context context, boolean isProprietaryContent) {
        super(context);
        this.listener = listener;
        this.isProprietaryContent = isProprietaryContent;
    }

    @Override
    protected Response doInBackground(Long... params) {
        Response response = new Response();
        long itemID = params[0];
        response.metadata = getMetadata(itemID);

        if (CommentsManager.isEnabled()) {
            // When comments are disabled, clusterComments stays null, the same as a failed fetch,
            // so the listener cannot tell the two apart.
            response.clusterComments = getComments(itemID);
        }

        return response;
    }

    /**
     * Same request and parsing as GetClustersCommentsTask: tags are stored per item when allowed,
     * an item whose tags fail to parse is skipped, and any other failure returns null.
     */
    private ClusterComments getComments(long itemID) {
        // context is the field inherited from RetryNetworkTask, since this class declares none.
        TagsManager tagsManager = TagsManager.getInstance(context);
        // The item id fills the cluster id slot of the comments URL.
        String webService = String.format("%1$sapi3/get_cluster_comments/%2$d.json", LocaleManager.getInstance().getCurrentLocale().getContentHost(), itemID);
        // execute is outside the try, so an exception it throws is not caught in this method.
        String data = execute(webService);
        try {
            if (!TextUtils.isEmpty(data)) {
                ClusterComments clusterComments = new Gson().fromJson(data, ClusterComments.class);
                clusterComments.assureFlatten();
                clusterComments.filter(CommentsManager.getInstance(context), 0);
                long clusterID = clusterComments.getClusterID();

                JsonElement jelement = new JsonParser().parse(data);
                JsonObject jobject = jelement.getAsJsonObject();
                JsonArray jArray = jobject.getAsJsonArray("items");
                if (TagsManager.canShowTags()) {
                    for (JsonElement item : jArray) {
                        try {
                            JsonArray jsonTagsArray = item.getAsJsonObject().getAsJsonArray("tags");
                            Type listType = new TypeToken<List<Tag>>() {
                            }.getType();
                            List<Tag> tags = new Gson().fromJson(jsonTagsArray, listType);
                            long itemId = item.getAsJsonObject().get("itemID").getAsLong();
                            tagsManager.setTags(clusterID, itemId, tags);
                        } catch (Exception e) {
                            //item skipped
                        }
                    }
                }

                return clusterComments;
            }
        } catch (Exception e) {
            //silently ignored
        }

        return null;
    }

    @Nullable
    private ItemMetadata getMetadata(long itemID) {
        try {
            String webService = LocaleManager.getInstance().getItemUrl(itemID, isProprietaryContent);
            String result = execute(webService);
            if (!TextUtils.isEmpty(result)) {
                ItemMetadata data = new Gson().fromJson(result, ItemMetadata.class);
                if (data != null) {
                    if (!TextUtils.isEmpty(data.previewText)) {
                        data.previewText = data.previewText.trim();
                    }
                    if (isProprietaryContent) {
                        webService = LocaleManager.getInstance().getItemHTMLUrl(itemID);
                        // An exception here discards the parsed metadata as well.
                        result = execute(webService);
                        FullContentItemProvider provider = new FullContentItemProviderImpl();
                        data.fullContentItems = provider.provideItems(result);
                    }
                    return data;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.LOGI("GetItemViewExtrasTask", "Could not load ItemMetadata");
        }
        return null;
    }

    @Override
    protected void onPostExecute(Response response) {
        super.onPostExecute(response);
        // Reports no callback when no listener was given; cancellation is not checked.
        if (listener != null) {
            if (response == null) {
                listener.onError();
            } else {
                listener.onSuccess(response.metadata, response.clusterComments);
            }
        }
    }

    public static class Response {
        public ItemMetadata metadata;
        public ClusterComments clusterComments;

    }
}
