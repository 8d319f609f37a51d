/*
 * Reports item views to the Google Play services App Indexing API. indexStart and indexEnd each
 * build the same view action from an item's title, a web URI under the shared BASE_URL, and an
 * android-app URI made from the client's package name. They then call start or end and block until
 * the result arrives. Because end receives an action built the same way as start's, the two calls
 * describe the same view. getUri gives other code the web URI form without needing a client.
 */
package com.elnovik.utilities;

import android.net.Uri;
import android.util.Log;

import com.google.android.gms.appindexing.Action;
import com.google.android.gms.appindexing.AppIndex;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.elnovik.extras.ElnoVikApplication;
import com.elnovik.model.RelatedItems;

public class AppIndexUtils {

    /**
     * Built once when the class is loaded, so ElnoVikApplication.getAppName must already return
     * its value by the first use of this class.
     */
    private static Uri BASE_URL = Uri.parse(String.format("http://go.app-links.example/%1$s/item", ElnoVikApplication.getAppName()));

    public static void indexStart(final GoogleApiClient mClient, RelatedItems item) {
        // Nothing is sent unless the item and client are non-null and the client is connected; in
        // every other case only a warning is logged.
        if(item != null && mClient != null && mClient.isConnected()) {
            final String TITLE = item.getTitle();
            // For an item ID of 42 this is BASE_URL with a "42" path segment appended.
            final Uri WEB_URI = BASE_URL.buildUpon()
                    .appendPath(String.valueOf(item.getItemID())).build();
            // Mirrors the web URI's host and path behind the android-app scheme and package name,
            // tying the web link to this app; the %3$d specifier requires getItemID to return an
            // integral type, or format throws.
            String appUriString = String.format("android-app://%1$s/http/go.app-links.example/%2$s/item/%3$d", mClient.getContext().getPackageName(), ElnoVikApplication.getAppName(), item.getItemID());
            final Uri APP_URI = Uri.parse(appUriString);
            Action viewAction = Action.newAction(
                    "http://schema.org/ViewAction",
                    TITLE,
                    WEB_URI,
                    APP_URI
            );
            PendingResult<Status> result =
                    AppIndex.AppIndexApi.start(mClient, viewAction);
            // await() blocks the calling thread until the API replies; the outcome is only logged,
            // never returned to the caller.
            final boolean success = result.await().isSuccess();
            if (success) {
                Log.d("AppIndex", "App Indexing API: Indexed recipe " + item.getTitle() + " view successfully.");
            } else {
                Log.e("AppIndex", "App Indexing API: There was an error indexing the recipe view.");
            }
        } else {
            LogUtils.LOGW("AppIndex", "Can not call indexStart");
        }
    }


    /**
     * Applies the same gate and builds the action identically to indexStart, so end refers to the
     * view that start opened.
     */
    public static void indexEnd(final GoogleApiClient mClient, RelatedItems item) {
        if(item != null && mClient != null && mClient.isConnected()) {
            final String TITLE = item.getTitle();
            final Uri WEB_URI = BASE_URL.buildUpon()
                    .appendPath(String.valueOf(item.getItemID())).build();
            String appUriString = String.format("android-app://%1$s/http/go.app-links.example/%2$s/item/%3$d", mClient.getContext().getPackageName(), ElnoVikApplication.getAppName(), item.getItemID());
            final Uri APP_URI = Uri.parse(appUriString);
            Action viewAction = Action.newAction(
                    "http://schema.org/ViewAction",
                    TITLE,
                    WEB_URI,
                    APP_URI
            );
            PendingResult<Status> result =
                    AppIndex.AppIndexApi.end(mClient, viewAction);
            final boolean success = result.await().isSuccess();
            if (success) {
                Log.d("AppIndex", "App Indexing API: Indexed recipe " + item.getTitle() + " view end successfully.");
            } else {
                Log.e("AppIndex", "App Indexing API: There was an error indexing the recipe view.");
            }
        }
        else {
            LogUtils.LOGW("AppIndex", "Can not call indexEnd");
        }
    }


    /**
     * Yields the same URI as WEB_URI in indexStart for the given ID.
     */
    public static Uri getUri(long itemId) {
        return BASE_URL.buildUpon()
                .appendPath(String.valueOf(itemId)).build();
    }
}
