/*
 * Order status message. create fills the no-argument form with a sequence number, an id, a sub
 * type and an order id. The MessageProxy form keeps only the sub type, request id and order id of
 * a reply, and isCancelled and hasAccount read those copied fields.
 */
package app.order;

import app.LogUtils;
import messages.FixFieldMap;
import messages.Message2;
import messages.MessageProxy;
import messages.core.FixTags;

public class OrderStatusRecord extends Message2 {
	@Override
	public boolean hasBody() {
		return true;
	}

	@Override
	public String encrypt(String msgVersion) {
		return buildSummary(msgVersion);
	}

	public OrderStatusRecord() {
		super("m");
	}

	public OrderStatusRecord(MessageProxy src) {
		super("?");

		FixFieldMap fields = src.getFields();

		addField(FixTags.subType.createTag(FixTags.subType.readFrom(fields)));
		addField(FixTags.requestId.createTag(FixTags.requestId.readFrom(fields)));
		addField(FixTags.orderId.createTag(FixTags.orderId.readFrom(fields)));
	}

	public boolean isCancelled() {
		return LogUtils.isSameValue(FixTags.subType.readFrom(this), "C");
	}

	public boolean hasAccount() {
		return LogUtils.isNotEmpty(FixTags.requestId.readFrom(this));
	}

	public static OrderStatusRecord create(Long orderIdent, boolean isOpen, long requestId) {
		OrderStatusRecord result = new OrderStatusRecord();

		result.setSequenceNumber(requestId);
		result.assignId();

		// isOpen chooses sub type S, otherwise Q; on the reply side, a sub type of C is what
		// isCancelled reports as cancelled.
		result.addField(FixTags.subType.createTag(isOpen ? "S" : "Q"));

		result.addField(FixTags.orderId.createTag(orderIdent));

		return result;
	}
}
