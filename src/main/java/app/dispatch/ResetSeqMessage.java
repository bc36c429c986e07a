/*
 * Builds a "z" message with subtype "M" and an isOk flag carrying resetMtu, its id assigned after
 * both fields.
 */
package app.dispatch;

import static messages.core.FixTags.isOk;
import static messages.core.FixTags.subType;

import messages.Message2;

public class ResetSeqMessage extends Message2 {
	private ResetSeqMessage() {
		super("z");
	}

	public static ResetSeqMessage create(boolean resetMtu) {
		ResetSeqMessage msg = new ResetSeqMessage();
		msg.add(subType.create("M"));
		msg.add(isOk.create(resetMtu));
		msg.assignId();
		return msg;
	}
}
