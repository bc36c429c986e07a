/*
 * Numeric tag that keeps both the parsed number and its original text. parseFraction tries an int
 * first and then a double, so "3" becomes Integer 3, "0.25" becomes Double 0.25, and "2147483648",
 * which is too big for an int, becomes Double 2.147483648E9. Text that neither parse accepts, such
 * as "1/2", is logged and yields null.
 */
package messages.core;

import app.LogUtils;
import messages.FixFieldMap;

/**
 * Fraction field.
 */
public class FractionTag extends FixTag<Number> {

	private final String rawValue;

	public String getRawValue() {
		return rawValue;
	}

	public FractionTag(FixTags.TagDefinition tag, String value) {
		this(tag, parseFraction(value), value);
	}

	public FractionTag(FixTags.TagDefinition tag, Number val, String value) {
		super(tag, val);
		rawValue = value;
	}

	@Override
	public void appendTo(StringBuffer buf) {
		// Writes the parsed number, not rawValue, so "0.250" goes out as "0.25".
		appendValue(buf, getValue());
	}

	public static Number readFraction(FixFieldMap fields, int tag, int index) {
		return parseFraction(fields.getStringAt(tag, index));
	}

	private static Number parseFraction(String val) {
		Number result = null;
		if (!LogUtils.isEmptyText(val)) {
			try {
				result = Integer.parseInt(val);
			} catch (NumberFormatException e) {
			}
			if (result == null) {
				try {
					result = Double.parseDouble(val);
				} catch (NumberFormatException e) {
				}
			}
			if (result == null) {
				LogUtils.logFailure("FractionTag.parseValue: failed to parse " + val);
			}
		}
		return result;
	}
}
