/*
 * Request-list marker of type 5 that carries no data: its parcel form is empty, and reading it
 * back just makes a new instance.
 */
package atws.ibkey.model.directdebit;

import android.os.Parcel;
import android.os.Parcelable;

public class TypeFive implements RequestType {

    @Override
    public int getType() {
        // Fixed value that tells this entry apart from Account (0) and the types 4 and 6.
        return 5;
    }

    // Parcelable implementation
    @Override public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }

    private TypeFive(Parcel in) {
    }

    public TypeFive() {
    }

    public static final Parcelable.Creator<TypeFive> CREATOR = new Parcelable.Creator<TypeFive>() {

        @Override public TypeFive createFromParcel(Parcel source) {
            return new TypeFive(source);
        }

        @Override public TypeFive[] newArray(int size) {
            return new TypeFive[size];
        }
    };
}
