package messages;

import app.LogUtils;

import com.connection.fix.FixUtils;

/**
 * Base of the FIX message texts and of their fields, with the separators the message texts and
 * the stored lists use.
 */
public abstract class Strings extends FixUtils {
	/** FIX field separator (SOH) */
	public static final String separator = SOH_STRING;
	public static final char separatorChar = SOH;
	/** Start of the readable form of a message */
	protected static final String prefix = "FIX ";

	/** ASCII record separator */
	public static final String RS_STRING = "\u001e";
	/** ASCII unit separator */
	public static final String US_STRING = "\u001f";

	/** Between the "key=value" flags of one record */
	public static final String FIELD_SEPARATOR = ";";
	public static final String SEPARATOR = FIELD_SEPARATOR;
	/** Between records */
	public static final String RECORD_SEPARATOR = RS_STRING;
	/** Between the items of a list */
	public static final String LIST_SEPARATOR = ",";
	/** Between display names when the read-only state is synchronized */
	public static final String NAME_SEPARATOR = US_STRING;
	/** Between groups, whose name and value are split by PAIR_SEPARATOR */
	public static final String GROUP_SEPARATOR = RS_STRING;
	public static final String PAIR_SEPARATOR = ";";
	/** Between the fields of a stored item and between stored items */
	public static final String ITEM_SEPARATOR = US_STRING;
	public static final String ITEM_DELIMITER = RS_STRING;
	public static final String SECTION_DELIMITER = "\u001d";
	public static final String SECTION_SEPARATOR = "\u001d";
	/** Between stored notification ids */
	public static final String ID_SEPARATOR = ",";
	/** Separator (and default value) of the nested property maps */
	public static final String altSeparator = "\uFFFB";
	public static final String altDefaultValue = altSeparator;

	/**
	 * Null becomes empty text; other text loses surrounding white space.
	 */
	public static String normalizeValue(String value) {
		return value == null ? "" : value.trim();
	}

	/**
	 * Writes the fields; by default only the body.
	 */
	protected void appendFields(StringBuffer buf) {
		appendBody(buf);
	}

	/**
	 * Written after the fields; nothing by default.
	 */
	protected void appendTrailer(StringBuffer buf) {
	}

	/**
	 * A field value holding a separator cannot be sent and is left out.
	 */
	@Override
	protected void onInvalidField() {
		LogUtils.logFailure("FIX field value with a separator left out");
	}

	/**
	 * The whole message text: the type, the fields and the trailer, framed with begin string,
	 * body length and checksum.
	 */
	protected String formatHeader(String msgType) {
		StringBuffer body = new StringBuffer();
		appendField(body, 35, msgType);
		appendFields(body);
		appendTrailer(body);
		return frame(body);
	}
}
