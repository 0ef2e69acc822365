package com.google.android.gms.b;

import android.os.Parcel;
import android.os.Parcelable;

public final class i implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        int end = com.google.android.gms.common.internal.safeparcel.b.a(parcel);
        long longValue = 0L;
        a[] items = null;
        while (parcel.dataPosition() < end) {
            int header = parcel.readInt();
            // the low 16 bits of the header hold the field id
            switch (65535 & header) {
                // A missing field 2 leaves 0L, and a missing field 3 leaves a null array. Neither
                // is rejected.
                case 2:
                    longValue = com.google.android.gms.common.internal.safeparcel.b.f(parcel, header);
                    break;
                case 3:
                    // The array's elements are rebuilt through a.CREATOR.
                    items = com.google.android.gms.common.internal.safeparcel.b.b(parcel, header, a.CREATOR);
                    break;
                default:
                    com.google.android.gms.common.internal.safeparcel.b.b(parcel, header);
                    break;
            }
        }
        com.google.android.gms.common.internal.safeparcel.b.q(parcel, end);
        return new h(longValue, items);
    }

    @Override
    public final Object[] newArray(int size) {
        return new h[size];
    }
}
