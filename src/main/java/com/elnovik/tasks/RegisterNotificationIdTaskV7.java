/*
 * The String parameters are ignored: the URL, the topics and the credentials all come from the
 * current locale, TopicDBAdapter and the stored preferences. The body is posted through the
 * retrying execute(url, body). The result is false only when no try got a 2xx answer.
 */
package com.elnovik.tasks;

import android.content.Context;
import android.text.TextUtils;

import com.elnovik.database.TopicDBAdapter;
import com.elnovik.locale.LocaleManager;
import com.elnovik.locale.SourceLocale;
import com.elnovik.model.Topic;
import com.elnovik.utilities.LogUtils;
import com.elnovik.utilities.SharedPreference;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * Registers this device for the notifications of the followed topics of the current locale:
 * POST api7/{sub}/register_android_device_token.do {deviceHash, deviceToken, topics}. A device
 * hash in the answer is kept (pref noti_dev_hash) for the next registration and the
 * deregistration. execute().
 */
public class RegisterNotificationIdTaskV7 extends RetryNetworkTask<String, Void, Boolean> {

    private static final String TAG = RegisterNotificationIdTaskV7.class.getSimpleName();

    public RegisterNotificationIdTaskV7(Context context) {
        super(context);
    }

    @Override
    protected Boolean doInBackground(String... params) {
        SourceLocale locale = LocaleManager.getInstance().getCurrentLocale();
        String url = locale.getContentHost().replace("http", "https") + "api7/" + locale.getSubsystem() + "/register_android_device_token.do";

        JsonArray topics = new JsonArray();
        for (Topic topic : TopicDBAdapter.getInstance(context).getFollowedTopics()) {
            topics.add(topic.getTopicName());
        }
        JsonObject body = new JsonObject();
        // Until some server answer supplies a device hash, an empty one is sent.
        body.addProperty("deviceHash", SharedPreference.readString("noti_dev_hash", ""));
        body.addProperty("deviceToken", SharedPreference.readString("gcm_reg_id", ""));
        body.add("topics", topics);

        // execute returns null once every try has failed or the task is cancelled; an empty 2xx
        // body still counts as registered.
        String response = execute(url, body);
        if (response == null) {
            LogUtils.LOGE(TAG, "Could not register device for " + topics.size() + " topics");
            return false;
        }
        // A body that is not JSON, or a deviceHash that is not a plain value, makes parsing throw.
        // That is only logged, and the registration still counts as done because the server
        // accepted it.
        try {
            if (!TextUtils.isEmpty(response)) {
                JsonElement answer = new JsonParser().parse(response);
                // An answer without a deviceHash leaves the stored one in place, so later
                // registrations keep sending it.
                if (answer.isJsonObject() && answer.getAsJsonObject().has("deviceHash")) {
                    SharedPreference.writeString("noti_dev_hash", answer.getAsJsonObject().get("deviceHash").getAsString());
                }
            }
        } catch (RuntimeException e) {
            LogUtils.LOGW(TAG, "Unreadable registration answer " + e.getMessage());
        }
        return true;
    }
}
