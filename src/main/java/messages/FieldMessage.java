package messages;

/**
 * A message used only to keep the latest value of each field received for one item.
 */
public class FieldMessage extends Message2 {

	public FieldMessage(String msgType) {
		super(msgType);
	}

	/**
	 * Takes over every field of the update, replacing fields with the same tag.
	 */
	public void mergeFrom(Message2 update) {
		mergeFiltered(update);
	}
}
