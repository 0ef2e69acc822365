/*
 * Stand-in for com.google.android.gms.b.j, an obfuscated safe-parcelable value of Google Play
 * Services that the decompiled creator b.k rebuilds.
 */
package com.google.android.gms.b;

public final class j {
    private final String str;

    j(String str) {
        this.str = str;
    }
}
