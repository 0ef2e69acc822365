package com.google.android.gms.b;

import android.os.Parcel;
import android.os.Parcelable;

public final class g implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        byte[] bytes = null;
        int end = com.google.android.gms.common.internal.safeparcel.b.a(parcel);
        int intValue = 0;
        String str = null;
        while (parcel.dataPosition() < end) {
            int header = parcel.readInt();
            // the low 16 bits of the header hold the field id
            switch (65535 & header) {
                // Fields may arrive in any order. Absent ones keep their starting values: null
                // string, null bytes and 0.
                case 2:
                    str = com.google.android.gms.common.internal.safeparcel.b.h(parcel, header);
                    break;
                case 3:
                    bytes = com.google.android.gms.common.internal.safeparcel.b.k(parcel, header);
                    break;
                // A repeated id overwrites the earlier value, so the last occurrence wins.
                case 4:
                    intValue = com.google.android.gms.common.internal.safeparcel.b.d(parcel, header);
                    break;
                default:
                    com.google.android.gms.common.internal.safeparcel.b.b(parcel, header);
                    break;
            }
        }
        com.google.android.gms.common.internal.safeparcel.b.q(parcel, end);
        return new a(str, bytes, intValue);
    }

    @Override
    public final Object[] newArray(int size) {
        return new a[size];
    }
}
