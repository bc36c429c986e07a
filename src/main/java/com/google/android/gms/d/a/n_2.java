/*
 * Rebuilds an m_2 from a parcel laid out as id-tagged fields, using the same loop as the k_2
 * creator above; createFromParcel and newArray delegate to the two a overloads.
 */
package com.google.android.gms.d.a;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.ResolveAccountResponse;
import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public class n_2 implements Parcelable.Creator {
    public m_2 a(Parcel parcel){
        int end = SafeParcelReader.validateObjectHeader(parcel);
        int value = 0;
        com.google.android.gms.common.ConnectionResult result = null;
        ResolveAccountResponse response = null;
        // Field 1 is read as an int, field 2 as a ConnectionResult and field 3 as a
        // ResolveAccountResponse, and the switch accepts them in any order.
        while (parcel.dataPosition() < end){
            int header = SafeParcelReader.readHeader(parcel);
            switch(SafeParcelReader.getFieldId(header)){
                default:
                    // Ids other than 1 to 3 are skipped, and a field that never appears reaches
                    // the constructor as its default, 0 or null.
                    SafeParcelReader.skipUnknownField(parcel, header);
                break;
                case 1:
                    value = SafeParcelReader.readInt(parcel, header);
                break;
                case 2:
                    result = SafeParcelReader.createParcelable(parcel, header, com.google.android.gms.common.ConnectionResult.CREATOR);
                break;
                case 3:
                    response = SafeParcelReader.createParcelable(parcel, header, ResolveAccountResponse.CREATOR);
                break;
            }
        }
        SafeParcelReader.ensureAtEnd(parcel, end);
        return new m_2(value, result, response);
    }

    public m_2[] a(int i){
        return new m_2[i];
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
