// Stand-in for Google Play services' api.GoogleApiClient (not served by any registry): a client that
// connects at once (its sign-in APIs then answer as for a signed-out user with nothing stored, App
// Indexing answers success), tells its connection callbacks on the main thread, and remembers which
// APIs it was built with.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Connects at once without Play services: connect() marks the client connected before any
 * onConnected callback runs and never reports a failure.
 */
public class GoogleApiClient {

    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    private final Context context;
    private final Map<Api<?>, Object> apis;
    private final List<ConnectionCallbacks> callbacks = new ArrayList<>();
    private volatile boolean connected;

    GoogleApiClient(Context context, Map<Api<?>, Object> apis) {
        this.context = context;
        this.apis = apis;
    }

    public Context getContext() {
        return context;
    }

    /**
     * A callback registered after connect() is never told, whereas the library calls onConnected
     * at once for a client that is already connected.
     */
    public void registerConnectionCallbacks(ConnectionCallbacks listener) {
        synchronized (callbacks) {
            callbacks.add(listener);
        }
    }

    public void connect() {
        connected = true;
        final List<ConnectionCallbacks> toTell;
        synchronized (callbacks) {
            toTell = new ArrayList<>(callbacks);
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                for (ConnectionCallbacks c : toTell) {
                    c.onConnected(null);
                }
            }
        });
    }

    public ConnectionResult blockingConnect() {
        connected = true;
        return new ConnectionResult(ConnectionResult.SUCCESS);
    }

    public boolean isConnected() {
        return connected;
    }

    public void disconnect() {
        connected = false;
    }

    public static final class Builder {
        private final Context context;
        private final Map<Api<?>, Object> apis = new LinkedHashMap<>();

        public Builder(Context context) {
            this.context = context;
        }

        public Builder addApi(Api<?> api) {
            apis.put(api, null);
            return this;
        }

        public <O> Builder addApi(Api<O> api, O options) {
            apis.put(api, options);
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(context, new LinkedHashMap<>(apis));
        }
    }
}
