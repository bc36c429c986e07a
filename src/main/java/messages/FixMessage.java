package messages;

/**
 * A FIX message built field by field, sent as Message2 is.
 */
public class FixMessage extends Message2 {

	public FixMessage(String msgType) {
		super(msgType);
	}

	public FixMessage(Message2 other) {
		super(other);
	}
}
