/*
 * Stand-in for com.box.onecloud.android.a, the obfuscated BoxOneCloudReceiver of the Box OneCloud
 * SDK. It hands the OneCloudData of a Box broadcast to a (edit), b (view), c (create) or d (launch).
 */
package com.box.onecloud.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public abstract class a extends BroadcastReceiver {

    public abstract void a(Context context, OneCloudData data);

    public abstract void b(Context context, OneCloudData data);

    public abstract void c(Context context, OneCloudData data);

    public abstract void d(Context context, OneCloudData data);

    /**
     * A broadcast without data is dropped.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        OneCloudData data = intent.getParcelableExtra("com.box.android.ONE_CLOUD");
        if (data == null) {
            return;
        }
        String action = intent.getAction();
        if ("com.box.android.EDIT_FILE".equals(action)) {
            a(context, data);
        } else if ("com.box.android.VIEW_FILE".equals(action)) {
            b(context, data);
        } else if ("com.box.android.CREATE_FILE".equals(action)) {
            c(context, data);
        } else if ("com.box.android.LAUNCH".equals(action)) {
            d(context, data);
        }
    }
}
