/*
 * Builds plain-text share messages from templates in the application config and shows them through
 * an Android chooser of each app that accepts text/plain sends. The four-argument constructor sets
 * up sharing of one item (title, fallback uri, item id). The context-only one leaves those fields
 * unset and suits showShareAppList, which shares the app's landing page. Each public share path
 * builds a general body and a separate body for the com.twitter.android package. getIntent then
 * turns them into per-app intents, and when event parameters are given it logs analytics and sends
 * the item's index URI through HTTPSConnection.
 */
package com.elnovik.share;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.elnovik.R;
import com.elnovik.connection.HTTPSConnection;
import com.elnovik.extras.ElnoVikApplication;
import com.elnovik.grow.AnalyticsManager;
import com.elnovik.grow.EventParameter;
import com.elnovik.locale.LocaleManager;
import com.elnovik.model.ElnovikConfig;
import com.elnovik.utilities.AppIndexUtils;
import com.elnovik.utilities.CommonUtilities;

import java.util.ArrayList;
import java.util.List;

public final class ShareLogic {
    private Context context;
    /**
     * getURL returns this only when the locale is multi-language and foreign; otherwise the URL is
     * built from itemId.
     */
    private String uri;
    private ElnovikConfig config;
    private String title;
    /**
     * Stays 0 after the context-only constructor, which makes getIntent skip the index request.
     */
    private long itemId;

    public ShareLogic(Context context, String uri, String title, long itemId) {
        this.context = context;
        this.uri = uri;
        this.title = title;
        this.itemId = itemId;
        config = ElnoVikApplication.getinstance().config;

    }

    public ShareLogic(Context context) {
        this.context = context;
        config = ElnoVikApplication.getinstance().config;
    }

    private String getString(int resId, Object... formatArgs) {
        return context.getString(resId, formatArgs);
    }

    private String getTwitterShareAppMessage() {
        String msg = config.getAppConfig().getTwitterAppShareMessageFormat();
        return msg + "\n \n " + CommonUtilities.getLandingPage(context);
    }

    private String getAppShareMessage() {
        String template = config.getAppConfig().getEmailAppShareMessageFormat();
        if (!TextUtils.isEmpty(template)) {
            try {
                // Fills the {appURL} placeholder, e.g. "Try it: {appURL}" becomes "Try it: "
                // followed by the landing page; any exception here falls through to the bare
                // landing page below.
                return template.replace("{appURL}", CommonUtilities.getLandingPage(context));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return CommonUtilities.getLandingPage(context).toString();
    }

    private String getTwitterItemShareMessage() {
        String template = config.getAppConfig().getTwitterShareMessageFormat();
        if (!TextUtils.isEmpty(template)) {
            try {
                // Replaces {itemTitle} with title and puts the item URL on its own line; a null
                // title makes replace throw, and the method then uses the title-space-URL form
                // below.
                return template.replace("{itemTitle}", title).concat("\n").concat(getURL(itemId));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return new StringBuilder().append(title).append(" ").append(getURL(itemId)).toString();
    }

    private String getURL(long itemId) {
        LocaleManager localeManager = LocaleManager.getInstance();
        // Foreign-language content in a multi-language setup shares the uri given at construction
        // instead of the app-index URI derived from itemId.
        if (localeManager.isMultiLanguage() && localeManager.isForeignLanguage()) {
            return uri;
        }
        return AppIndexUtils.getUri(itemId).toString();
    }

    private String getShareItemMessage() {
        String template = config.getAppConfig().getDefaultShareFormat();
        if (!TextUtils.isEmpty(template)) {
            try {
                // This template only substitutes <app> with the app name; the item title appears
                // only in the fallback form.
                return template.replace("<app>", context.getString(R.string.app_name)).concat("\n").concat(getURL(itemId));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return new StringBuilder().append(title).append(" ").append(getURL(itemId)).toString();
    }

    public void showShareAppList() {
        String title = getString(R.string.app_name);
        String body = getAppShareMessage();
        String twitterBody = getTwitterShareAppMessage();
        // Null params make getIntent skip both analytics and the index request.
        share(title, body, twitterBody,null);
    }

    /**
     * Called with no arguments, params is an empty array, so nothing is logged either.
     */
    public void share(EventParameter... params) {
        String body = getShareItemMessage();
        String twitterBody = getTwitterItemShareMessage();
        share(title, body, twitterBody, params);
    }

    public Intent getShareItemIntent(boolean outOfSession, EventParameter... params){
        String body = getShareItemMessage();
        String twitterBody = getTwitterItemShareMessage();
        return getIntent(title, body, twitterBody, params, outOfSession);
    }

    public Intent getShareItemIntent(EventParameter... params){
        // Defaults to in-session analytics logging.
        return getShareItemIntent(false,params);
    }

    public void share(String title, String body, String twitterBody, EventParameter... params) {

        Intent chooserIntent = getIntent(title, body, twitterBody, params, false);
        context.startActivity(chooserIntent);
    }

    @NonNull
    public Intent getIntent(String title, String body, String twitterBody, EventParameter[] params, boolean isOutOfSession) {
        Intent sharingIntent = new Intent();
        sharingIntent.setAction(Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");

        // Side effects run only when event parameters are supplied: a non-zero itemId sends the
        // item's app-index URI to HTTPSConnection.putAsync, and the share is logged in or out of
        // session according to isOutOfSession.
        if (params != null && params.length > 0) {
            if (itemId != 0) {
                new HTTPSConnection(context).putAsync(AppIndexUtils.getUri(itemId).toString());
            }

            if (isOutOfSession) {
                AnalyticsManager.logOutOfSession("User shared an item", params);
            } else {
                AnalyticsManager.log("User shared an item", params);
            }

        }

        final List<Intent> targetedShareIntents = new ArrayList<>();
        // Resolves each activity that handles the generic send intent; each gets its own explicit
        // intent so its text can differ.
        final List<ResolveInfo> activityList = context.getPackageManager().queryIntentActivities(sharingIntent, 0);
        for (ResolveInfo app : activityList) {
            String packageName = app.activityInfo.packageName;
            Intent targetedShareIntent = new Intent(Intent.ACTION_SEND);
            targetedShareIntent.setComponent(new ComponentName(packageName, app.activityInfo.name));
            boolean isImportantApp = isImportantApp(packageName);
            targetedShareIntent.setType("text/plain");
            targetedShareIntent.putExtra(Intent.EXTRA_SUBJECT, title);
            if (TextUtils.equals(packageName, "com.twitter.android")) {
                targetedShareIntent.putExtra(Intent.EXTRA_TEXT, twitterBody);
            } else {
                targetedShareIntent.putExtra(Intent.EXTRA_TEXT, body);
            }
            targetedShareIntent.setPackage(packageName);
            // Important apps are inserted at index 0, so among them the last one found ends up
            // first, while the others keep discovery order.
            if (isImportantApp) {
                targetedShareIntents.add(0, targetedShareIntent);
            } else {
                targetedShareIntents.add(targetedShareIntent);
            }
        }

        // The first list entry becomes the chooser's target and the rest go in as initial intents,
        // so at least one app must resolve; the generic sharingIntent itself is never offered.
        Intent chooserIntent = Intent.createChooser(targetedShareIntents.remove(0), getString(R.string.share_article_with));
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS,
                targetedShareIntents.toArray(new Parcelable[]{}));

        // Lets share start the chooser from a context that is not an Activity.
        chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return chooserIntent;
    }

    /**
     * Package names whose intents getIntent moves to the front of the chooser list.
     */
    private boolean isImportantApp(String packageName) {
        return !TextUtils.isEmpty(packageName) && packageName.equals("com.twitter.android")
                || packageName.equals("com.facebook.katana")
                || packageName.equals("com.facebook.orca")
                || packageName.equals("com.whatsapp")
                || packageName.equals("com.google.android.apps.inbox")
                || packageName.equals("com.google.android.gm");
    }
}
