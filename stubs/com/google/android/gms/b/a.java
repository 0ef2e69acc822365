/*
 * Stand-in for com.google.android.gms.b.a, an obfuscated safe-parcelable value of Google Play
 * Services that the decompiled creators b.g and b.i rebuild.
 */
package com.google.android.gms.b;

import android.os.Parcelable;

public final class a {
    public static final Parcelable.Creator<a> CREATOR = new g();

    private final String str;
    private final byte[] bytes;
    private final int intValue;

    a(String str, byte[] bytes, int intValue) {
        this.str = str;
        this.bytes = bytes;
        this.intValue = intValue;
    }
}
