/*
 * Stand-in for com.google.android.gms.common.GooglePlayServicesUtil of Google Play Services, with
 * the error dialog GoogleApiActivity shows.
 */
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;

public final class GooglePlayServicesUtil {

    /**
     * A plain dialog naming the error. It offers no fix, so no result comes back under
     * requestCode.
     */
    public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode) {
        return new AlertDialog.Builder(activity)
                .setMessage("Google Play services error " + errorCode)
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
