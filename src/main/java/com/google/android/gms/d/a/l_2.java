/*
 * Rebuilds a k_2 from a parcel laid out as id-tagged fields; Android's createFromParcel and
 * newArray just delegate to the two a overloads.
 */
package com.google.android.gms.d.a;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;
import com.google.android.gms.common.internal.ResolveAccountRequest;

public class l_2 implements Parcelable.Creator {
    public k_2 a(Parcel parcel){
        int end = SafeParcelReader.validateObjectHeader(parcel);
        int value = 0;
        ResolveAccountRequest payload = null;
        // Reads field headers until the end position taken from the object header; field 1 is an
        // int and field 2 a ResolveAccountRequest.
        while (parcel.dataPosition() < end){
            int header = SafeParcelReader.readHeader(parcel);
            switch(SafeParcelReader.getFieldId(header)){
                default:
                    // Unknown ids are skipped by their stored length, and a field that never
                    // appears stays 0 or null.
                    SafeParcelReader.skipUnknownField(parcel, header);
                break;
                case 1:
                    value = SafeParcelReader.readInt(parcel, header);
                break;
                case 2:
                    payload = SafeParcelReader.createParcelable(parcel, header, ResolveAccountRequest.CREATOR);
                break;
            }
        }
        SafeParcelReader.ensureAtEnd(parcel, end);
        return new k_2(value, payload);
    }

    public k_2[] a(int i){
        return new k_2[i];
    }

    @Override
    public Object createFromParcel(Parcel parcel){
        return a(parcel);
    }

    @Override
    public Object[] newArray(int i){
        return a(i);
    }
}
