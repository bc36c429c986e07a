/*
 * Holds the verification method for a debit card preauthorization together with three string
 * parts, which PreauthorizeAction reads as account name, merchant name and verification value. The
 * method is fixed at construction, while the parts are set afterwards. In a parcel they travel as
 * the enum ordinal followed by a three-element string array.
 */
package atws.ibkey.model.debitcard;

import AlvoVik.VerificationMethod;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * PreauthParams holds merchant verification method and parameters
 */
public class PreauthParams implements Parcelable {
    private VerificationMethod type;

    private String firstPart;
    private String secondPart;
    private String thirdPart;

    @Deprecated
    public VerificationMethod getType() {
        return type;
    }

    public String getFirstPart() {
        return firstPart;
    }

    public String getSecondPart() {
        return secondPart;
    }

    public String getThirdPart() {
        return thirdPart;
    }

    public void setFirstPart(String firstPart) {
        this.firstPart = firstPart;
    }

    public void setSecondPart(String secondPart) {
        this.secondPart = secondPart;
    }

    public void setThirdPart(String thirdPart) {
        this.thirdPart = thirdPart;
    }

    public PreauthParams(VerificationMethod type) {
        this.type = type;
    }

    private PreauthParams(Parcel in) {
        // Restores the enum by ordinal, so the declaration order of VerificationMethod must be the
        // same on the writing and the reading side.
        type = VerificationMethod.values()[in.readInt()];

        // Sized to three to match the array writeToParcel writes, so each part comes back in the
        // slot it was written from.
        String[] data = new String[3];
        in.readStringArray(data);
        firstPart = data[0];
        secondPart = data[1];
        thirdPart = data[2];
    }

    // Parcelable implementation
    @Override public int describeContents() {
        return 0;
    }

    @Override public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(type.ordinal());
        dest.writeStringArray(new String[]{firstPart, secondPart, thirdPart});
    }

    public static final Creator<PreauthParams> CREATOR = new Creator<PreauthParams>() {
        @Override public PreauthParams createFromParcel(Parcel in) {
            return new PreauthParams(in);
        }

        @Override public PreauthParams[] newArray(int size) {
            return new PreauthParams[size];
        }
    };
}
