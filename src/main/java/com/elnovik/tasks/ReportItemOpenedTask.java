package com.elnovik.tasks;

import android.content.Context;

import com.elnovik.locale.LocaleManager;
import com.elnovik.locale.SourceLocale;
import com.google.gson.JsonObject;

import java.util.HashSet;
import java.util.Set;

/**
 * Tells the server that an item was opened: POST api/{sub}/item_opened.json {uri}.
 * execute(uri).
 */
public class ReportItemOpenedTask extends RetryNetworkTask<String, Void, Void> {

    /**
     * Items already reported while the app runs; each item is reported once.
     */
    private static final Set<Long> reportedItems = new HashSet<>();

    public ReportItemOpenedTask(Context context) {
        super(context);
    }

    /**
     * True the first time it is asked for an item id, false afterwards.
     */
    public static synchronized boolean canReportItem(long itemID) {
        return reportedItems.add(itemID);
    }

    @Override
    protected Void doInBackground(String... params) {
        SourceLocale locale = LocaleManager.getInstance().getCurrentLocale();
        String url = locale.getContentHost().replace("http", "https") + "api/" + locale.getSubsystem() + "/item_opened.json";
        JsonObject body = new JsonObject();
        body.addProperty("uri", params[0]);
        execute(url, body);
        return null;
    }
}
