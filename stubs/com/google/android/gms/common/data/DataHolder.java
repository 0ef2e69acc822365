/*
 * Stand-in for com.google.android.gms.common.data.DataHolder of Google Play Services, with the
 * CREATOR the decompiled b.l reads it through. It holds no rows.
 */
package com.google.android.gms.common.data;

import android.os.Parcel;
import android.os.Parcelable;

public final class DataHolder {

    /**
     * Reads nothing: the safeparcel reader that calls it moves past the field by its size.
     */
    public static final Parcelable.Creator<DataHolder> CREATOR = new Parcelable.Creator<DataHolder>() {
        @Override
        public DataHolder createFromParcel(Parcel parcel) {
            return new DataHolder();
        }

        @Override
        public DataHolder[] newArray(int size) {
            return new DataHolder[size];
        }
    };
}
