/*
 * Stand-in for com.google.android.gms.b.e, an obfuscated safe-parcelable value of Google Play
 * Services that the decompiled creator b.f rebuilds.
 */
package com.google.android.gms.b;

public final class e {
    private final String str;

    e(String str) {
        this.str = str;
    }
}
