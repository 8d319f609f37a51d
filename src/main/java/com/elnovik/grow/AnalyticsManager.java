/*
 * Fans each analytics event out through a static list of networks: Flurry is always added, and
 * Amplitude only when it is enabled. init must run before log or logOutOfSession; until then both
 * only write a warning and drop the event. Each network turns the EventParameter array into its
 * own payload type through generateParams. Revenue, user properties and the user id go straight to
 * Amplitude and check isAmplitudeEnabled on every call. The scroll report uses a session flag that
 * onNewSession clears.
 */
package com.elnovik.grow;

import android.text.TextUtils;

import com.amplitude.api.Amplitude;
import com.amplitude.api.Identify;
import com.flurry.android.FlurryAgent;
import com.elnovik.extras.ElnoVikApplication;
import com.elnovik.utilities.LogUtils;
import com.elnovik.utilities.SharedPreference;
import com.elnovik.viewadapters.v2.ads.NativeAd;
import com.elnovik.viewadapters.v2.ads.NativeAdItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class AnalyticsManager {

    private static String TAG = AnalyticsManager.class.getCanonicalName();

    /**
     * The networks that log and logOutOfSession loop over; null until init runs.
     */
    private static List<AnalyticNetwork> networks;

    /**
     * Set by init and never cleared here; log and logOutOfSession check it to drop events sent too
     * early.
     */
    private static boolean isInitialized;
    private static boolean reportedScrollThisSession;

    private AnalyticsManager() {
    }

    /**
     * Amplitude is included only if isAmplitudeEnabled holds at this moment. A later change to the
     * preference or key affects event logging only after init is called again, which replaces the
     * whole list.
     */
    public static void init() {
        networks = new ArrayList<>(2);
        networks.add(new FlurryNetwork());
        if (isAmplitudeEnabled()) {
            networks.add(new AmplitudeNetwork());
        }

        isInitialized = true;
    }

    /**
     * Sends the boolean as a single parameter named "value".
     */
    public static void log(String event, boolean bool) {
        log(event, EventParameter.from("value", bool));
    }

    /**
     * Null and zero-length params both go to each network's parameterless overload, so no empty
     * payload is built.
     */
    public static void log(String event, EventParameter... params) {

        if (!isInitialized) {
            LogUtils.LOGW(TAG, "Skipping log must call init() before usage!");
            return;
        } else {
            LogUtils.LOGI(TAG, "Logging " + event);
            if (params != null) LogUtils.LOGV(TAG, "Logging params = " + Arrays.toString(params));
        }

        for (AnalyticNetwork network : networks) {
            if (params != null && params.length != 0) {
                network.log(event, params);
            } else {
                network.log(event);
            }
        }
    }

    /**
     * Enabled unless the "disable_amplitude" preference is true (it defaults to false) or the
     * application's Amplitude key is empty.
     */
    public static boolean isAmplitudeEnabled() {
        return !SharedPreference.readBoolean("disable_amplitude", false) && !TextUtils.isEmpty(ElnoVikApplication.amplitudeKey);
    }

    /**
     * The price is parsed before the Amplitude check, with quantity fixed at 1, so "1.99" logs
     * 1.99. A null or non-numeric price throws a RuntimeException, which is caught, and nothing is
     * logged.
     */
    public static void logRevenue(String productId, String price) {
        try {
            double priceDouble = Double.valueOf(price);
            if (isAmplitudeEnabled()) {
                Amplitude.getInstance().logRevenue(productId, 1, priceDouble);
            }
        } catch (RuntimeException ignored) {
        }
    }

    /**
     * Fires when the stored last session id is empty, Flurry's current id is empty, or the two
     * differ. Once it fires, it sets the flag and does not repeat this session. With stored "A"
     * and current "B" it logs and sets the flag; with equal ids it logs nothing, leaves the flag
     * false and checks again on the next call.
     */
    public static void reportUserScrolledIfNeeded() {
        if (!reportedScrollThisSession) {
            String lastSessionId = SharedPreference.readString("last_session_id", "");
            String currentSessionId = FlurryAgent.getSessionId();

            if (TextUtils.isEmpty(lastSessionId) || TextUtils.isEmpty(currentSessionId) || !lastSessionId.equals(currentSessionId)) {
                reportedScrollThisSession = true;
                log("User scrolled a bit in this session");
            }
        }
    }

    /**
     * Each setUserProperty overload wraps the key and value in an Amplitude Identify and sends it
     * only while Amplitude is enabled.
     */
    public static void setUserProperty(String key, boolean value) {
        if (isAmplitudeEnabled()) {
            Identify identify = new Identify().set(key, value);
            Amplitude.getInstance().identify(identify);
        }
    }

    public static void setUserProperty(String key, String value) {
        if (isAmplitudeEnabled()) {
            Identify identify = new Identify().set(key, value);
            Amplitude.getInstance().identify(identify);
        }
    }

    public static void setUserProperty(String key, String[] value) {
        if (isAmplitudeEnabled()) {
            Identify identify = new Identify().set(key, value);
            Amplitude.getInstance().identify(identify);
        }
    }

    /**
     * Sends a caller-built Identify, which can hold several property operations, under the same
     * enabled check.
     */
    public static void setUserProperty(Identify identify) {
        if (isAmplitudeEnabled()) {
            Amplitude.getInstance().identify(identify);
        }
    }

    public static void setUserId(String userId) {
        if (isAmplitudeEnabled()) {
            Amplitude.getInstance().setUserId(userId);
        }
    }

    /**
     * Clears the NativeAd session counters and the scroll flag, so reportUserScrolledIfNeeded can
     * report again; the network list is left as it is.
     */
    public static void onNewSession() {
        NativeAd.totalAdImpressions = 0;
        NativeAd.totalAdRequests = 0;
        NativeAd.totalAsFilled = 0;
        reportedScrollThisSession = false;
    }

    public static void onAppGoingToBackground() {
    }

    /**
     * Uses the same init check and fan-out as log, but Amplitude marks the event as out of session
     * while Flurry logs it as a normal event. With null params only the event name is logged
     * locally; otherwise only the params are.
     */
    public static void logOutOfSession(String event, EventParameter... params) {
        if (!isInitialized) {
            LogUtils.LOGW(TAG, "Skipping log must call init() before usage!");
            return;
        } else {
            if (params == null) {
                LogUtils.LOGI(TAG, "Logging out of session" + event);
            } else {
                LogUtils.LOGV(TAG, "Logging out of session params = " + Arrays.toString(params));
            }
        }

        for (AnalyticNetwork network : networks) {
            if (params != null && params.length != 0) {
                network.logOutOfSession(event, params);
            } else {
                network.logOutOfSession(event);
            }
        }
    }

    /**
     * A null item gives position -1, filled by "NONE" and first impression false. Otherwise filled
     * by is the assigned ad's network name, or "NONE" when no ad is assigned, and first impression
     * is true until the item has recorded an impression.
     */
    public static void sendAdImpressionOpportunityEvent(NativeAdItem nativeAdItem, String type) {
        final NativeAd assignedAd;
        if (nativeAdItem != null) {
            assignedAd = nativeAdItem.getAssignedAd();
        } else {
            assignedAd = null;
        }

        boolean firstImpression = nativeAdItem != null && !nativeAdItem.hasRecordedImpression();

        String filledBy;
        if (assignedAd == null) {
            filledBy = "NONE";
        } else {
            filledBy = assignedAd.getNetworkName();
        }

        log("Ad Impression Opportunity",
                EventParameter.from("Type", type),
                EventParameter.from("Position", nativeAdItem == null? -1 : nativeAdItem.getPosition()),
                EventParameter.from("Filled By", filledBy),
                EventParameter.from("First impression", firstImpression));
    }

    /**
     * T is the payload type each network builds from an EventParameter array for its SDK.
     */
    public interface AnalyticNetwork<T> {

        void log(String event, EventParameter... params);

        void log(String event);

        T generateParams(EventParameter... params);

        void logOutOfSession(String event);

        void logOutOfSession(String event, EventParameter... params);

    }

    private static class AmplitudeNetwork implements AnalyticNetwork<JSONObject> {

        @Override
        public void log(String event, EventParameter... params) {
            Amplitude.getInstance().logEvent(event, generateParams(params));
        }

        @Override
        public void log(String event) {
            Amplitude.getInstance().logEvent(event);
        }

        /**
         * A parameter that JSONObject rejects is printed and skipped, so the rest are still sent;
         * a repeated name keeps the last value.
         */
        @Override
        public JSONObject generateParams(EventParameter... params) {
            JSONObject jsonObject = new JSONObject();
            for (EventParameter p : params) {
                try {
                    jsonObject.put(p.name, p.value);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return jsonObject;
        }

        @Override
        public void logOutOfSession(String event) {
            // Sends no properties, with the out-of-session flag set.
            Amplitude.getInstance().logEvent(event, null, true);
        }

        @Override
        public void logOutOfSession(String event, EventParameter... params) {
            Amplitude.getInstance().logEvent(event, generateParams(params), true);
        }
    }

    private static class FlurryNetwork implements AnalyticNetwork<HashMap<String, String>> {

        @Override
        public void log(String event, EventParameter... params) {
            FlurryAgent.logEvent(event, generateParams(params));
        }

        @Override
        public void log(String event) {
            FlurryAgent.logEvent(event);
        }

        /**
         * The map is keyed by parameter name, so a repeated name keeps only the last value; the
         * values are Strings, as the map type requires.
         */
        @Override
        public HashMap<String, String> generateParams(EventParameter... params) {
            HashMap<String, String> generated = new HashMap<>();
            for (EventParameter p : params) {
                generated.put(p.name, p.value);
            }
            return generated;
        }

        /**
         * Flurry has no out-of-session mode here, so both overloads delegate to log.
         */
        @Override
        public void logOutOfSession(String event) {
            log(event);
        }

        @Override
        public void logOutOfSession(String event, EventParameter... params) {
            log(event, params);
        }
    }

}
