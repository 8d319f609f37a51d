/*
 * Saves one news item for later from a background intent. It fetches the item's cluster from the
 * server, stores and refreshes it in ClusterDBAdapter under the all-news label, drops blocked
 * sources from the in-memory copy, and passes the cluster's related item to
 * CommonUtilities.saveReadLater. Any exception is printed and dropped.
 */
package com.elnovik;

import android.app.IntentService;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.gson.Gson;
import com.elnovik.connection.HTTPSConnection;
import com.elnovik.database.ClusterDBAdapter;
import com.elnovik.database.SourceDBAdapter;
import com.elnovik.locale.LocaleManager;
import com.elnovik.model.Clusters;
import com.elnovik.utilities.CommonUtilities;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class SaveReadLaterService extends IntentService {


    public SaveReadLaterService() {
        super("SaveReadLaterService");
    }


    public SaveReadLaterService(String name) {
        super(name);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A missing "itemID" reads as 0; then only notification 0 is cancelled and nothing is
        // fetched.
        long itemID = intent.getLongExtra("itemID", 0);
        Context context = getApplicationContext();
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(0);
        if (itemID != 0) {
            try {
                // get current cluster.
                String singleClusterUrl = LocaleManager.getInstance().getSingleClusterURL(itemID);
                HTTPSConnection connection = new HTTPSConnection(getApplicationContext());
                String clusterString = connection.getDataFromServer(singleClusterUrl);
                Clusters clusters = new Gson().fromJson(clusterString, Clusters.class);
                ClusterDBAdapter.getInstance(context).storeClusters(Collections.singletonList(clusters), context.getString(R.string.all_news));
                ClusterDBAdapter.getInstance(context).refreshCluster(clusters);
                // Filtering happens after storing, so the database keeps the cluster as fetched
                // and only the saved item is affected.
                Set<String> blockedSources = new HashSet<>(SourceDBAdapter.getInstance(context).getAllSourcesNames());
                clusters.filterBlockedSources(blockedSources);
                CommonUtilities.saveReadLater(context, clusters.getRelatedItem(itemID));
                NotificationManager nMngr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                // The notification for this item is cancelled by the item id narrowed to int.
                nMngr.cancel((int) itemID);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }


    }


}
