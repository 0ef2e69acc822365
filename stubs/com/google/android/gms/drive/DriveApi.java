/*
 * Stand-in for com.google.android.gms.drive.DriveApi of Google Play Services. New contents are a
 * file in the folder drive of the client's app storage (getFilesDir()/drive).
 */
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.io.File;
import java.io.IOException;

public final class DriveApi {

    public static final class DriveContentsResult {
        private final Status status;
        private final DriveContents contents;

        DriveContentsResult(Status status, DriveContents contents) {
            this.status = status;
            this.contents = contents;
        }

        public Status getStatus() {
            return status;
        }

        public DriveContents getDriveContents() {
            return contents;
        }
    }

    /**
     * The result fails, with status 8 (INTERNAL_ERROR) and no contents, when the file cannot be
     * made.
     */
    public PendingResult<DriveContentsResult> newDriveContents(GoogleApiClient client) {
        DriveContentsResult result;
        try {
            File dir = new File(client.getContext().getFilesDir(), "drive");
            dir.mkdirs();
            result = new DriveContentsResult(new Status(0), new DriveContents(File.createTempFile("contents", null, dir)));
        } catch (IOException e) {
            result = new DriveContentsResult(new Status(8), null);
        }
        return new PendingResult<DriveContentsResult>(result);
    }

    public CreateFileActivityBuilder newCreateFileActivityBuilder() {
        return new CreateFileActivityBuilder();
    }
}
