package app.order;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

import app.LogUtils;
import app.ObjectVector;
import messages.Message2;
import messages.MessageParser;
import messages.MessageProxy;
import messages.core.FixTag;
import messages.core.FixTags;

/**
 * Defines the TaggedRequest field definitions for orders.  Order fields
 * keys are created using well-known global tags.
 */

public class OrderListFields {

	/**
	 * Holds the registered TaggedRequest field definitions by their tag.
	 */
	private static final Map<Integer, TaggedRequest> fieldsById = new HashMap<Integer, TaggedRequest>();

	/**
	 * Common order field definitions.
	 */
	public static final TaggedRequest orderId = new TaggedRequest("order id", FixTags.orderId );
	public static final TaggedRequest parentId = new TaggedRequest("parent id", FixTags.parentOrderId );
	public static final TaggedRequest side = new TaggedRequest("side", FixTags.side );
	public static final TaggedRequest size = new TaggedRequest("size", FixTags.size );
	public static final TaggedRequest symbol = new TaggedRequest("symbol",  FixTags.symbol);
	public static final TaggedRequest conidEx = new TaggedRequest("conidex", FixTags.conidex);
	public static final TaggedRequest description1 = new TaggedRequest("description1", FixTags.contractDescription1);
	public static final TaggedRequest description2 = new TaggedRequest("description2",  FixTags.contractDescription2);
	public static final TaggedRequest contractSortKey = new TaggedRequest("contract_sort_key", FixTags.orderTypeAlt2_Value_Decimal);
	public static final TaggedRequest orderDetailsShort = new TaggedRequest("order_details_short", FixTags.orderTypeAlt1_Value_Decimal);
	public static final TaggedRequest listingExchange = new TaggedRequest("listingExchange",  FixTags.listingExchange);
	public static final TaggedRequest company = new TaggedRequest("company",  FixTags.companyName);
 	public static final TaggedRequest securityType = new TaggedRequest("security type",  FixTags.secType);
 	public static final TaggedRequest description = new TaggedRequest("description", FixTags.orderDescription);
 	public static final TaggedRequest orderTime = new TaggedRequest("order time", FixTags.orderTime);
 	public static final TaggedRequest orderType = new TaggedRequest("order type", FixTags.orderType);
 	public static final TaggedRequest orderSubtype = new TaggedRequest("order subtype", FixTags.orderSubtype);
 	public static final TaggedRequest cumFill = new TaggedRequest("cum fill", FixTags.cumFill);
 	public static final TaggedRequest fgColor = new TaggedRequest("fg color", FixTags.fgColor);
 	public static final TaggedRequest bgColor = new TaggedRequest("bg color", FixTags.bgColor);
 	public static final TaggedRequest availChartPeriods = new TaggedRequest("avail chart periods", FixTags.availableChartPeriods);
 	public static final TaggedRequest avgPrice = new TaggedRequest("avg price",FixTags.averagePrice);
 	public static final TaggedRequest lastPrice = new TaggedRequest("last price", FixTags.lastPrice);
 	/**
 	 * This shares the name "last price" with lastPrice but is keyed by a different tag, so both
 	 * can be looked up independently.
 	 */
 	public static final TaggedRequest lastPriceAlt = new TaggedRequest("last price", FixTags.dataTicker);
	public static final TaggedRequest orderStatus = new TaggedRequest("order status", FixTags.orderStatus );
	public static final TaggedRequest haltedContract = new TaggedRequest("halted contract", FixTags.widePriceAttributes);
	public static final TaggedRequest description4 = new TaggedRequest("description4", FixTags.contractDescription4);

	public static final TaggedRequest bidPrice = new TaggedRequest("bid_price", FixTags.bidPrice);
	public static final TaggedRequest askPrice = new TaggedRequest("ask_price", FixTags.askPrice);

	public static final TaggedRequest marketDataAvailability = new TaggedRequest("market_data_availability", FixTags.marketDataAvailability);
	public static final TaggedRequest priceRenderingHint = new TaggedRequest("price_rendering_hint", FixTags.priceRenderingHint);

	public static final TaggedRequest oiOrderAction = new TaggedRequest("oi_order_action", FixTags.orderInfoExerciseAction);

	/**
	 * Converts the message's order fields into a list of Message2 values,
	 * one per value index of the parsed fields.
	 * @param message The message whose fields are converted.
	 * @return A non-null list of Message2 objects.
	 */
	public static ObjectVector buildOrderValues(final MessageProxy message) {
		ObjectVector values;

		// Groups are taken by the order-id tag only to decide whether the message carries any
		// orders; the groups themselves are not used further.
		ObjectVector groups = MessageParser.groupByTag(FixTags.orderId.getDefinition(), message.getNormalized());

		// If the message has no order id group, return an empty list:
		if ( LogUtils.isEmpty(groups) ) {
			values = new ObjectVector();
		} else {
			values = new ObjectVector();

			// Parse the message's fields; the n-th value of every field
			// goes into the n-th Message2 of the result:

			Hashtable fields = MessageParser.parseFields(message.getNormalized());

			// Every parsed tag is walked, so each result Message2 collects one value from every
			// tag that has at least that many values.
			for (Iterator i=fields.keySet().iterator(); i.hasNext(); ) {
				Integer id = (Integer)i.next();	
				ObjectVector fieldValues = (ObjectVector) fields.get(id);

				if (fieldValues != null) {
					int numValues = fieldValues.size();
					for ( int valNo=0; valNo < numValues; valNo++ ) {

						Message2 value;

						// Result entries are created lazily: the first field with n values grows
						// the list to n, and later fields reuse entries by index. If fields have
						// different value counts, the higher-indexed entries only receive the
						// fields that reach them.
						if (values.size() < (valNo+1)) {
							value = new Message2("");
							values.add(value);
						} else {
							value = (Message2) values.get(valNo);
						}

						String strVal = (String) fieldValues.get(valNo);

						FixTag fixTag = null;
					
						// First try to map this message to an app-defined field:

						TaggedRequest field = fieldsById.get(id);						
						if (field != null) {
							fixTag = field.select(strVal);

						// If no app-defined field found,
						// try to map it to a well-known tag:

						} else {
							FixTags.FixTag fixTagDef = FixTags.findRegisteredTag(id);
							if (fixTagDef != null) {
								fixTag = fixTagDef.parseValue(strVal);
							
							// Finally, try the tag definitions:

							} else {
								FixTags.TagDefinition tagDefinition = FixTags.findTagDefinition(id);
								if (tagDefinition != null) {
									fixTag = tagDefinition.parseValue(strVal);
								}
							}
						}

						// Add the resolved field to the message:

						if (fixTag != null) {
							value.addField( fixTag );
						}
					}
				}
			}
		} 
		return values;
	}

	/**
	 * Registers an order field definition by its tag.
	 * 
	 * @param field The field to register.
	 */
	static void register( TaggedRequest field ) {
		fieldsById.put(field.getCount(), field );
	}
}
