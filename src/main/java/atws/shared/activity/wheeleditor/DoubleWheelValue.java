/*
 * Parcelable carrier for a decimal wheel's starting value, step, large step and maximum, together
 * with the StringPair display and action strings, so they can travel as an Intent extra.
 */
package atws.shared.activity.wheeleditor;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Double wheel value wrapper.
 * 
 */
public class DoubleWheelValue extends StringPair {
	public static final Parcelable.Creator<DoubleWheelValue> CREATOR = new Parcelable.Creator<DoubleWheelValue>() {
		@Override
		public DoubleWheelValue createFromParcel(Parcel in) {
			return new DoubleWheelValue(in);
		}

		@Override
		public DoubleWheelValue[] newArray(int size) {
			return new DoubleWheelValue[size];
		}
	};

	private final double value, step, largeStep, max;

	/**
	 * Uses step as the large step and Integer.MAX_VALUE, widened to 2147483647.0, as the maximum.
	 */
	public DoubleWheelValue(String displayString, String actionString, double value, double step) {
		this(displayString, actionString, value, step, step, Integer.MAX_VALUE);
	}
	
	public DoubleWheelValue(String displayString, String actionString, double value, double step, double largeStep, double maxValue) {
		super(displayString, actionString);
		this.value = value;
		this.step = step;
		this.largeStep = largeStep;
		this.max = maxValue;
	}

	/**
	 * Reads in exactly the order writeToParcel writes: two strings, then value, step, largeStep
	 * and max; reordering either side breaks the round trip.
	 */
	private DoubleWheelValue(Parcel in) {
		super(in.readString(), in.readString());
		this.value = in.readDouble();
		this.step = in.readDouble();
		this.largeStep = in.readDouble();
		this.max = in.readDouble();
	}

	@Override
	public void writeToParcel(final Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		dest.writeDouble(value);
		dest.writeDouble(step);
		dest.writeDouble(largeStep);
		dest.writeDouble(max);
	}
}
