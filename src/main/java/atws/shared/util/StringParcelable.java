/*
 * Lets a SanitizedValue be passed through a Parcel. writeToParcel writes its raw string, and
 * CREATOR, through create, reads that string back into a new instance using the private Parcel
 * constructor.
 */
package atws.shared.util;

import android.os.Parcel;
import android.os.Parcelable;

import app.login.SanitizedValue;

public class StringParcelable extends SanitizedValue implements Parcelable {
    public StringParcelable(String val) {
        super(val);
    }

    public StringParcelable() {

    }

    /**
     * Reads exactly one string, matching the single writeString in writeToParcel; the two must
     * keep the same order and count.
     */
    private StringParcelable(Parcel p) {
        setRawValue(p.readString());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(getRawValue());
    }

    public static final Parcelable.Creator<StringParcelable> CREATOR = new Creator<StringParcelable>() {

        @Override
        public StringParcelable createFromParcel(Parcel p) {
            return create(p);
        }

        @Override
        public StringParcelable[] newArray(int size) {
            return createArray(size);
        }

        public StringParcelable[] createArray(int size) {
            return new StringParcelable[size];
        }

        public StringParcelable create(Parcel p) {
            return new StringParcelable(p);
        }
    };

}
