/*
 * Stand-in for com.google.android.gms.drive.DriveContents of Google Play Services: a file, open for
 * writing, that keeps the bytes until CreateFileActivityBuilder names it.
 */
package com.google.android.gms.drive;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public final class DriveContents {
    final File file;
    private final OutputStream out;

    DriveContents(File file) throws IOException {
        this.file = file;
        this.out = new FileOutputStream(file);
    }

    public OutputStream getOutputStream() {
        return out;
    }
}
