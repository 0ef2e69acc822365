/*
 * Stand-in for com.google.android.gms.internal.jv, the obfuscated ads logger of Google Play
 * Services, with the one call the decompiled ads.d.b makes.
 */
package com.google.android.gms.internal;

import android.util.Log;

public final class jv {

    public static void b(String message, Throwable throwable) {
        Log.e("Ads", message, throwable);
    }
}
