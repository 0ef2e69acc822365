/*
 * Stand-in for com.box.onecloud.android.OneCloudData of the Box OneCloud SDK, which no registry
 * here serves. It names a Box file by its MIME type and the local file that holds its content:
 * the app reads it through getInputStream and writes a new version through getOutputStream.
 */
package com.box.onecloud.android;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class OneCloudData implements Parcelable {
    private final String mimeType;
    private final String path;

    public OneCloudData(String mimeType, String path) {
        this.mimeType = mimeType;
        this.path = path;
    }

    public String getMimeType() {
        return mimeType;
    }

    public InputStream getInputStream() throws FileNotFoundException {
        return new FileInputStream(path);
    }

    public OutputStream getOutputStream() throws FileNotFoundException {
        return new FileOutputStream(path);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mimeType);
        dest.writeString(path);
    }

    public static final Parcelable.Creator<OneCloudData> CREATOR = new Parcelable.Creator<OneCloudData>() {
        @Override
        public OneCloudData createFromParcel(Parcel source) {
            return new OneCloudData(source.readString(), source.readString());
        }

        @Override
        public OneCloudData[] newArray(int size) {
            return new OneCloudData[size];
        }
    };
}
