/*
 * Stand-in for com.google.android.gms.common.api.e, the obfuscated name of GoogleApiClient in
 * Google Play Services, with its two listener interfaces under their obfuscated names.
 * GoogleApiClient extends it.
 */
package com.google.android.gms.common.api;

import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;

public abstract class e {

    /**
     * GoogleApiClient.ConnectionCallbacks
     */
    public interface b {
        void onConnected(Bundle bundle);

        void onConnectionSuspended(int cause);
    }

    /**
     * GoogleApiClient.OnConnectionFailedListener
     */
    public interface c {
        void onConnectionFailed(ConnectionResult result);
    }
}
