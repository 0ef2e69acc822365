/*
 * Rebuilds an a from a parcel by reading tagged fields until the object's end: field 2 is a
 * string, field 3 a byte array and field 4 an int. Unknown fields are skipped, so the order of
 * fields does not matter.
 */
package com.google.android.gms.b;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class g implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        byte[] bytes = null;
        int end = SafeParcelReader.validateObjectHeader(parcel);
        // A field that is absent keeps its default (null for the string and bytes, 0 for the int).
        // A field that is repeated keeps the last value read.
        int intValue = 0;
        String str = null;
        while (parcel.dataPosition() < end) {
            int header = parcel.readInt();
            // the low 16 bits of the header hold the field id
            switch (65535 & header) {
                case 2:
                    str = SafeParcelReader.createString(parcel, header);
                    break;
                case 3:
                    bytes = SafeParcelReader.createByteArray(parcel, header);
                    break;
                case 4:
                    intValue = SafeParcelReader.readInt(parcel, header);
                    break;
                default:
                    SafeParcelReader.skipUnknownField(parcel, header);
                    break;
            }
        }
        SafeParcelReader.ensureAtEnd(parcel, end);
        return new a(str, bytes, intValue);
    }

    @Override
    public final Object[] newArray(int size) {
        return new a[size];
    }
}
