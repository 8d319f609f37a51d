// Stand-in for Google Play services' App Indexing Action (not served by any registry): a user action
// (type, title, web URL, app URI) reported to the App Indexing API.
package com.google.android.gms.appindexing;

import android.net.Uri;

public final class Action {
    private final String type;
    private final String title;
    private final Uri webUrl;
    private final Uri appUri;

    private Action(String type, String title, Uri webUrl, Uri appUri) {
        this.type = type;
        this.title = title;
        this.webUrl = webUrl;
        this.appUri = appUri;
    }

    public static Action newAction(String type, String title, Uri webUrl, Uri appUri) {
        return new Action(type, title, webUrl, appUri);
    }

    public String getType() {
        return type;
    }

    public String getTitle() {
        return title;
    }

}
