/*
 * Carries a wheel's starting text and negative text, together with a price rule and curve bounds,
 * through an Intent as a Parcelable. writeToParcel and the private constructor must handle fields
 * in the same order. Only four price-rule fields survive the round trip.
 */
package atws.shared.activity.wheeleditor;

import android.os.Parcel;
import android.os.Parcelable;

import pricing.PriceRule;

public class WheelCurveValue extends StringPair {

    private final PriceRule settings;
    private final double curveMax;
    private final double curveMin;

    public double getCurveMin() {
        return curveMin;
    }

    public double getCurveMax() {
        return curveMax;
    }

    public PriceRule getCurveSettings() {
        return settings;
    }

    public WheelCurveValue(final String initiallyValue, final String negative, final PriceRule settings, final double curveMax, final double curveMin) {
        super(initiallyValue, negative);
        this.settings = settings;
        this.curveMax = curveMax;
        this.curveMin = curveMin;
    }

    /**
     * Reads fields in the order writeToParcel writes them: two strings, curveMax, curveMin,
     * decimals, denominator, digitsInLastPosition, then the inverse byte. Any reordering on either
     * side corrupts every later field.
     */
    private WheelCurveValue(final Parcel parcel) {
        super(parcel.readString(), parcel.readString());
        this.curveMax = parcel.readDouble();
        this.curveMin = parcel.readDouble();
        // A fresh PriceRule is built, so only the four fields written to the parcel are restored.
        this.settings = new PriceRule();
        getCurveSettings().setDecimals(parcel.readInt());
        getCurveSettings().setDenominator(parcel.readInt());
        getCurveSettings().setDigitsInLastPosition(parcel.readInt());
        getCurveSettings().setInverse(parcel.readByte() == 'y');
    }

    @Override
    public void writeToParcel(final Parcel parcel, final int flags) {
        super.writeToParcel(parcel, flags);
        parcel.writeDouble(this.curveMax);
        parcel.writeDouble(this.curveMin);
        parcel.writeInt(getCurveSettings().getDecimals());
        parcel.writeInt(getCurveSettings().getDenominator());
        parcel.writeInt(getCurveSettings().getDigitsInLastPosition());
        // The inverse flag is stored as the byte 'y' or 'n'; any byte other than 'y' reads back as
        // false.
        parcel.writeByte((byte) (getCurveSettings().isInverse() ? 'y' : 'n'));
    }

    public static final Parcelable.Creator<WheelCurveValue> CREATOR = new Parcelable.Creator<WheelCurveValue>() {
        @Override
        public WheelCurveValue createFromParcel(final Parcel parcel) {
            return readFromParcel(parcel);
        }

        public WheelCurveValue readFromParcel(final Parcel parcel) {
            return new WheelCurveValue(parcel);
        }

        @Override
        public WheelCurveValue[] newArray(final int size) {
            return createArray(size);
        }

        public WheelCurveValue[] createArray(final int size) {
            return new WheelCurveValue[size];
        }
    };
}
