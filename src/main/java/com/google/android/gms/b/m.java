package com.google.android.gms.b;

import android.content.Context;
import android.os.Looper;

import com.google.android.gms.common.internal.at;
import com.google.android.gms.internal.aau;

final class m extends com.google.android.gms.common.api.a.b {
    @Override
    public final com.google.android.gms.common.api.a.f a(Context context, Looper looper, at settings, Object options,
            com.google.android.gms.common.api.e.b callbacks, com.google.android.gms.common.api.e.c failureListener) {
        // The options argument is not passed on. aau receives only the context, looper, settings
        // and both callbacks.
        return new aau(context, looper, settings, callbacks, failureListener);
    }
}
