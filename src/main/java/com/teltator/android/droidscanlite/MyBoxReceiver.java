/*
 * Handles Box OneCloud requests by starting DroidScanShell in a new task. Edit, view and launch
 * requests each pass the OneCloudData, its mime type and a one_cloud flag as extras, and use the
 * matching intent action. Create requests do nothing.
 */
package com.teltator.android.droidscanlite;

import android.content.Context;
import android.content.Intent;

import com.box.onecloud.android.OneCloudData;
import com.box.onecloud.android.BoxOneCloudReceiver;

public class MyBoxReceiver extends BoxOneCloudReceiver  {

    @Override
    public void onEditFileRequested(Context context, OneCloudData data) {
        Intent intent = new Intent(context, DroidScanShell.class);
        intent.setAction(Intent.ACTION_EDIT);
        // A receiver's context is not an activity, so starting an activity from it needs
        // FLAG_ACTIVITY_NEW_TASK.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Only the edit path sets the intent type; view and launch carry the mime type only in the
        // one_cloud_type extra.
        intent.setType(data.getMimeType());
        intent.putExtra("one_cloud_data", data);
        intent.putExtra("one_cloud_type", data.getMimeType());
        intent.putExtra("one_cloud", true);
        context.startActivity(intent);
    }

    @Override
    public void onViewFileRequested(Context context, OneCloudData data) {
        Intent intent = new Intent(context, DroidScanShell.class);
        intent.setAction(Intent.ACTION_VIEW);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("one_cloud_data", data);
        intent.putExtra("one_cloud_type", data.getMimeType());
        intent.putExtra("one_cloud", true);
        context.startActivity(intent);
    }

    @Override
    public void onCreateFileRequested(Context context, OneCloudData data) {
        // Not implemented
    }

    @Override
    public void onLaunchRequested(Context context, OneCloudData data) {
        // ACTION_MAIN here opens the scanner normally while still handing it the OneCloud data, so
        // it can later write back to the same file.
        Intent intent = new Intent(context, DroidScanShell.class);
        intent.setAction(Intent.ACTION_MAIN);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("one_cloud_data", data);
        intent.putExtra("one_cloud_type", data.getMimeType());
        intent.putExtra("one_cloud", true);
        context.startActivity(intent);
    }
}
