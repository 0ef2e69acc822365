/*
 * Stand-in for com.google.android.gms.drive.CreateFileActivityBuilder of Google Play Services.
 * build() saves the contents under their title in the drive folder, then hands back the sender of
 * CreateFileActivity, which only reports the save.
 */
package com.google.android.gms.drive;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;

import com.google.android.gms.common.api.GoogleApiClient;

import java.io.File;

public final class CreateFileActivityBuilder {
    private DriveContents contents;
    private MetadataChangeSet metadata;

    public CreateFileActivityBuilder setInitialDriveContents(DriveContents contents) {
        this.contents = contents;
        return this;
    }

    public CreateFileActivityBuilder setInitialMetadata(MetadataChangeSet metadata) {
        this.metadata = metadata;
        return this;
    }

    public IntentSender build(GoogleApiClient client) {
        Context context = client.getContext();
        contents.file.renameTo(new File(contents.file.getParentFile(), metadata.getTitle()));
        return PendingIntent.getActivity(context, 0, new Intent(context, CreateFileActivity.class), PendingIntent.FLAG_IMMUTABLE).getIntentSender();
    }
}
