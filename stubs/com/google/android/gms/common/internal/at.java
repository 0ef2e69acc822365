/*
 * Stand-in for com.google.android.gms.common.internal.at, the obfuscated client settings of Google
 * Play Services. The decompiled b.m only passes it on, so the type is all it needs.
 */
package com.google.android.gms.common.internal;

public final class at {
}
