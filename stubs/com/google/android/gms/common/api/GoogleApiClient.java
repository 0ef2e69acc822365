/*
 * Stand-in for com.google.android.gms.common.api.GoogleApiClient of Google Play Services. No
 * Play Services is here to connect to: connecting always succeeds, on the main looper.
 */
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class GoogleApiClient extends e {

    public interface ConnectionCallbacks extends e.b {
    }

    public interface OnConnectionFailedListener extends e.c {
    }

    public static final class Builder {
        private final Context context;
        private ConnectionCallbacks callbacks;

        public Builder(Context context) {
            this.context = context;
        }

        /**
         * Drive is the only api here, so it is not kept.
         */
        public Builder addApi(a api) {
            return this;
        }

        /**
         * Nothing here asks the user for access, so the scope is not kept.
         */
        public Builder addScope(Scope scope) {
            return this;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
            this.callbacks = callbacks;
            return this;
        }

        /**
         * Connecting here does not fail, so the listener is not kept.
         */
        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(context, callbacks);
        }
    }

    private final Context context;
    private final ConnectionCallbacks callbacks;
    private boolean connecting;
    private boolean connected;

    GoogleApiClient(Context context, ConnectionCallbacks callbacks) {
        this.context = context;
        this.callbacks = callbacks;
    }

    public Context getContext() {
        return context;
    }

    /**
     * connect(): on the main looper, marks the client connected and calls onConnected. Does
     * nothing while connecting or connected.
     */
    public void e() {
        if (connecting || connected) {
            return;
        }
        connecting = true;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // A disconnect in between cancels the connect.
                if (connecting) {
                    connecting = false;
                    connected = true;
                    callbacks.onConnected(null);
                }
            }
        });
    }

    /**
     * disconnect()
     */
    public void g() {
        connecting = false;
        connected = false;
    }

    /**
     * isConnected()
     */
    public boolean i() {
        return connected;
    }

    /**
     * isConnecting()
     */
    public boolean j() {
        return connecting;
    }
}
