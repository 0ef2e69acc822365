/*
 * Stand-in for com.google.android.gms.common.api.a, the obfuscated Api of Google Play Services.
 * Drive.API is one; the decompiled b.m builds its client through a.b.
 */
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Looper;

import com.google.android.gms.common.internal.at;

public final class a {

    /**
     * Api.Client
     */
    public interface f {
    }

    /**
     * Api.AbstractClientBuilder
     */
    public abstract static class b {
        public abstract f a(Context context, Looper looper, at settings, Object options, e.b callbacks, e.c failureListener);
    }
}
