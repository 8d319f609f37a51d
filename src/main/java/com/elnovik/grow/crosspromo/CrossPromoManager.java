/*
 * Fetches a list of recommended apps on a background thread, keeps only those whose store page
 * yields an icon, then stores the list and reports it on the main thread. The singleton starts
 * this fetch in its constructor, so the result may arrive before any listener is attached.
 * setListener covers that case by replaying a cached non-empty list straight away.
 * fetchRecommendedApps can also be called again, and each completion replaces the cached list.
 */
package com.elnovik.grow.crosspromo;

import android.content.Context;
import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.VisibleForTesting;
import android.support.annotation.WorkerThread;
import android.text.TextUtils;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.elnovik.connection.HTTPSConnection;
import com.elnovik.locale.LocaleManager;
import com.elnovik.model.CrossPromoApp;
import com.elnovik.tasks.TaskListener;
import com.elnovik.utilities.LogUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;

public class CrossPromoManager {
  private static final String TAG = CrossPromoManager.class.getCanonicalName();
  private static CrossPromoManager instance;
  private final HTTPSConnection client;
  private final LocaleManager localeManager;
  private final Context context;
  /**
   * Null until a fetch completes, and reset to null when a fetch fails; onPostExecute replaces it
   * as a whole each time.
   */
  private List<CrossPromoApp> crossPromoApps;
  private TaskListener<List<CrossPromoApp>> listener;

  /**
   * Only the first caller's context and the shared LocaleManager build the instance; contexts
   * passed on later calls are ignored.
   */
  public static CrossPromoManager getInstance(Context context) {
    if (instance == null) {
      instance = new CrossPromoManager(context, LocaleManager.getInstance());
    }
    return instance;
  }

  @VisibleForTesting
  public CrossPromoManager(Context context, LocaleManager localeManager) {
    // The application context is kept rather than the caller's, so the long-lived singleton does
    // not hold on to an Activity.
    this.context = context.getApplicationContext();
    client = new HTTPSConnection(context);
    this.localeManager = localeManager;
    // The fetch starts here, so building the manager always triggers one network request.
    fetchRecommendedApps();
  }

  @Nullable
  @WorkerThread
  @VisibleForTesting
  public List<CrossPromoApp> parseRecommendations(String response) {
    if (!TextUtils.isEmpty(response)) {
      try {
        List<CrossPromoApp> recommendedApps = new ArrayList<>();
        JsonElement jElement = new JsonParser().parse(response);
        JsonArray apps_v2 = jElement.getAsJsonObject().getAsJsonArray("apps_v2");
        if (apps_v2 != null) {
          for (JsonElement jsonElement : apps_v2) {
            String displayName = jsonElement.getAsJsonObject().get("displayName").getAsString();
            String packageName = jsonElement.getAsJsonObject().get("androidPackage").getAsString();
            String appURL = jsonElement.getAsJsonObject().get("androidDownloadLink").getAsString();
            if (TextUtils.isEmpty(displayName) || TextUtils.isEmpty(packageName) || TextUtils.isEmpty(appURL)) {
              continue;
            }
            CrossPromoApp appModel = new CrossPromoApp(displayName, packageName, appURL);
            recommendedApps.add(appModel);
          }
        }
        return recommendedApps;
      } catch (Exception ex) {
        LogUtils.LOGI(TAG, String.format("Could could not parse response %1$s", response));
      }
    }
    return null;
  }

  @WorkerThread
  private String extractIconURL(@NonNull CrossPromoApp crossPromoApp) {
    String iconURL = null;
    Document jsoupDoc = null;
    try {
      jsoupDoc = Jsoup.connect("https://play.google.com/store/apps/details?id=" + crossPromoApp.packageName).get();
      Elements appDetails = jsoupDoc.select("div[class=details-info] > div[class=cover-container] > img[class=cover-image]");
      iconURL = appDetails.attr("abs:src");
    } catch (IOException e) {
      LogUtils.LOGI(TAG, String.format("Could not extract icon for %1$s", crossPromoApp.displayName));
      e.printStackTrace();
    }
    return iconURL;
  }

  public void fetchRecommendedApps() {
    new AsyncTask<Object, Object, List<CrossPromoApp>>() {
      @Override
      protected List<CrossPromoApp> doInBackground(Object... params) {
        String URL = localeManager.getRecommendationsURL();
        String response = client.getDataFromServer(URL);
        // A null result here means the download or the parse failed, and it skips the icon step
        // entirely.
        List<CrossPromoApp> crossPromoApps = parseRecommendations(response);
        if (crossPromoApps != null) {
          Iterator<CrossPromoApp> iterator = crossPromoApps.iterator();
          while (iterator.hasNext()) {
            CrossPromoApp crossPromoApp = iterator.next();
            // Icons are fetched one after another, one page request per app, so this loop's time
            // grows with the list length.
            crossPromoApp.iconURL = CrossPromoManager.this.extractIconURL(crossPromoApp);
            if (TextUtils.isEmpty(crossPromoApp.iconURL)) {
              // Removing through the iterator keeps the traversal valid; apps without an icon
              // never reach the listener.
              iterator.remove();
            } else {
              LogUtils.LOGI(TAG, String.format("Parsed successfully cross-promo app %1$s %2$s %3$s %4$s", crossPromoApp.displayName, crossPromoApp.downloadLink, crossPromoApp.packageName, crossPromoApp.iconURL));

            }
          }
        }
        return crossPromoApps;
      }

      @Override
      protected void onPostExecute(List<CrossPromoApp> crossPromoApps) {
        // Runs on the main thread, and a failed fetch stores null here, replacing any earlier
        // list.
        CrossPromoManager.this.crossPromoApps = crossPromoApps;
        if (listener != null) {
          if (crossPromoApps != null) {
            listener.onSuccess(CrossPromoManager.this.crossPromoApps);
          } else {
            listener.onError();
          }
        }
      }
    }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
  }

  public void setListener(TaskListener<List<CrossPromoApp>> listener) {
    this.listener = listener;
    LogUtils.LOGI(TAG, "Setting listener");
    // An empty list is not replayed, so a listener set after a fetch that found no usable apps
    // hears nothing until the next fetch completes.
    if (crossPromoApps != null && !crossPromoApps.isEmpty()) {
      listener.onSuccess(this.crossPromoApps);
    }
  }

  /**
   * Only the listener is dropped; the cached list and the singleton stay, so a later setListener
   * can replay them.
   */
  public void destroy() {
    LogUtils.LOGI(TAG, "Removing listener");
    listener = null;
  }

  @Nullable
  public CrossPromoApp getAppWithTitle(CharSequence titleOfApp) {
    // Matches on the exact displayName with equals; the first app with that name wins, and null or
    // empty titles return null without scanning.
    if (!TextUtils.isEmpty(titleOfApp)) {
      for (CrossPromoApp app : crossPromoApps) {
        if (app.displayName.equals(titleOfApp)) {
          return app;
        }
      }
    }
    return null;
  }
}
