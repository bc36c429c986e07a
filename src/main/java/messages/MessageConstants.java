package messages;

/**
 * Separators used inside message values.
 */
public final class MessageConstants {

	/** Between the items of a list value */
	public static final String LIST_SEPARATOR = Strings.LIST_SEPARATOR;

	private MessageConstants() {
	}
}
