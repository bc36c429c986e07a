/*
 * Request-list marker of type 6 that carries no data: its parcel form is empty, and reading it
 * back just makes a new instance.
 */
package atws.ibkey.model.directdebit;

import android.os.Parcel;
import android.os.Parcelable;

public class TypeSix implements RequestType {

    @Override
    public int getType() {
        // Fixed value that tells this entry apart from Account (0) and the types 4 and 5.
        return 6;
    }

    // Parcelable implementation
    @Override public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }

    private TypeSix(Parcel in) {
    }

    public TypeSix() {
    }

    public static final Parcelable.Creator<TypeSix> CREATOR = new Parcelable.Creator<TypeSix>() {

        @Override public TypeSix createFromParcel(Parcel source) {
            return new TypeSix(source);
        }

        @Override public TypeSix[] newArray(int size) {
            return new TypeSix[size];
        }
    };
}
