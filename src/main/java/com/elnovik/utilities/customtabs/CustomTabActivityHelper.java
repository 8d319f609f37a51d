/*
 * Sends article URLs to a custom tab or, when no browser supports custom tabs, to WebViewActivity,
 * and keeps at most one service binding per helper instance. The static readArticle methods need
 * no binding. bindCustomTabsService and unbindCustomTabsService share mConnection and mClient and
 * are meant to be called as a pair, bind before unbind.
 */
package com.elnovik.utilities.customtabs;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.support.customtabs.CustomTabsClient;
import android.support.customtabs.CustomTabsIntent;
import android.support.customtabs.CustomTabsServiceConnection;
import android.support.v4.content.ContextCompat;

import com.elnovik.R;
import com.elnovik.WebViewActivity;
import com.elnovik.model.RelatedItems;

/**
 * Opens article pages in a Chrome custom tab. Without a browser that supports custom tabs the page
 * opens in WebViewActivity. Activities bind the service while visible so the browser is warmed up.
 */
public class CustomTabActivityHelper {

    /**
     * Set only while the browser service is connected; cleared on disconnect or unbind.
     */
    private CustomTabsClient mClient;
    private CustomTabsServiceConnection mConnection;

    public static void readArticle(Activity activity, RelatedItems item) {
        openCustomTab(activity, item.getUri(), item.getTitle(), item.getAssociatedSource());
    }

    public static void readArticle(Activity activity, String url) {
        openCustomTab(activity, url, null, null);
    }

    private static void openCustomTab(Activity activity, String url, String title, String associatedSource) {
        // Null when no installed browser supports custom tabs; the same check decides whether
        // binding is tried below.
        String packageName = CustomTabsClient.getPackageName(activity, null);
        if (packageName == null) {
            // WebViewActivity reads the page from these three extras; the String-only overload
            // leaves title and source null.
            Intent intent = new Intent(activity, WebViewActivity.class);
            intent.putExtra("title", title);
            intent.putExtra("uri", url);
            intent.putExtra("associatedSource", associatedSource);
            activity.startActivity(intent);
        } else {
            CustomTabsIntent customTabsIntent = new CustomTabsIntent.Builder()
                    .setToolbarColor(ContextCompat.getColor(activity, R.color.primary))
                    .setShowTitle(true)
                    .build();
            // Pins the tab to the browser found above instead of letting the system choose one.
            customTabsIntent.intent.setPackage(packageName);
            customTabsIntent.launchUrl(activity, Uri.parse(url));
        }
    }

    /**
     * Binds to the custom tabs service of the browser, if there is one, and warms it up.
     */
    public void bindCustomTabsService(Activity activity) {
        // Already bound, so a second bind before unbind does nothing.
        if (mConnection != null) {
            return;
        }
        String packageName = CustomTabsClient.getPackageName(activity, null);
        if (packageName == null) {
            return;
        }
        mConnection = new CustomTabsServiceConnection() {
            @Override
            public void onCustomTabsServiceConnected(ComponentName name, CustomTabsClient client) {
                mClient = client;
                // Flags 0; the browser starts its process ahead of the first launch.
                mClient.warmup(0L);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                mClient = null;
            }
        };
        if (!CustomTabsClient.bindCustomTabsService(activity, packageName, mConnection)) {
            // Binding was refused, so unbind must not touch this connection, and a later bind may
            // try again.
            mConnection = null;
        }
    }

    public void unbindCustomTabsService(Activity activity) {
        if (mConnection == null) {
            return;
        }
        activity.unbindService(mConnection);
        // Both cleared so the next bind creates a fresh connection.
        mClient = null;
        mConnection = null;
    }
}
