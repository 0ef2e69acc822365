/*
 * Stand-in for com.google.android.gms.internal.aau, the obfuscated service client of Google Play
 * Services that the decompiled b.m builds. No service is here to talk to, so it keeps nothing.
 */
package com.google.android.gms.internal;

import android.content.Context;
import android.os.Looper;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.internal.at;

public final class aau implements Api.Client {

    public aau(Context context, Looper looper, at settings, GoogleApiClient.ConnectionCallbacks callbacks, GoogleApiClient.OnConnectionFailedListener failureListener) {
    }
}
