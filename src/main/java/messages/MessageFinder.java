package messages;

import java.util.List;

/**
 * Finds the items of a message that carries several of them.
 */
public final class MessageFinder {

	private MessageFinder() {
	}

	/**
	 * One message per occurrence of the tag, holding that field and the fields after it up to
	 * the next occurrence.
	 */
	public static List<Message2> find(int tag, Message2 source) {
		return MessageParser.splitRepeatingGroup(tag, source);
	}
}
