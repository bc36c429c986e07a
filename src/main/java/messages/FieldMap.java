/*
 * Provides a Hashtable keyed by Integer FIX tag numbers whose values are either a single String
 * or, for a tag that occurs more than once, a StringVector of its values. Every typed getter goes
 * through getString or getStringAt, so a StringVector counts as its first element unless an index
 * is given. Subclasses fill the table by implementing parse.
 */
package messages;

import app.LogUtils;
import app.StringVector;

import java.util.Hashtable;

/**
 * Represents a message (usually a FIX message) as a set of fields and
 * provides convenient access methods for those fields.
 */
public abstract class FieldMap extends Hashtable {
	/**
	 * Parse the message content into its internal representational form.
	 */
	protected abstract void parse(String content);

	protected Object getObject(int tag) {
		return get(Integer.valueOf(tag));
	}

	public Object setObject(int tag, Object value) {
		return put(Integer.valueOf(tag), value);
	}

	public Object setBoolean(int tag, boolean val) {
		Object oldField = put(Integer.valueOf(tag), val ? "1": "0");
		return oldField;
	}

	public Object setLong(int tag, long val) {
		Object oldField = put(Integer.valueOf(tag), String.valueOf(val));
		return oldField;
	}

	public Object setLong(Integer tag, long val) {
		Object oldField = put(tag, String.valueOf(val));
		return oldField;
	}

	public boolean containsField(int tag) {
		return containsKey(Integer.valueOf(tag));
	}

	public String getString(int tag) {
		return getStringValue(Integer.valueOf(tag));
	}

	public StringVector getGroup(int tag) {
		return getGroup(Integer.valueOf(tag));
	}

	/**
	 * Always returns a vector, never null: an empty one for a missing tag, and a one-element
	 * wrapper for a single String value.
	 */
	public StringVector getGroup(Integer tag) {
		Object obj = this.get(tag);
		if (obj instanceof StringVector) {
			return (StringVector)obj;
		} else if (obj == null) {
			return new StringVector();
		} else {
			return new StringVector(new String[] { (String)obj });
		}
	}

	/**
	 * Flattens a repeated tag to its first value, so for a vector [a, b] this returns "a".
	 */
	public String getStringValue(Integer tagKey) {
		Object value = get(tagKey);
		if (value instanceof StringVector) {
			StringVector ensemble = (StringVector)value;
			value = ensemble.getString(0);
		}
		return (String)value;
	}

	/**
	 * Expects the tag to hold a StringVector. An index past the end gives null rather than an
	 * exception, so with [x] at index 1 the result is null.
	 */
	public String getStringAt(int tag, int index) {
		Object value = getObject(tag);
		if (value != null) {
			StringVector values = (StringVector)value;
			return (index < values.size()) ? values.getString(index) : null;
		} else {
			return null;
		}
	}

	/**
	 * A missing tag reads as 0. A value that Integer.parseInt rejects throws NumberFormatException
	 * to the caller.
	 */
	public int getInt(int tag)  {
		String value = getString(tag);
		return value == null ? 0 : Integer.parseInt(value);
	}

	public int getIntValue(Integer tag) {
		String value = getStringValue(tag);
		return value == null ? 0 : Integer.parseInt(value);
	}

	/**
	 * Unlike getInt, this keeps absence distinguishable by returning null instead of 0.
	 */
	public Integer getInteger(int tag)  {
		String value = getString(tag);
		return value == null ? null : Integer.valueOf(value);
	}

	public Integer getIntegerAt(int tag, int index)  {
		String value = getStringAt(tag, index);
		return value == null ? null : Integer.valueOf(value);
	}

	public long getLong(int tag) {
		String value = getString(tag);
		return value == null ? 0 : Long.parseLong(value);
	}

	public Long getLongObject(int tag) {
		String aux = getString(tag);
		return aux == null ? null : new Long(Long.parseLong(aux));
	}

	public Boolean getBooleanObject(int tag) {
		return toBooleanObject(getString(tag));
	}

	public boolean getBoolean(int tag) {
		return parseBoolean(getString(tag));
	}

	/**
	 * Only the first character matters and only '1' means true, so "1" and "10" are true while
	 * "Y", "0", "" and null are false.
	 */
	public static boolean parseBoolean(String value) {
		return value != null && value.length() > 0 && value.charAt(0) == "1".charAt(0);
	}

	/**
	 * Empty or null input gives null, so three states survive: true, false and absent.
	 */
	public static Boolean toBooleanObject(String value) {
		return LogUtils.isNotEmpty(value) ? new Boolean(parseBoolean(value)) : null;
	}

	public char getChar(int tag) {
		return parseChar(getString(tag));
	}

	public Double getDoubleObject(int tag) {
		String aux = getString(tag);
		return aux == null ? null : new Double(Double.parseDouble(aux));
	}

	public Double getDoubleAt(int tag, int index) {
		String aux = getStringAt(tag, index);
		return aux == null ? null : new Double(Double.parseDouble(aux));
	}

	/**
	 * Returns char 0 for empty or null input; otherwise the first character, so "AB" gives 'A'.
	 */
	public static char parseChar(String value) {
		return !LogUtils.isEmpty(value) ? value.charAt(0) : 0;
	}

	public static Character toCharacter(String value) {
		return LogUtils.isEmpty(value) ? null : new Character(value.charAt(0));
	}
}
