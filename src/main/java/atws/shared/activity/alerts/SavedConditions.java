/*
 * Carries an alert's name, label, condition list, enabled flag, note and saved flag through an
 * Android Parcel. writeToParcel and the private Parcel constructor must handle the fields in the
 * same order (name, label, typed condition list, enabled, note, saved), or reading will put values
 * into the wrong fields. CREATOR rebuilds instances through that constructor.
 */
package atws.shared.activity.alerts;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * Parcelable holder of alert data.
 */
public class SavedConditions implements Parcelable{

    public String getName() {
        return name;
    }

    public String getLabel() {
        return label;
    }

    public ArrayList<OrderRuleParcel> getConditions() {
        return conditions;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public String getNote() {
        return note;
    }

    public boolean isSaved() {
        return saved;
    }

    /**
     * Fields are final and set once; the conditions list is stored as passed, so the caller's
     * later changes to it show here.
     */
    final String name;
    final String label;
    final ArrayList<OrderRuleParcel> conditions;
    final boolean enabled;
    final String note;
    final boolean saved;

    public SavedConditions(String name, String label, ArrayList<OrderRuleParcel> conditions,
            boolean enabled, String note, boolean saved) {
        this.name = name;
        this.label = label;
        this.conditions = conditions;
        this.enabled = enabled;
        this.note = note;
        this.saved = saved;
    }

    /**
     * A raw Creator whose two methods delegate to typed helpers for single objects and arrays.
     */
    public static final Parcelable.Creator<SavedConditions> CREATOR = new Parcelable.Creator() {

        @Override
        public Object createFromParcel(Parcel parcel) {
            return readFromParcel(parcel);
        }

        @Override
        public Object[] newArray(int size) {
            return createArray(size);
        }

        public SavedConditions readFromParcel(Parcel in) {
            return new SavedConditions(in);
        }

        public SavedConditions[] createArray(int size) {
            return new SavedConditions[size];
        }
    };

    private SavedConditions(Parcel parcel) {

        this.name = parcel.readString();
        this.label = parcel.readString();
        // The list must exist before readTypedList fills it with OrderRuleParcel.CREATOR.
        this.conditions = new ArrayList<OrderRuleParcel>();
        parcel.readTypedList(this.conditions, OrderRuleParcel.CREATOR);

        // Booleans travel as ints: written as 1 or 0 and read back as true for any non-zero value.
        this.enabled = parcel.readInt() != 0;
        this.note = parcel.readString();
        this.saved = parcel.readInt() != 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

        dest.writeString(this.name);
        dest.writeString(this.label);
        // The typed list must stay third in the order, matching the read side.
        dest.writeTypedList(this.conditions);

        dest.writeInt(this.enabled ? 1 : 0);
        dest.writeString(this.note);
        dest.writeInt(this.saved ? 1 : 0);
    }
}
