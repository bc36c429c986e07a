/*
 * Turns a status message into order fields. Each public OrderFieldKey registers itself, in
 * declaration order, in a shared registry, and populateOrder looks up each registered tag number
 * in the message's parsed fields. Single-valued hits are parsed by the key's tag definition and
 * added to the OrderStatusRecord. Tags that are absent from the message, or repeated in it, are
 * left out.
 */
package app.order;

import app.ObjectVector;
import java.util.Hashtable;
import messages.MessageParser;
import messages.MessageProxy;
import messages.core.FixTags;

public class OrderFields {
	/**
	 * Must stay declared above the key fields: each OrderFieldKey constructor calls register
	 * during static initialization, and static fields initialize in source order.
	 */
	private static final ObjectVector registry = new ObjectVector();
	public static final OrderFieldKey orderIdField = new OrderFieldKey("order id", FixTags.orderId);

	public static final OrderFieldKey conidExField = new OrderFieldKey("conidex", FixTags.conidex);

	public static final OrderFieldKey symbolField = new OrderFieldKey("symbol", FixTags.symbol);

	public static final OrderFieldKey sideField = new OrderFieldKey("side", FixTags.side);

	public static final OrderFieldKey description1Field = new OrderFieldKey("description1", FixTags.contractDescription1);

	public static final OrderFieldKey description2Field = new OrderFieldKey("description2", FixTags.contractDescription2);

	public static final OrderFieldKey listingExchangeField = new OrderFieldKey("listingExchange", FixTags.listingExchange);

	public static final OrderFieldKey optionAcctField = new OrderFieldKey("option_acct", FixTags.optionAcct);

	public static final OrderFieldKey companyField = new OrderFieldKey("company", FixTags.companyName);

	public static final OrderFieldKey sizeField = new OrderFieldKey("size", FixTags.size);

	public static final OrderFieldKey displayField = new OrderFieldKey("display", FixTags.displaySize);

	public static final OrderFieldKey accountField = new OrderFieldKey("account", FixTags.account);

	public static final OrderFieldKey typeField = new OrderFieldKey("type", FixTags.orderType);

	/**
	 * Limit and stop use the plain price tags and are parsed from the message's string values,
	 * unlike the decimal variants that FieldMappings sends.
	 */
	public static final OrderFieldKey limitField = new OrderFieldKey("limit", FixTags.limitPrice);

	public static final OrderFieldKey stopField = new OrderFieldKey("stop", FixTags.stopPrice);

	public static final OrderFieldKey offsetAmtField = new OrderFieldKey("offset amt", FixTags.offsetAmount);

	public static final OrderFieldKey offsetPctField = new OrderFieldKey("offset pct", FixTags.offsetPct);

	public static final OrderFieldKey trailingAmtField = new OrderFieldKey("trailing amt", FixTags.trailingAmount);

	public static final OrderFieldKey trailingAmtUnitField = new OrderFieldKey("trailing amt unit", FixTags.trailingAmountUnit);

	public static final OrderFieldKey cumFillField = new OrderFieldKey("cum fill", FixTags.cumFill);

	public static final OrderFieldKey ordStatusField = new OrderFieldKey("ord status", FixTags.orderStatus);

	public static final OrderFieldKey tifField = new OrderFieldKey("tif", FixTags.tif);

	public static final OrderFieldKey startTimeField = new OrderFieldKey("start time", FixTags.startTime);

	public static final OrderFieldKey endTimeField = new OrderFieldKey("end time", FixTags.endTime);

	public static final OrderFieldKey fgColorField = new OrderFieldKey("fg color", FixTags.fgColor);

	public static final OrderFieldKey bgColorField = new OrderFieldKey("bg color", FixTags.bgColor);

	public static final OrderFieldKey notEditableField = new OrderFieldKey("not editable", FixTags.orderNotEditable);

	public static final OrderFieldKey cannotCancelField = new OrderFieldKey("cannot cancel", FixTags.cannotCancelOrder);

	public static final OrderFieldKey outsideRthField = new OrderFieldKey("outside rth", FixTags.outsideRth);

	public static final OrderFieldKey securityTypeField = new OrderFieldKey("security type", FixTags.secType);

	public static final OrderFieldKey availChartPeriodsField = new OrderFieldKey("avail chart periods", FixTags.availableChartPeriods);

	/**
	 * Order activity is read from the alertActive tag, the same tag that
	 * OrderStatusTracker.getOrderActive reads back.
	 */
	public static final OrderFieldKey orderActiveField = new OrderFieldKey("order active", FixTags.alertActive);

	public static final OrderFieldKey parentOrderIdField = new OrderFieldKey("parent_order_id", FixTags.parentOrderId);

	public static final OrderFieldKey lmtPriceOffsetField = new OrderFieldKey("lmt price offset", FixTags.limitPriceOffset);

	public static final OrderFieldKey workingIndicatorField = new OrderFieldKey("working indicator", FixTags.workingIndicator);

	/**
	 * The label here is taken from the tag's own name rather than written out.
	 */
	public static final OrderFieldKey attachOrderTypesField = new OrderFieldKey(FixTags.attachOrderTypes.getName(), FixTags.attachOrderTypes);

	public static final OrderFieldKey allocationMethodField = new OrderFieldKey("allocation method", FixTags.allocationMethod);

	public static final OrderFieldKey allocationPercentageField = new OrderFieldKey("allocation percentage", FixTags.allocationPercentage);

	public static final OrderFieldKey orderSubtypeField = new OrderFieldKey("order subtype", FixTags.orderSubtype);

	public static final OrderFieldKey algoAttributesField = new OrderFieldKey("algo attributes", FixTags.algoAttribs);

	public static final OrderFieldKey editableFieldsField = new OrderFieldKey("editable fields", FixTags.editableFields);

	public static void populateOrder(MessageProxy msg, OrderStatusRecord accountOrder) {
		// parseFields works on the normalized form of the message and yields a table keyed by
		// Integer tag number, with each value an ObjectVector of the strings found for that tag.
		Hashtable fields = MessageParser.parseFields(msg.getNormalized());
		int count = registry.size();
		// Keys are tried in registry order, so fields are added to the record in declaration
		// order.
		for (int i = 0; i < count; i++) {
			OrderFieldKey field = (OrderFieldKey) registry.get(i);

			// A new Integer is built for each lookup; Hashtable matches keys by equals, so the
			// boxed tag number still finds the entry.
			ObjectVector value = (ObjectVector) fields.get(new Integer(field.getCode()));
			// A tag that occurs more than once yields a vector larger than one and is skipped. For
			// example, two limit values leave the record with no limit field at all.
			if ((value != null) && (value.size() == 1)) {
				accountOrder.addField(field.encode((String) value.get(0)));
			}
		}
	}

	/**
	 * Called from the OrderFieldKey constructor; nothing rejects duplicates.
	 */
	public static void register(OrderFieldKey lookup) {
		registry.add(lookup);
	}
}
