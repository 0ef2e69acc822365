/*
 * Stand-in for com.box.onecloud.android.OneCloudData of the Box OneCloud SDK, which no registry
 * here serves. It carries only the MIME type of the Box file, the one thing the app reads.
 */
package com.box.onecloud.android;

import android.os.Parcel;
import android.os.Parcelable;

public class OneCloudData implements Parcelable {
    private final String mimeType;

    public OneCloudData(String mimeType) {
        this.mimeType = mimeType;
    }

    public String getMimeType() {
        return mimeType;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mimeType);
    }

    public static final Parcelable.Creator<OneCloudData> CREATOR = new Parcelable.Creator<OneCloudData>() {
        @Override
        public OneCloudData createFromParcel(Parcel source) {
            return new OneCloudData(source.readString());
        }

        @Override
        public OneCloudData[] newArray(int size) {
            return new OneCloudData[size];
        }
    };
}
