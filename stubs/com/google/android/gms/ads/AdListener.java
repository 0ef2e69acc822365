/*
 * Stand-in for com.google.android.gms.ads.AdListener (Google Mobile Ads). The decompiled ads.d.b
 * only passes it through, so the type is all it needs.
 */
package com.google.android.gms.ads;

public abstract class AdListener {
}
