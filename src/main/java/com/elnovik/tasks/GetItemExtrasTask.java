/*
 * Fetches metadata for one item id in the background and reports it to the listener. LocaleManager
 * supplies the item URL according to whether the content is proprietary. The JSON is parsed to
 * ItemMetadata and its preview text is trimmed. For proprietary content, a second HTML request is
 * turned into full-content items. An empty response, a null parse or any exception yields null,
 * which is delivered as onError.
 */
package com.elnovik.tasks;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.elnovik.fullcontent.FullContentItemProvider;
import com.elnovik.fullcontent.FullContentItemProviderImpl;
import com.elnovik.locale.LocaleManager;
import com.elnovik.model.ItemMetadata;

public class GetItemExtrasTask extends RetryNetworkTask<Long, Void, ItemMetadata> {

    private final TaskListener<ItemMetadata> listener;
    private final boolean isProprietaryContent;

    public GetItemExtrasTask(TaskListener<ItemMetadata> listener, Context context, boolean isProprietaryContent) {
        super(context);
        this.listener = listener;
        this.isProprietaryContent = isProprietaryContent;

    }

    @Override
    protected ItemMetadata doInBackground(Long... params) {
        try {
            String webService = LocaleManager.getInstance().getItemUrl(params[0], isProprietaryContent);
            String result = execute(webService);
            if (!TextUtils.isEmpty(result)) {
                ItemMetadata data = new Gson().fromJson(result, ItemMetadata.class);
                if (data != null) {
                    if (!TextUtils.isEmpty(data.previewText)) {
                        data.previewText = data.previewText.trim();
                    }
                    if (isProprietaryContent) {
                        webService = LocaleManager.getInstance().getItemHTMLUrl(params[0]);
                        // An exception in this second request or its parsing discards the already
                        // parsed metadata as well.
                        result = execute(webService);
                        FullContentItemProvider provider = new FullContentItemProviderImpl();
                        data.fullContentItems = provider.provideItems(result);
                    }
                    return data;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    protected void onPostExecute(ItemMetadata response) {
        super.onPostExecute(response);
        // Unlike the cluster tasks, cancellation is not checked before reporting.
        if (listener != null) {
            if (response == null) {
                listener.onError();
            } else {
                listener.onSuccess(response);
            }
        }
    }
}
