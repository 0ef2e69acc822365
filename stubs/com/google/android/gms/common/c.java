/*
 * Stand-in for com.google.android.gms.common.c, the obfuscated GoogleApiAvailability of Google Play
 * Services, with the licence-text call ScanUtils makes.
 */
package com.google.android.gms.common;

import android.content.Context;

public class c {
    private static final c instance = new c();

    public static c a() {
        return instance;
    }

    /**
     * The open source licence text of Play Services. No Play Services is installed here, so there
     * is none.
     */
    public String b(Context context) {
        return null;
    }
}
