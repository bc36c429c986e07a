/*
 * Request-list marker of type 4 that carries no data: its parcel form is empty, and reading it
 * back just makes a new instance.
 */
package atws.ibkey.model.directdebit;

import android.os.Parcel;
import android.os.Parcelable;

public class TypeFour implements RequestType {

    @Override
    public int getType() {
        // Fixed value that tells this entry apart from Account (0) and the types 5 and 6.
        return 4;
    }

    // Parcelable implementation
    @Override public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }

    private TypeFour(Parcel in) {
    }

    public TypeFour() {
    }

    public static final Parcelable.Creator<TypeFour> CREATOR = new Parcelable.Creator<TypeFour>() {

        @Override public TypeFour createFromParcel(Parcel source) {
            return new TypeFour(source);
        }

        @Override public TypeFour[] newArray(int size) {
            return new TypeFour[size];
        }
    };
}
