/*
 * A single shared instance binds to the Play Store in-app billing service and works out whether
 * ads should show. It draws on three sources: a trial-status HTTP endpoint, owned in-app
 * purchases, and an ads-free flag that comes from the server or from setIsAdsFree. Adding the
 * first listener binds the service. Once connected, the service's billing support is checked, and
 * on success setup is marked done and checkAdRemovalStatus runs. That check runs the three checks
 * on the thread pool into a fresh IABData, then on the main thread persists flags to
 * SharedPreference, notifies listeners and sends local broadcasts. Until the first check runs,
 * mData is null and showAds returns false.
 */
package com.elnovik.utilities;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.elnovik.connection.HTTPSConnection;
import com.elnovik.grow.AnalyticsManager;
import com.elnovik.social.CommentsManager;
import com.elnovik.social.UserProfileManager;
import com.squareup.okhttp.Response;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import static com.elnovik.utilities.LogUtils.LOGD;
import static com.elnovik.utilities.LogUtils.LOGI;
import static com.elnovik.utilities.LogUtils.LOGW;

public class AdsRemovalHelper {
    public static final String AD_REMOVAL_SKU = "ads_removal";
    public static final String TEST_SKU = "android.test.purchased";
    public static String TAG = AdsRemovalHelper.class.getCanonicalName();
    public static final String ITEM_TYPE_INAPP = "inapp";
    /**
     * Billing response code for success; the Bundle RESPONSE_CODE values are compared against it.
     */
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final String RESPONSE_INAPP_ITEM_LIST = "INAPP_PURCHASE_ITEM_LIST";
    public static final String RESPONSE_INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
    public static final int RESULT_ITEM_ALREADY_OWNED = 7;
    /**
     * Error code passed to every listener's onError on a bind failure, unsupported billing or a
     * failed status check.
     */
    public static final int IABHELPER_ERROR = -1000;
    public static final int IABHELPER_OK = 1000;

    private final Context context;
    /**
     * Becomes true only after the connected service reports in-app billing support, and it gates
     * both checkAdRemovalStatus and bindIAB.
     */
    private boolean isIABSetupDone;
    private IInAppBillingService mService;
    /**
     * Volatile because the status check replaces it on a pool thread while showAds and the getters
     * read it from other threads.
     */
    private volatile IABData mData;
    /**
     * The ads-free value from before the latest check, compared against the new one to decide
     * whether EVENT_ADSFREE_CHANGED is sent.
     */
    private boolean lastAdsFreeState;
    /**
     * Set by beginTrial so that checkTrial queries the server even when the cached on_trial flag
     * is false. It is cleared after a successful check sends EVENT_IAB_TRIAL_STARTED.
     */
    private boolean firstTrialRequest;
    /**
     * start is set when binding begins and end after setup or a check, and they are used only for
     * timing logs.
     */
    private long start;
    private long end;
    private ServiceConnection mServiceConn;
    /**
     * Holds the result of bindService, and addListener tries to bind again whenever it is false.
     */
    private boolean isServiceBounded;

    /**
     * Filled in by checkTrial with the device id first and the product id second.
     */
    private String URL_FMT_TRIAL = "http://iap.example/api/android/check_trial/%1s/%2s";
    private final HTTPSConnection client;
    private static AdsRemovalHelper instance;
    private ArrayList<IABEventListener> listeners;

    /**
     * Keeps the application context of whatever context is passed, so the singleton does not hold
     * the caller's activity.
     */
    private AdsRemovalHelper(Context c) {
        this.context = c.getApplicationContext();
        client = new HTTPSConnection(c);
        listeners = new ArrayList<>();
    }

    public static AdsRemovalHelper getInstance(Context context) {
        if (instance == null) {
            instance = new AdsRemovalHelper(context);
        }
        return instance;
    }

    /**
     * Binds before registering, so a listener added while setup is already done is not notified
     * until the next status check.
     */
    public void addListener(@NonNull IABEventListener listener) {
        if (!isServiceBounded) {
            bindIAB();
        }
        listeners.add(listener);
    }

    /**
     * Removing the last listener unbinds the service, while isIABSetupDone stays as it was.
     */
    public void removeListener(@NonNull IABEventListener listener) {
        this.listeners.remove(listener);
        if (listeners.isEmpty()) {
            unbindIAB();
        }
    }

    /**
     * Needs mService to be connected. It asks billing API version 3 for a buy intent for the
     * ad-removal SKU and starts it, so the result comes back to the given activity's
     * onActivityResult with request code 1001.
     */
    public void purchaseAdRemoval(Activity ac) {
        try {
            Bundle buyIntentBundle = mService.getBuyIntent(3, context.getPackageName(),
                    AD_REMOVAL_SKU, ITEM_TYPE_INAPP, null);
            int resCode = buyIntentBundle.getInt("RESPONSE_CODE");
            if (resCode == BILLING_RESPONSE_RESULT_OK) {
                PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
                if (pendingIntent != null) {
                    ac.startIntentSenderForResult(pendingIntent.getIntentSender(),
                            1001, new Intent(), 0, 0, 0);
                }
            } else if (resCode == RESULT_ITEM_ALREADY_OWNED) {
                LOGW(TAG, " item already owned!");
            }

        } catch (IntentSender.SendIntentException | RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Java precedence reads the condition as (not logged in and not silently logged in) or setup
     * not done. Either case skips the check without notifying listeners.
     */
    public void checkAdRemovalStatus() {
        LOGI(TAG, "checkAdRemovalStatus()");
        if (!CommentsManager.isLoggedIn() && !CommentsManager.isLoggedInSilently() || !isIABSetupDone) {
            LOGI(TAG, "Not logged in or IAB setup isn't done, skipping checkAdRemovalStatus");
        } else {
            new AsyncTask<Void, Void, Boolean>() {
                @Override
                protected Boolean doInBackground(Void... params) {
                    // A fresh IABData is created on each run, so any field a check leaves unset
                    // falls back to false, 0 or null rather than the previous run's value.
                    mData = new IABData();
                    // All three checks are called before the results are combined, so each one
                    // runs even if an earlier one failed.
                    boolean handledTrial = checkTrial();
                    boolean handledPurchase = checkPurchase();
                    boolean handledAdsFree = checkAdsFree();
                    end = System.currentTimeMillis();
                    LOGI(TAG, String.format("total checkAdRemovalStatus took %d ms", end - start));
                    return handledPurchase && handledTrial && handledAdsFree;
                }

                @Override
                protected void onPostExecute(Boolean success) {
                    if (success) {
                        LOGI(TAG, "doneQuery - " + mData.toString());
                        // Reads the previously persisted ads_free value, defaulting to the new
                        // value. On a first run with nothing stored the two values match, so no
                        // change event is sent.
                        lastAdsFreeState = SharedPreference.readBoolean("ads_free", mData.isAdFree);
                        SharedPreference.writeBoolean("ad_removal", mData.purchasedRemoval);
                        SharedPreference.writeBoolean("on_trial", mData.isInTrial);
                        SharedPreference.writeBoolean("ads_free", mData.isAdFree);

                        dispatchOnConnected();

                        if (firstTrialRequest) {
                            broadcastEvent("EVENT_IAB_TRIAL_STARTED");
                            firstTrialRequest = false;
                        }
                        if (lastAdsFreeState != mData.isAdFree) {
                            broadcastEvent("EVENT_ADSFREE_CHANGED");
                        }
                    } else {
                        dispatchOnError(IABHELPER_ERROR);
                    }
                    // Also updated on failure, so a failed check still moves the baseline to
                    // whatever mData now holds.
                    lastAdsFreeState = mData.isAdFree;
                    super.onPostExecute(success);
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * A value passed to setIsAdsFree takes priority and avoids the network. Otherwise it posts the
     * base JSON to the profile endpoint. A successful reply without an adsFree key means not
     * ads-free. A non-2xx status, success false or any exception returns false, and mData.isAdFree
     * keeps its default of false.
     */
    private boolean checkAdsFree() {
        boolean result = true;
        if (isAdsFreeResponseAvailable) {
            mData.isAdFree = isAdsFree;
        } else {
            try {
                Response response = client.post(UserProfileManager.URL_PERSONAL_ENG, CommentsManager.getBaseJsonObject().toString());
                if (response.isSuccessful()) {
                    String responseBody = response.body().string();
                    JsonObject jsonResponse = new JsonParser().parse(responseBody).getAsJsonObject();
                    if (jsonResponse.get("success").getAsBoolean()) { // parse only if request succeeds
                        boolean adsFree = false;
                        if (jsonResponse.has("adsFree")) {
                            adsFree = jsonResponse.get("adsFree").getAsBoolean();
                        }
                        mData.isAdFree = adsFree;
                    } else {
                        result = false;
                    }
                } else {
                    result = false;
                }
            } catch (Exception e) {
                e.printStackTrace();
                result = false;
            }
        }
        return result;
    }

    public static boolean onTrial() {
        return SharedPreference.readBoolean("on_trial", false);
    }

    public boolean showAds() {
        if (mData != null) {
            LOGI(TAG, "showAds() " + mData.toString());
        }
        // Ads show only once data exists and none of trial, purchased removal or ads-free applies.
        // For example, isInTrial true alone gives false.
        return mData != null && !mData.isInTrial && !mData.purchasedRemoval && !mData.isAdFree;
    }

    public boolean purchasedAdRemoval() {
        return mData != null && mData.purchasedRemoval;
    }

    public String getDeviceId() {
        return Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);
    }

    public String getProductId() {
        // For a package named pkg, this returns pkg.ads, which checkTrial sends as the second URL
        // value.
        return context.getPackageName().concat(".ads");
    }

    public boolean startedTrial() {
        return SharedPreference.readBoolean("started_trial", false);
    }

    /**
     * Handles three cases: no trial ever started means false with no request; a cached non-trial
     * that is not a first request means false; otherwise the server is asked. Its reply is parsed
     * with Gson into IABData. An empty body or a parse error makes the check fail.
     */
    private boolean checkTrial() {
        boolean result = true;
        if (!startedTrial()) {
            mData.isInTrial = false;
        } else if (!onTrial() && !firstTrialRequest) {
            mData.isInTrial = false;
        } else {
            String url = String.format(URL_FMT_TRIAL, getDeviceId(), getProductId());
            String responseBody = client.getDataFromServer(url);
            if (!TextUtils.isEmpty(responseBody)) {
                try {
                    Gson gson = new Gson();
                    IABData trialResponse = gson.fromJson(responseBody, IABData.class);
                    mData.isInTrial = trialResponse.isInTrial;
                    mData.timeToExpiration = trialResponse.timeToExpiration;
                    mData.trialEndDate = trialResponse.trialEndDate;

                    // if current Date reach the server trial end date then set trial state as false on app for immediate switching
                    long now = System.currentTimeMillis();
                    // trialEndDate is treated as epoch milliseconds, so a trial the server still
                    // reports as active ends locally once the current time reaches it.
                    if (now >= mData.trialEndDate) {
                        mData.isInTrial = false;
                    }
                    // Persisting here keeps onTrial() and canShowAdsCached() in line with the
                    // latest server answer, even if a later check in the same run fails.
                    SharedPreference.writeBoolean("on_trial", mData.isInTrial);
                } catch (Exception e) {
                    e.printStackTrace();
                    result = false;
                }
            } else {
                result = false;
            }
        }
        return result;
    }

    /**
     * Consumes every owned in-app purchase by its purchaseToken, skipping entries whose JSON has
     * none, and then runs a new status check so purchasedRemoval is recalculated.
     */
    public void consumePurchase() {
        try {
            Bundle ownedItems = mService.getPurchases(3, context.getPackageName(), "inapp", null);
            int response = ownedItems.getInt("RESPONSE_CODE");
            if (response == 0) {
                ArrayList<String> purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                if (purchaseDataList != null && !purchaseDataList.isEmpty()) {
                    for (String s : purchaseDataList) {
                        try {
                            JSONObject jsObj = new JSONObject(s);
                            String token = jsObj.getString("purchaseToken");
                            mService.consumePurchase(3, context.getPackageName(), token);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }
                }
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        checkAdRemovalStatus();
    }

    /**
     * Fills in the ad-removal price from the SKU details and then sets purchasedRemoval from the
     * owned SKUs. A non-zero RESPONSE_CODE from getPurchases still returns true and leaves both
     * fields at their defaults. Any exception returns false.
     */
    private boolean checkPurchase() {
        boolean result;
        try {
            Bundle ownedItems = mService.getPurchases(3, context.getPackageName(), "inapp", null);
            int response = ownedItems.getInt("RESPONSE_CODE");
            if (response == 0) {
                // first get prices
                ArrayList<String> skuList = new ArrayList<>();
                skuList.add(AD_REMOVAL_SKU);
                Bundle querySkus = new Bundle();
                querySkus.putStringArrayList("ITEM_ID_LIST", skuList);
                Bundle skuDetails = mService.getSkuDetails(3, context.getPackageName(), "inapp", querySkus);
                if (skuDetails.getInt("RESPONSE_CODE") == 0) {
                    ArrayList<String> responseList = skuDetails.getStringArrayList("DETAILS_LIST");
                    if (responseList != null) {
                        for (String thisResponse : responseList) {
                            JSONObject object = new JSONObject(thisResponse);
                            String sku = object.getString("productId");
                            String price = object.getString("price");
                            if (sku.equals(AD_REMOVAL_SKU)) {
                                mData.adRemovalPrice = price;
                            }
                        }
                    }
                }
                // next get owned items
                ArrayList<String> ownedSkus = ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
                if (ownedSkus != null && !ownedSkus.isEmpty()) {
                    for (int i = 0; i < ownedSkus.size(); ++i) {
                        String sku = ownedSkus.get(i);
                        // Only ever sets the flag to true, relying on the fresh IABData for the
                        // false default.
                        if (!TextUtils.isEmpty(sku) && sku.equals(AD_REMOVAL_SKU)) {
                            mData.purchasedRemoval = true;
                        }
                    }
                    result = true;
                } else {
                    mData.purchasedRemoval = false; // no owned items, so no removal purchase
                    result = true;
                }
            } else {
                result = true;
            }
        } catch (Exception e) {
            result = false;
        }
        return result;
    }

    /**
     * The flag and preference are written before the check starts, so checkTrial takes the server
     * branch for this request.
     */
    public void beginTrial() {
        SharedPreference.writeBoolean("started_trial", true);
        firstTrialRequest = true;
        checkAdRemovalStatus();
    }

    public long getTrialEndDate() {
        // Needs a status check to have started, since mData is null before the first one.
        return mData.trialEndDate;
    }

    public String getAdsRemovalPrice() {
        return mData != null && mData.adRemovalPrice != null ? mData.adRemovalPrice : "";
    }

    /**
     * checkAdRemovalStatus returns before its work finishes, so the broadcast and revenue log
     * happen first, and the logged price comes from the previous check's data.
     */
    public void onAdRemovalPurchased() {
        checkAdRemovalStatus();
        broadcastEvent("EVENT_AD_REMOVAL_PURCHASED");
        AnalyticsManager.logRevenue(AD_REMOVAL_SKU, getAdsRemovalPrice());
    }

    /**
     * Check Ad state from cache
     */
    public static boolean canShowAdsCached() {
        // ad_removal defaults to true, so before any successful check has stored flags, this
        // returns false and ads stay hidden.
        boolean cachedOnTrial = AdsRemovalHelper.onTrial();
        boolean cachedAdsFree = SharedPreference.readBoolean("ads_free", false);
        boolean cachedPurchasedAdRemoval = SharedPreference.readBoolean("ad_removal", true);
        Log.i(TAG, String.format("canShowAdsCached: [onTrial %b,AdsFree %b,Purchased %b]", cachedOnTrial, cachedAdsFree, cachedPurchasedAdRemoval));
        return !cachedOnTrial && !cachedAdsFree && !cachedPurchasedAdRemoval;
    }

    /**
     * Binding is attempted only if a Play Store service answers the billing bind intent. If none
     * resolves, listeners get IABHELPER_ERROR, and the rest of setup continues in
     * onServiceConnected.
     */
    public void bindIAB() {
        if (isIABSetupDone) {
            LOGI(TAG, "IAB setup done, skipping binding");
        } else {
            LOGI(TAG, "Binding to service.");
            start = System.currentTimeMillis();
            if (isIABSetupDone) {
                throw new IllegalStateException("IAB helper is already set up or destroyed");
            } else {
                LOGI(TAG, "Starting in-app billing setup.");
                mServiceConn = new ServiceConnection() {
                    @Override
                    public void onServiceDisconnected(ComponentName name) {
                        LOGI(TAG, "Billing service disconnected.");
                        mService = null;
                    }

                    @Override
                    public void onServiceConnected(ComponentName name, IBinder service) {
                        LOGI(TAG, "Billing service connected.");
                        mService = IInAppBillingService.Stub.asInterface(service);
                        String packageName = context.getPackageName();
                        try {
                            // Checks billing API version 3 support for in-app items. On failure it
                            // returns early, so setup stays not done and no status check runs.
                            int response = mService.isBillingSupported(3, packageName, ITEM_TYPE_INAPP);
                            if (response != BILLING_RESPONSE_RESULT_OK) {
                                dispatchOnError(IABHELPER_ERROR);
                                return;
                            }
                        } catch (RemoteException e) {
                            dispatchOnError(IABHELPER_ERROR);
                            e.printStackTrace();
                            return;
                        }
                        isIABSetupDone = true;
                        end = System.currentTimeMillis();
                        LOGI(TAG, String.format("binding took %d ms", end - start));
                        checkAdRemovalStatus();
                    }
                };
                Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
                // Setting the package makes the intent explicit, tying the bind to the Play Store
                // app.
                serviceIntent.setPackage("com.android.vending");
                List<ResolveInfo> resolveInfos = context.getPackageManager().queryIntentServices(serviceIntent, 0);
                if (resolveInfos != null && !resolveInfos.isEmpty()) {
                    isServiceBounded = context.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);
                } else {
                    dispatchOnError(IABHELPER_ERROR);
                }
            }
        }
    }

    /**
     * Listeners are called on whichever thread dispatches, which is the main thread from
     * onPostExecute and from the service callbacks.
     */
    private void dispatchOnConnected() {
        for (IABEventListener thisListener : listeners) {
            thisListener.onConnected();
        }
    }

    private void dispatchOnError(int errorCode) {
        for (IABEventListener thisListener : listeners) {
            thisListener.onError(errorCode);
        }
    }

    /**
     * The bound flag is cleared first, but unbindService is called only when the service actually
     * connected.
     */
    public void unbindIAB() {
        if (mServiceConn != null && isServiceBounded) {
            isServiceBounded = false;
            LOGI(TAG, "Unbinding from service.");
            if (context != null && mService != null) {
                context.unbindService(mServiceConn);
            }
        }
    }

    /**
     * The event name becomes the intent action, and LocalBroadcastManager delivers it only to
     * receivers inside this app.
     */
    private void broadcastEvent(String event) {
        Intent i = new Intent(event);
        LocalBroadcastManager.getInstance(context).sendBroadcast(i);
    }

    /**
     * Also serves as the Gson target for the trial reply, so the trial field names must match that
     * JSON's keys. The purchase and ads-free fields are filled in by the other checks.
     */
    public static class IABData {
        public boolean isInTrial;
        public long timeToExpiration;
        public long trialEndDate;
        public boolean purchasedRemoval;
        public String adRemovalPrice;
        public boolean isAdFree;

        @Override
        public String toString() {
            StringBuilder builder = new StringBuilder();
            builder.append("trail ").append(isInTrial).append("\n")
                    .append("timeToExpiration ").append(timeToExpiration).append("\n")
                    .append("trialEndDate ").append(trialEndDate).append("\n")
                    .append("purchsedRemoval ").append(purchasedRemoval).append("\n")
                    .append("isAdsFree ").append(isAdFree);
            return builder.toString();
        }
    }

    private boolean isAdsFree;
    private boolean isAdsFreeResponseAvailable;

    /**
     * Once this is called, every later checkAdsFree uses this value instead of the server, and
     * nothing shown here resets isAdsFreeResponseAvailable.
     */
    public void setIsAdsFree(boolean isAdsFree) {
        LOGD(TAG, "Setting isAdsFree =" + isAdsFree);
        this.isAdsFreeResponseAvailable = true;
        this.isAdsFree = isAdsFree;
    }

    /**
     * onConnected follows each successful status check. onError receives IABHELPER_ERROR on a bind
     * failure, unsupported billing or a failed check.
     */
    public interface IABEventListener {
        void onConnected();

        void onError(int errorCode);
    }
}
