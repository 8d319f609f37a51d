/*
 * Loads the ad-network configuration for one ad type, optionally scoped by a source string, and
 * hands it to a listener. A valid response stored in SharedPreference is delivered at once on the
 * calling thread. The network is asked only when no such response exists or its stored timestamp
 * is over two hours old, so a listener can receive onFetched twice. Network results are parsed,
 * prepared by handleResponse, written back to the cache when valid, and delivered through
 * main-thread posts. Failures fall back to the cached copy before logging an analytics event and
 * calling onError.
 */
package com.elnovik.nfa;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.elnovik.R;
import com.elnovik.connection.HTTPSConnection;
import com.elnovik.extras.ElnoVikApplication;
import com.elnovik.grow.AnalyticsManager;
import com.elnovik.grow.EventParameter;
import com.elnovik.utilities.CacheUtil;
import com.elnovik.utilities.CommonUtilities;
import com.elnovik.utilities.LogUtils;
import com.elnovik.utilities.NetworkUtil;
import com.elnovik.utilities.SharedPreference;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.net.InetAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class ConfigFetcher {
    public  static final String TAG = ConfigFetcher.class.getCanonicalName();
    /**
     * Age after which a cached response is still served but also triggers a network refresh.
     */
    private static final long CACHE_TIME = TimeUnit.HOURS.toMillis(2);
    /**
     * Filled in order with the ad unit, the SDK level and either tablet or phone.
     */
    private static String URL_FMT = "http://ads.nfa-config.example/v1%1s/android/%2s/%3s";
    /**
     * Ad type codes; adTypeToString maps each one to the name used in cache keys and logs, and
     * getAdUnit picks the unit for each.
     */
    public static final  int NATIVE = 0;
    public static final  int INTERSTITIAL = 1;
    public static final  int COMMENTS = 2;
    public static final  int ITEM_VIEW = 3;
    public static final  int FULL_CONTENT = 4;
    private final Context context;
    private HTTPSConnection client;
    private boolean isTablet;
    /**
     * Shared by every fetch on this instance and reset at the start of each one. Each network
     * request reads it once when it starts.
     */
    private boolean respondedWithCached;

    public ConfigFetcher(Context ctx) {
        client = new HTTPSConnection(ctx);
        // Read once at construction, so the device segment of every request from this instance
        // stays fixed.
        isTablet = ctx.getResources().getBoolean(R.bool.isTablet);
        context = ctx.getApplicationContext();
    }

    public void fetchConfig(@AdType int adType, onConfigFetchedListener listener) {
        fetchConfig(adType, null, listener);
    }

    public void fetchConfig(@AdType int adType, @Nullable final String source, final onConfigFetchedListener listener) {

        final String adUnit = getAdUnit(adType);
        // Without an ad unit, onError fires synchronously and neither the cache nor the network is
        // read.
        if (TextUtils.isEmpty(adUnit)) {
            LogUtils.LOGW(TAG, "Empty ad unit,skipping request");
            listener.onError();
            return;
        }

        respondedWithCached = false;
        NFAResponse cached = getCachedResponse(adType, source);
        if (cached != null) {
            LogUtils.LOGI(LogUtils.TAG_MONETIZATION, String.format("Responded with cache with: adType %s, adUnit %s - %s", adTypeToString(adType), adUnit, cached.toString()));
            // The cached copy goes through handleResponse so that its networks carry the current
            // ad unit and sorted order, as a network result would.
            handleResponse(cached, adUnit, source);
            // Delivered on the caller's thread, unlike network results, which are posted to the
            // main looper.
            listener.onFetched(cached);
            respondedWithCached = true;
        }

        // When no cache was served, the network is asked whatever the timestamp says; with a
        // served cache, only once the timestamp is older than CACHE_TIME. Example: a response
        // stored 3 hours ago is delivered and then refetched.
        final boolean cacheExpired = CacheUtil.isCacheExpired(getCacheExpirationKey(adType, source), CACHE_TIME);
        if(respondedWithCached && !cacheExpired) return;
        fetchFromNFA(adType, source, listener, adUnit);
    }


    public void fetchFromNFA(@AdType final int adType, @Nullable final String source, final onConfigFetchedListener listener, final String adUnit) {
        LogUtils.LOGI(TAG, String.format("Fetching adType %s, adUnit %s from NFA", adTypeToString(adType), adUnit));
        // Captured now because the shared field is reset by the next fetchConfig call, which can
        // happen before this request's callback runs.
        final boolean cachedAlready = respondedWithCached;
        String osVersion = getSystemVersion();
        String device = getDeviceType();
        String url = String.format(URL_FMT, adUnit, osVersion, device);
        if (!TextUtils.isEmpty(source)) {
            url = CommonUtilities.addURLParameter(url, "source", source);
        }

        client.getDataAsync(url, new Callback() {

            // Builds an analytics event from the exception class and message, or from Empty
            // response when there is no exception, plus the host's resolved address, connectivity
            // and the current time.
            protected void reportError(Exception exception, URL url) {
                ArrayList<EventParameter> eventParameters = new ArrayList<>();
                if (exception != null) {
                    eventParameters.add(EventParameter.from("Cause", exception.getClass().getCanonicalName()));
                    eventParameters.add(EventParameter.from("Message", TextUtils.isEmpty(exception.getMessage()) ? "" : exception.getMessage()));
                }
                else eventParameters.add(EventParameter.from("Cause", "Empty response"));

                if (url != null) {
                    try {
                        // The name lookup runs on the callback thread; if it fails, only the IP
                        // parameter is dropped.
                        String ip = InetAddress.getByName(url.getHost()).getHostAddress();
                        eventParameters.add(EventParameter.from("IP", ip));
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                }

                eventParameters.add(EventParameter.from("Has internet", NetworkUtil.hasInternet(context)));
                eventParameters.add(EventParameter.from("Time", System.currentTimeMillis()));

                EventParameter[] parametersArr = new EventParameter[eventParameters.size()];
                parametersArr = eventParameters.toArray(parametersArr);
                AnalyticsManager.log("NFA Error", parametersArr);
            }

            @Override
            public void onFailure(Request request, IOException e) {
                // When the caller already got a cached response, a failed request produces no
                // callback at all.
                if (!cachedAlready) {
                    // Before reporting an error, falls back to any stored response written since
                    // fetchConfig looked.
                    NFAResponse cachedResponse = getCachedResponse(adType, source);
                    if (cachedResponse != null) {
                        handleResponse(cachedResponse, adUnit, source);
                        dispatchOnFetched(listener, cachedResponse);
                    } else {
                        reportError(e, request.url());
                        dispatchOnError(listener);
                    }
                }
            }

            @Override
            public void onResponse(Response response) throws IOException {
                String payload = "";
                NFAResponse nfaResponse = null;
                try {
                    Gson gson = new Gson();
                    // Any exception from reading or parsing the body lands in the catch below and
                    // is reported as an error.
                    payload = response.body().string();
                    if (!TextUtils.isEmpty(payload)) {
                        nfaResponse = gson.fromJson(payload, NFAResponse.class);
                    }

                    // A payload is valid only with a non-empty networks list. An invalid one is
                    // replaced by the cached copy, and unlike onFailure this happens even if the
                    // caller already received that copy.
                    final boolean fresh = isValidResponse(nfaResponse);
                    if (!fresh) {
                        nfaResponse = getCachedResponse(adType, source);
                        if (nfaResponse == null) {
                            reportError(null, response.request().url());
                            dispatchOnError(listener);
                            return;
                        }
                    }

                    LogUtils.LOGI(LogUtils.TAG_MONETIZATION + " - " + adTypeToString(adType), nfaResponse.toString());
                    LogUtils.LOGI(LogUtils.TAG_MONETIZATION, " URL = " + response.request().urlString());
                    handleResponse(nfaResponse, adUnit, source);

                    LogUtils.LOGI(TAG, String.format("Writing NFAResponse of %s to cache", adTypeToString(adType)));
                    // Only a fresh payload is stored with a new timestamp, so falling back to the
                    // cache never extends its expiry.
                    if (fresh) {
                        SharedPreference.writeString(getCacheKey(adType, source), payload);
                        SharedPreference.writeLong(getCacheExpirationKey(adType, source), System.currentTimeMillis());
                    }
                    dispatchOnFetched(listener, nfaResponse);
                } catch (Exception ex) {
                    reportError(ex, response.request().url());
                    dispatchOnError(listener);
                }
            }
        });
    }

    /**
     * Mutates the response in place: records the source, stamps the ad unit on every network and
     * sorts the networks by their natural order. A response with null networks is left untouched.
     */
    private void handleResponse(NFAResponse response, String adUnit, String source) {
        if(response != null && response.getNetworks() != null) {
            response.sourceUsed = source;
            for (Network n : response.getNetworks()) {
                n.setAdUnit(adUnit);
            }
            Collections.sort(response.getNetworks());
        }
    }

    @SuppressWarnings("all")
    private void forceNetwork(List<Network> networksList, String name, String placementId) {
    }

    private void dispatchOnFetched(final onConfigFetchedListener listener, final NFAResponse response) {
        // A main-looper Handler puts network callbacks on the UI thread.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onFetched(response);
            }
        });
    }

    private void dispatchOnError(final onConfigFetchedListener listener) {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onError();
            }
        });
    }


    @Nullable
    private NFAResponse getCachedResponse(@AdType int adType, @Nullable String source) {
        LogUtils.LOGI(TAG, String.format("Recovering NFAResponse of %s", adTypeToString(adType)));
        NFAResponse response;
        // An absent key reads as empty and yields null.
        String stored = SharedPreference.readString(getCacheKey(adType, source), "");
        if (TextUtils.isEmpty(stored)) response = null;
        else {
            try {
                // Unparseable JSON and a response without networks both return null, so callers
                // treat them like an empty cache.
                response = new Gson().fromJson(stored, NFAResponse.class);
                if (isValidResponse(response)) {
                    LogUtils.LOGI(TAG, String.format("Recovered - %s", response.toString()));
                } else response = null;
            } catch (Exception e) {
                LogUtils.LOGI(TAG, String.format("Could not recover - %s", adTypeToString(adType)));
                response = null;
            }
        }
        return response;
    }

    private boolean isValidResponse(NFAResponse nfaResponse) {
        return nfaResponse != null && nfaResponse.getNetworks() != null && !nfaResponse.getNetworks().isEmpty();
    }

    private String getSystemVersion() {
        return String.valueOf(Build.VERSION.SDK_INT);
    }

    private String getDeviceType() {
        return isTablet ? "tablet" : "phone";
    }

    public static String getAdUnit(@AdType int adType) {
        // Starts from the native unit, so any type not matched below also uses it.
        String adUnit = ElnoVikApplication.getDFPNativeUnitID();
        if (adType == INTERSTITIAL) {
            // For interstitials, a stored preference value, when present, overrides the
            // application's interstitial unit.
            String cachedAdUnit = SharedPreference.readString("IOS_CONFIG_NTERSTITIAL", "");
            if (TextUtils.isEmpty(cachedAdUnit))
                adUnit = ElnoVikApplication.getDFPInterstitialUnitID();
            else adUnit = cachedAdUnit;
        } else if (adType == NATIVE) adUnit = ElnoVikApplication.getDFPNativeUnitID();
        else if (adType == ITEM_VIEW) adUnit = ElnoVikApplication.getDFPNativeUnitID();
        else if (adType == COMMENTS) adUnit = ElnoVikApplication.getDfpCommentsUnitID();
        else if (adType == FULL_CONTENT) adUnit = ElnoVikApplication.getDFPNativeUnitID();
        return adUnit;
    }

    public static String adTypeToString(@AdType int adType) {
        // Codes outside the five constants map to an empty name.
        return adType == NATIVE ? "feed" :
                adType == COMMENTS ? "comments" :
                        adType == INTERSTITIAL ? "interstitial" :
                                adType == ITEM_VIEW ? "itemview" :
                                        adType == FULL_CONTENT ? "full_content" : "";
    }

    public String getCacheKey(@AdType int adType, @Nullable String source) {
        // Example: COMMENTS with source top gives NFA_commentstop; a null source and an empty
        // source share the key NFA_comments.
        return "NFA_".concat(adTypeToString(adType).concat(TextUtils.isEmpty(source) ? "" : source));
    }

    public String getCacheExpirationKey(int adType, String source) {
        // The same key plus _EXP; it holds the millisecond time of the last fresh write, which
        // CacheUtil.isCacheExpired compares against CACHE_TIME.
        return "NFA_".concat(adTypeToString(adType).concat(TextUtils.isEmpty(source) ? "" : source).concat("_EXP"));
    }

    /**
     * Source-retained marker on ad type parameters; it declares no allowed values, so it does not
     * restrict which codes are passed.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface AdType {
    }

    /**
     * onFetched may be called twice for one fetch: once with a cached response and again after a
     * network refresh.
     */
    public interface onConfigFetchedListener {
        void onFetched(NFAResponse response);

        void onError();
    }
}
