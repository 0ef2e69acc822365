/*
 * Stand-in for com.box.onecloud.android.BoxOneCloudReceiver of the Box OneCloud SDK. It hands the
 * OneCloudData of a Box broadcast to the method for its edit, view, create or launch request.
 */
package com.box.onecloud.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public abstract class BoxOneCloudReceiver extends BroadcastReceiver {

    public abstract void onEditFileRequested(Context context, OneCloudData data);

    public abstract void onViewFileRequested(Context context, OneCloudData data);

    public abstract void onCreateFileRequested(Context context, OneCloudData data);

    public abstract void onLaunchRequested(Context context, OneCloudData data);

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
            onEditFileRequested(context, data);
        } else if ("com.box.android.VIEW_FILE".equals(action)) {
            onViewFileRequested(context, data);
        } else if ("com.box.android.CREATE_FILE".equals(action)) {
            onCreateFileRequested(context, data);
        } else if ("com.box.android.LAUNCH".equals(action)) {
            onLaunchRequested(context, data);
        }
    }
}
