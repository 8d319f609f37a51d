/*
 * doInBackground posts the link through the retrying execute and ignores the answer, so a failure
 * after all tries shows up only in the base class's log. Unlike ReportItemOpenedTask, this class
 * has no once-per-item guard.
 */
package com.elnovik.tasks;

import android.content.Context;

import com.elnovik.locale.LocaleManager;
import com.elnovik.locale.SourceLocale;
import com.google.gson.JsonObject;

/**
 * Tells the server that an item was shared: POST api/{sub}/item_shared.json {link}.
 * execute(link).
 */
public class ReportItemSharedTask extends RetryNetworkTask<String, Void, Void> {

    public ReportItemSharedTask(Context context) {
        super(context);
    }

    @Override
    protected Void doInBackground(String... params) {
        SourceLocale locale = LocaleManager.getInstance().getCurrentLocale();
        String url = locale.getContentHost().replace("http", "https") + "api/" + locale.getSubsystem() + "/item_shared.json";
        JsonObject body = new JsonObject();
        body.addProperty("link", params[0]);
        execute(url, body);
        return null;
    }
}
