/*
 * Rebuilds an h from a parcel: field 2 is a long and field 3 is an array of a, each element
 * decoded by a.CREATOR. Other fields are skipped, and ensureAtEnd checks the final position.
 */
package com.google.android.gms.b;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class i implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        int end = SafeParcelReader.validateObjectHeader(parcel);
        // If a field is absent, h receives its default, which is 0 for the long or null for the
        // array.
        long longValue = 0L;
        a[] items = null;
        while (parcel.dataPosition() < end) {
            int header = parcel.readInt();
            // the low 16 bits of the header hold the field id
            switch (65535 & header) {
                case 2:
                    longValue = SafeParcelReader.readLong(parcel, header);
                    break;
                case 3:
                    items = SafeParcelReader.createTypedArray(parcel, header, a.CREATOR);
                    break;
                default:
                    SafeParcelReader.skipUnknownField(parcel, header);
                    break;
            }
        }
        SafeParcelReader.ensureAtEnd(parcel, end);
        return new h(longValue, items);
    }

    @Override
    public final Object[] newArray(int size) {
        return new h[size];
    }
}
