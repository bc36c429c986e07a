package messages;

import app.LogUtils;
import app.StringUtils;

import app.core.EscapeUtils;
import app.fixmsg.SessionSettings;

import com.connection.fix.FixUtils;

import messages.core.FixTags;

/**
 * Wraps a received message string and keeps both the raw text and a normalized form. Single values
 * come from a direct text scan of the normalized string until getFields parses it once into a
 * cached FixFieldMap. From then on, getValue reads from that map.
 */
public class MessageProxy implements MessageContext {
	private static final String prefixMarker =
		Strings.separator + FixTags.jsonPayload.getTag();
	private final String original;
	private final String normalized;
	private FixFieldMap fieldTable;
	private boolean strict;

	public String getOriginal() {
		return original;
	}

	public String getNormalized() {
		return normalized;
	}

	public boolean isStrict() {
		return strict;
	}

	public MessageProxy(String message) {
		this(message, false);
	}

	public MessageProxy(String message, boolean strict) {
		this.original = message;
		String normalizedFix = message;
		// Normalization happens only when SessionSettings.sendLocale is set. Java escapes are
		// undone only if the separator followed by the jsonPayload tag appears. Hex escapes are
		// decoded only if an ESC character is present.
		if (SessionSettings.sendLocale) {
			if (normalizedFix.contains(prefixMarker)) {
				normalizedFix = EscapeUtils.unescapeJava(normalizedFix);
			}
			if (normalizedFix.indexOf('\u001b') >= 0) {
				normalizedFix = StringUtils.decodeHexEscapes(normalizedFix);
			}
		}
		this.normalized = normalizedFix;
		this.strict = strict;
	}

	public String toSummary() {
		StringBuilder aux = new StringBuilder();
		aux.append(35)
				.append("=").append(getValue(35)).append(FixUtils.SOH_STRING);
		String fieldValue = getValue(FixTags.subType.getTag());
		if (LogUtils.isNotEmpty(fieldValue)) {
			aux.append(FixTags.subType.getTag())
					.append("=").append(fieldValue).append(FixUtils.SOH_STRING);
		}
		fieldValue = getValue(FixTags.requestId.getTag());
		if (LogUtils.isNotEmpty(fieldValue)) {
			aux.append(FixTags.requestId.getTag())
					.append("=").append(fieldValue);
		}
		aux.append("...");
		return aux.toString();
	}

	/**
	 * A first match not at the start and not preceded by the separator, such as "35=" inside
	 * "135=", triggers a retry on separator+tag. pos is then moved past the separator. With S as
	 * the separator, "135=xS35=DS" yields "D". The value runs to the next separator or to the end.
	 * Exceptions are logged and give null.
	 */
	private static String extractTag(String message, int tag) {
		String aRet = null;
		try {
			String tagLookFor = tag + "=";
			int pos = message.indexOf(tagLookFor);
			if (pos >= 0) {
				if (pos > 0 && message.charAt(pos - 1) != Strings.separatorChar) {
					String sepTag = Strings.separator + tagLookFor;
					pos = message.indexOf(sepTag);
					if (pos >= 0) {
						pos += sepTag.length() - tagLookFor.length();
					}
				}
				if (pos >= 0) {
					int pos2 = message.indexOf(Strings.separator, pos + 1);
					if (pos2 > 0) {
						aRet = message.substring(pos + tagLookFor.length(), pos2);
					} else {
						aRet = message.substring(pos + tagLookFor.length());
					}
				}
			}
		} catch (Exception ignore) {
			LogUtils.logException(ignore);
		}
		return aRet;
	}

	public String getValue(int tag) {
		return fieldTable != null ? fieldTable.getString(tag) : extractTag(normalized, tag);
	}

	public FixFieldMap getFields() {
		if (fieldTable == null) {
			fieldTable = FixFieldMap.fromString(normalized);
		}
		return fieldTable;
	}

	@Override
	public String toString() {
		return "MessageProxy[" + normalized + "]";
	}
}
