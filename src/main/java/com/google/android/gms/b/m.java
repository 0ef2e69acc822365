/*
 * Builds the API client as an aau from the context, looper, settings and both callbacks. The
 * options argument is not passed on.
 */
package com.google.android.gms.b;

import android.content.Context;
import android.os.Looper;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.internal.at;
import com.google.android.gms.internal.aau;

final class m extends Api.AbstractClientBuilder {
    @Override
    public final Api.Client buildClient(Context context, Looper looper, at settings, Object options,
            GoogleApiClient.ConnectionCallbacks callbacks, GoogleApiClient.OnConnectionFailedListener failureListener) {
        return new aau(context, looper, settings, callbacks, failureListener);
    }
}
