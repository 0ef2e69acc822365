/*
 * Stand-in for com.google.android.gms.internal.ajr, the obfuscated delegate of Google Play Services
 * that ad views forward to. It keeps what the decompiled ads.d.b sets and gives it back.
 */
package com.google.android.gms.internal;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;

public final class ajr {
    private AdListener listener;
    private AdSize[] sizes;
    private String adUnitId;

    public final AdListener b() {
        return this.listener;
    }

    /**
     * The first of the sizes set, or null before any is set.
     */
    public final AdSize c() {
        return this.sizes != null ? this.sizes[0] : null;
    }

    public final String e() {
        return this.adUnitId;
    }

    public final void a(AdListener listener) {
        this.listener = listener;
    }

    public final void a(AdSize[] sizes) {
        this.sizes = sizes;
    }

    public final void a(String adUnitId) {
        this.adUnitId = adUnitId;
    }
}
