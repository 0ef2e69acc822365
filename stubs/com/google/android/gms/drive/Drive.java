/*
 * Stand-in for com.google.android.gms.drive.Drive of Google Play Services. No Drive server is
 * here: the DriveApi keeps the files in the drive folder of the app's own storage.
 */
package com.google.android.gms.drive;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.Scope;

public final class Drive {
    public static final Api API = new Api();
    public static final Scope SCOPE_FILE = new Scope("https://www.googleapis.com/auth/drive.file");
    public static final DriveApi DriveApi = new DriveApi();
}
