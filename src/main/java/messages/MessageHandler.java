package messages;

/**
 * Hooks for the message handling.
 */
public interface MessageHandler {

	/**
	 * Told when the handling meets an event worth reacting to.
	 */
	interface Listener {
		void onEvent();
	}
}
