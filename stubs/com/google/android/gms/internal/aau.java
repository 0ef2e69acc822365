/*
 * Stand-in for com.google.android.gms.internal.aau, the obfuscated service client of Google Play
 * Services that the decompiled b.m builds. No service is here to talk to, so it keeps nothing.
 */
package com.google.android.gms.internal;

import android.content.Context;
import android.os.Looper;

import com.google.android.gms.common.api.a;
import com.google.android.gms.common.api.e;
import com.google.android.gms.common.internal.at;

public final class aau implements a.f {

    public aau(Context context, Looper looper, at settings, e.b callbacks, e.c failureListener) {
    }
}
