/*
 * Stand-in for com.google.android.gms.b.b, an obfuscated safe-parcelable value of Google Play
 * Services that the decompiled creator b.l rebuilds.
 */
package com.google.android.gms.b;

import com.google.android.gms.common.data.DataHolder;

public final class b {
    private final String str;
    private final DataHolder dataHolder;

    b(String str, DataHolder dataHolder) {
        this.str = str;
        this.dataHolder = dataHolder;
    }
}
