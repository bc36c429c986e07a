package messages;

/**
 * Input that cannot be parsed or used, with a message saying why.
 */
public class InvalidDataException extends Exception {

	public InvalidDataException(String message) {
		super(message);
	}
}
