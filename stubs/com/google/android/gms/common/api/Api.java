/*
 * Stand-in for com.google.android.gms.common.api.Api of Google Play Services. Drive.API is one;
 * the decompiled b.m builds its client through Api.AbstractClientBuilder.
 */
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Looper;

import com.google.android.gms.common.internal.at;

public final class Api {

    public interface Client {
    }

    public abstract static class AbstractClientBuilder {
        public abstract Client buildClient(Context context, Looper looper, at settings, Object options,
                GoogleApiClient.ConnectionCallbacks callbacks, GoogleApiClient.OnConnectionFailedListener failureListener);
    }
}
