/*
 * Stand-in for com.google.android.gms.b.h, an obfuscated safe-parcelable value of Google Play
 * Services that the decompiled creator b.i rebuilds.
 */
package com.google.android.gms.b;

public final class h {
    private final long longValue;
    private final a[] items;

    h(long longValue, a[] items) {
        this.longValue = longValue;
        this.items = items;
    }
}
