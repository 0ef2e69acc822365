package com.google.android.gms.b;

import android.os.Parcel;
import android.os.Parcelable;

public final class f implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        int end = com.google.android.gms.common.internal.safeparcel.b.a(parcel);
        String str = null;
        while (parcel.dataPosition() < end) {
            // Each header comes before its own value, so it must be read first.
            int header = parcel.readInt();
            // the low 16 bits of the header hold the field id
            switch (65535 & header) {
                // Only field 2 is used. If it is absent, e is built with a null string. A repeated
                // id keeps the last value.
                case 2:
                    str = com.google.android.gms.common.internal.safeparcel.b.h(parcel, header);
                    break;
                default:
                    com.google.android.gms.common.internal.safeparcel.b.b(parcel, header);
                    break;
            }
        }
        com.google.android.gms.common.internal.safeparcel.b.q(parcel, end);
        return new e(str);
    }

    @Override
    public final Object[] newArray(int size) {
        return new e[size];
    }
}
