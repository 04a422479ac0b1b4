// Stand-in for Play services' com.google.android.gms.common.api.GoogleApiClient
// (play-services-base). The served client binds to the Play services app, which no machine here
// has. This one connects as it would with an installed, current Play services: connect() succeeds
// and onConnected is delivered asynchronously on the main thread; disconnect() drops the
// connection.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

/**
 * The client handed out by build() never fails to connect, and onConnectionSuspended is never
 * called on its callbacks.
 */
public abstract class GoogleApiClient {

    public abstract void connect();

    public abstract void disconnect();

    public abstract boolean isConnected();

    public abstract boolean isConnecting();

    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static final class Builder {
        private final Context context;
        private final List<ConnectionCallbacks> connectionCallbacks = new ArrayList<>();
        private final List<OnConnectionFailedListener> failedListeners = new ArrayList<>();

        public Builder(Context context) {
            this.context = context;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
            connectionCallbacks.add(callbacks);
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            failedListeners.add(listener);
            return this;
        }

        /**
         * The Api is ignored here, while the library's builder records each API added to the
         * client.
         */
        public Builder addApi(Api<?> api) {
            return this;
        }

        public GoogleApiClient build() {
            // Connection-failed listeners are collected but never handed to the client, so
            // onConnectionFailed is never called.
            return new Client(connectionCallbacks);
        }
    }

    private static final class Client extends GoogleApiClient {
        private static final int DISCONNECTED = 0;
        private static final int CONNECTING = 1;
        private static final int CONNECTED = 2;

        private final List<ConnectionCallbacks> connectionCallbacks;
        private final Handler handler = new Handler(Looper.getMainLooper());
        private int state = DISCONNECTED;

        Client(List<ConnectionCallbacks> connectionCallbacks) {
            this.connectionCallbacks = new ArrayList<>(connectionCallbacks);
        }

        @Override
        public void connect() {
            if (state != DISCONNECTED) {
                return;
            }
            state = CONNECTING;
            handler.post(() -> {
                if (state != CONNECTING) {
                    return;
                }
                state = CONNECTED;
                for (ConnectionCallbacks callbacks : connectionCallbacks) {
                    callbacks.onConnected(null);
                }
            });
        }

        @Override
        public void disconnect() {
            state = DISCONNECTED;
        }

        @Override
        public boolean isConnected() {
            return state == CONNECTED;
        }

        @Override
        public boolean isConnecting() {
            return state == CONNECTING;
        }
    }
}
