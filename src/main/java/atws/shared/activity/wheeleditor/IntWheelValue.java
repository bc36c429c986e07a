/*
 * Parcelable carrier for an integer wheel's value, step, large step and maximum plus the
 * StringPair strings; DecimalWheelEditor builds one from a rounded Double to seed its wheel
 * dialog.
 */
package atws.shared.activity.wheeleditor;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Integer wheel value wrapper.
 * 
 */
public class IntWheelValue extends StringPair {
	public static final Parcelable.Creator<IntWheelValue> CREATOR = new Parcelable.Creator<IntWheelValue>() {
		public IntWheelValue createFromParcel(Parcel in) {
			return new IntWheelValue(in);
		}

		public IntWheelValue[] newArray(int size) {
			return new IntWheelValue[size];
		}
	};

	public int getStep() {
		return this.step;
	}
	public int getValue() {
		return this.value;
	}
	public int getLargeStep() {
		return this.largeStep;
	}
	public int getMax() {
		return this.max;
	}
	
	private final int value, step, largeStep, max;

	/**
	 * Defaults largeStep to step and max to Integer.MAX_VALUE, so new IntWheelValue(null, null,
	 * 13, 1) gives largeStep 1 and max 2147483647.
	 */
	public IntWheelValue(String displayString, String actionString, int value, int step) {
		this(displayString, actionString, value, step, step, Integer.MAX_VALUE);
	}
	
	public IntWheelValue(String displayString, String actionString, int value, int step, int maxValue) {
		this(displayString, actionString, value, step, step, maxValue);
	}
	
	public IntWheelValue(String displayString, String actionString, int value, int step, int largeStep, int maxValue) {
		super(displayString, actionString);
		
		this.value = value;
		this.step = step;
		this.largeStep = largeStep;
		this.max = maxValue;
	}

	/**
	 * Field order must mirror writeToParcel: the two strings, then value, step, largeStep and max;
	 * any mismatch shifts every later int.
	 */
	private IntWheelValue(Parcel in) {
		super(in.readString(), in.readString());
		this.value = in.readInt();
		this.step = in.readInt();
		this.largeStep = in.readInt();
		this.max = in.readInt();
	}

	@Override
	public void writeToParcel(final Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		dest.writeInt(value);
		dest.writeInt(step);
		dest.writeInt(largeStep);
		dest.writeInt(max);
	}
}
