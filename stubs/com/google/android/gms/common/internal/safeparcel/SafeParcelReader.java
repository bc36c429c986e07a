// Stand-in for Play Services' SafeParcelReader, which the two library fragments in the first commit
// (com/google/android/gms/d/a) call. Layout read: an object is a header int (field id in the low 16
// bits, size in the high 16 bits, or 0xffff and the size in the next int) followed by its fields,
// each a header and its payload.
package com.google.android.gms.common.internal.safeparcel;

import android.os.Parcel;
import android.os.Parcelable;

public final class SafeParcelReader {

    private SafeParcelReader() {
    }

    /** Reads a field's header. */
    public static int readHeader(Parcel parcel) {
        return parcel.readInt();
    }

    /** The field id of a header. */
    public static int getFieldId(int header) {
        return header & 0xffff;
    }

    private static int size(Parcel parcel, int header) {
        int size = (header >>> 16) & 0xffff;
        return size == 0xffff ? parcel.readInt() : size;
    }

    /** Reads the object's header and returns the position where the object ends. */
    public static int validateObjectHeader(Parcel parcel) {
        int header = readHeader(parcel);
        int size = size(parcel, header);
        return parcel.dataPosition() + size;
    }

    /** Skips the field of this header. */
    public static void skipUnknownField(Parcel parcel, int header) {
        int size = size(parcel, header);
        parcel.setDataPosition(parcel.dataPosition() + size);
    }

    /** Reads an int field. */
    public static int readInt(Parcel parcel, int header) {
        int size = size(parcel, header);
        if (size != 4) {
            throw new IllegalStateException("int field of size " + size);
        }
        return parcel.readInt();
    }

    /** Reads a parcelable field through its creator; an empty field is null. */
    public static <T extends Parcelable> T createParcelable(Parcel parcel, int header, Parcelable.Creator<T> creator) {
        int size = size(parcel, header);
        if (size == 0) {
            return null;
        }
        int start = parcel.dataPosition();
        T value = creator.createFromParcel(parcel);
        parcel.setDataPosition(start + size);
        return value;
    }

    /** Checks that the object was read up to its end. */
    public static void ensureAtEnd(Parcel parcel, int end) {
        if (parcel.dataPosition() != end) {
            throw new IllegalStateException("Overread allowed size end=" + end);
        }
    }
}
