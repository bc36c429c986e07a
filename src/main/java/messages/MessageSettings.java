package messages;

/**
 * Settings of the message handling.
 */
public final class MessageSettings {

	/**
	 * Whether messages are logged in summary form; off on rooted devices. Same as
	 * Message2.logEnabled, which nothing changes after start.
	 */
	public static final boolean logEnabled = Message2.logEnabled;

	private MessageSettings() {
	}
}
