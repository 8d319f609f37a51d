/*
 * Fetches the comments of one cluster in the background; the cluster id is the first parameter.
 * The request URL is built from the current locale's content host, and the response is downloaded
 * through the retrying execute. It is parsed into ClusterComments, flattened and filtered against
 * CommentsManager. The raw JSON is then read again to store each item's tags in TagsManager when
 * tags may be shown. onPostExecute reports onError for a null result and onSuccess otherwise, and
 * reports neither when cancelled or when no listener was given.
 */
package com.elnovik.tasks;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.elnovik.extras.TagsManager;
import com.elnovik.locale.LocaleManager;
import com.elnovik.model.ClusterComments;
import com.elnovik.model.Tag;
import com.elnovik.social.CommentsManager;

import java.lang.reflect.Type;
import java.util.List;

public class GetClustersCommentsTask extends RetryNetworkTask<Long, Void, ClusterComments> {

    private TaskListener<ClusterComments> listener;
    private Context context;


    public GetClustersCommentsTask(Context context, TaskListener<ClusterComments> listener) {
        super(context);
        this.context = context;
        this.listener = listener;

    }

    @Override
    protected ClusterComments doInBackground(Long... params) {

        TagsManager tagsManager = TagsManager.getInstance(context);
        // %2$d formats the Long id. No separator is inserted, so a host ending in a slash plus id
        // 42 gives the host followed by api3/get_cluster_comments/42.json.
        String webService = String.format("%1$sapi3/get_cluster_comments/%2$d.json", LocaleManager.getInstance().getCurrentLocale().getContentHost(), params[0]);
        // execute is outside the try, so an exception it throws is not caught here.
        String data = execute(webService);
        // Any parse failure of the comments, including a missing "items" array, drops the whole
        // result and returns null. An item whose "tags" or "itemID" fails to parse is skipped.
        try {
            if (!TextUtils.isEmpty(data)) {
                ClusterComments clusterComments = new Gson().fromJson(data, ClusterComments.class);
                clusterComments.assureFlatten();
                clusterComments.filter(CommentsManager.getInstance(context), 0);
                long clusterID = clusterComments.getClusterID();

                // The raw string is parsed a second time because tags are read per item from the
                // JSON tree, apart from the Gson model.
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
                            // Tags are keyed by the cluster id from the parsed model together with
                            // each item's own itemID.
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

    @Override
    protected void onPostExecute(ClusterComments response) {
        // A cancelled task delivers neither callback.
        if (listener != null && !isCancelled()) {
            if (response == null) {
                listener.onError();
            } else {
                listener.onSuccess(response);
            }
        }
    }


}
