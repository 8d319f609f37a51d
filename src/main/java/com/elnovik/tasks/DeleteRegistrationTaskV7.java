package com.elnovik.tasks;

import android.content.Context;

import com.elnovik.utilities.SharedPreference;
import com.google.gson.JsonObject;

/**
 * Removes this device's notification registration from a locale's server:
 * execute(contentHost, subsystem) -> POST api7/{sub}/delete_android_device_token.do
 * {deviceHash, deviceToken}. The stored device hash is cleared once the server accepted.
 */
public class DeleteRegistrationTaskV7 extends RetryNetworkTask<String, Void, Boolean> {

    public DeleteRegistrationTaskV7(Context context) {
        super(context);
    }

    @Override
    protected Boolean doInBackground(String... params) {
        String contentHost = params[0];
        String subsystem = params[1];
        String url = contentHost.replace("http", "https") + "api7/" + subsystem + "/delete_android_device_token.do";

        JsonObject body = new JsonObject();
        body.addProperty("deviceHash", SharedPreference.readString("noti_dev_hash", ""));
        body.addProperty("deviceToken", SharedPreference.readString("gcm_reg_id", ""));

        if (execute(url, body) != null) {
            SharedPreference.writeString("noti_dev_hash", "");
            return true;
        }
        return false;
    }
}
