/*
 * Callback for parsed message batches and plain text, as BatchHandler delivers them.
 */
package app.market;

public interface UpdateListener {

  void onBatch(MessageParser message);

  void onText(String text);

}
