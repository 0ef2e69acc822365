/*
 * Stand-in for com.google.android.gms.internal.axx, an obfuscated marker annotation of Google Play
 * Services that the decompiled ads.d.b, ads.mediation.f and internal.ll carry.
 */
package com.google.android.gms.internal;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
public @interface axx {
}
