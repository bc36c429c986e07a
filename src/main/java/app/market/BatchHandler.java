/*
 * Receives parsed messages and plain text from the AbstractFixHandler base. Each message becomes a
 * MessageParser whose tokens are grouped by the conidex tag, and both kinds of input go to one
 * UpdateListener.
 */
package app.market;

import app.handlers.AbstractFixHandler;
import app.handlers.JsonResponseHandler;
import messages.MessageProxy;
import messages.core.FixTags;

public class BatchHandler extends AbstractFixHandler implements JsonResponseHandler {
  private static final int[] fieldIds = {FixTags.conidex.getTag()};
  private final UpdateListener listener;

  public BatchHandler(UpdateListener listener) {
    this.listener = listener;
  }

  @Override
  protected void handleMessage(MessageProxy message) {
    this.listener.onBatch(new MessageParser(message, fieldIds));
  }

  @Override
  protected void handleText(String value) {
    this.listener.onText(value);
  }
}
