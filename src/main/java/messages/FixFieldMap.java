/*
 * Fills a FieldMap by having FixUtils.parseMessage call onField once per tag/value pair in a FIX
 * string. Null or empty input yields an empty map. getFieldValue is a plain alias for getString.
 */
package messages;

import app.LogUtils;
import app.StringVector;

import com.connection.fix.FixUtils;

public class FixFieldMap extends FieldMap implements FixUtils.FieldHandler {
	public static FixFieldMap fromString(String value) {
		FixFieldMap aux = new FixFieldMap();
		if (LogUtils.isNotEmpty(value)) {
			aux.parse(value);
		}
		return aux;
	}

	public String getFieldValue(int tag) {
		return getString(tag);
	}

	@Override
	protected void parse(String content) {
		FixUtils.parseMessage(content, this);
	}

	@Override
	public void onField(int tag, String value) {

		// Values for registered tags are appended to a StringVector so every repetition is kept.
		// Any other tag is overwritten, so only its last value survives.
		if (Message2.isKnownTag(tag)) {
			StringVector val = (StringVector) getObject(tag);
			if (val == null) {
				val = new StringVector();
				setObject(tag, val);
			}
			val.appendString(value);
		} else {
			setObject(tag, value);
		}
	}
}
