package atws.shared.activity.scanner;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Filters a new scanner is created with.
 */
public class ScannerFilters {

    /**
     * The filter chosen while configuring a scanner, handed back to the scanner list in the result
     * intent under EXTRA_KEY: its display name and its filter code.
     */
    public static class FilterState implements Parcelable {
        public static final String EXTRA_KEY = "atws.shared.activity.scanner.FILTER_STATE";

        public static final Parcelable.Creator<FilterState> CREATOR = new Parcelable.Creator<FilterState>() {
            @Override
            public FilterState createFromParcel(Parcel in) {
                return new FilterState(in.readString(), in.readString());
            }

            @Override
            public FilterState[] newArray(int size) {
                return new FilterState[size];
            }
        };

        private final String name;
        private final String code;

        public FilterState(String name, String code) {
            this.name = name;
            this.code = code;
        }

        public String getName() {
            return name;
        }

        public String getCode() {
            return code;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(name);
            dest.writeString(code);
        }
    }
}
