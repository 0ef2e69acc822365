/*
 * Stand-in for com.google.android.gms.common.GoogleApiAvailability of Google Play Services, with
 * the licence-text call ScanUtils makes.
 */
package com.google.android.gms.common;

import android.content.Context;

public class GoogleApiAvailability {
    private static final GoogleApiAvailability instance = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() {
        return instance;
    }

    /**
     * The open source licence text of Play Services. No Play Services is installed here, so there
     * is none.
     */
    public String getOpenSourceSoftwareLicenseInfo(Context context) {
        return null;
    }
}
