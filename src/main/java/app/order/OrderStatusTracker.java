/*
 * Tracks the live status of one order. subscribe sends an order status request through
 * TradingControl with a callback that merges each reply into the stored OrderStatusRecord and
 * notifies a MarketDataListener; unsubscribe clears the listener and sends a request with a null
 * order id. The getters read single tags from the stored record, and attributes holds the algo
 * attributes parsed from the latest accepted reply that had them. requestId tracks the pending
 * request: sendRequest cancels it before sending another, and each callback clears it when a
 * reply, error or timeout arrives.
 */
package app.order;

import app.LogUtils;
import app.ObjectVector;
import app.StringUtils;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.Map;
import messages.core.FixTag;
import messages.core.FixTags;
import pricing.TradingControl;

public class OrderStatusTracker {
	/**
	 * Set by subscribeWith and cleared by unsubscribe. Callbacks read it on each event, so replies
	 * that arrive after unsubscribe reach no listener.
	 */
	private MarketDataListener listener;

	/**
	 * Latest accepted status, null until the first update is accepted; isPresent tests it.
	 */
	private OrderStatusRecord order;

	private Map<String, String> attributes;

	private String requestId;

	private Long orderId;

	public Long getOrderId() {
		return this.orderId;
	}

	public String getLocalOrderId() {
		return FixTags.localOrderId.readFrom(this.order);
	}

	public String getParentOrderId() {
		return FixTags.parentOrderId.readFrom(this.order);
	}

	public String getConidEx() {
		return FixTags.conidex.readFrom(this.order);
	}

	public Character getSide() {
		return FixTags.side.readFrom(this.order);
	}

	public Character getOptionAcct() {
		return FixTags.optionAcct.readFrom(this.order);
	}

	public Number getSize() {
		return FixTags.size.readFrom(this.order);
	}

	public Double getDisplaySize() {
		return LogUtils.toDouble(FixTags.displaySize.readInteger(this.order));
	}

	public String getAccount() {
		return FixTags.account.readFrom(this.order);
	}

	public String getType() {
		return FixTags.orderType.readFrom(this.order);
	}

	public String getOrderSubtype() {
		return FixTags.orderSubtype.readFrom(this.order);
	}

	public String getLimit() {
		return FixTags.limitPrice.readFrom(this.order);
	}

	public String getLimitPrice() {
		return FixTags.limitPrice.readFrom(this.order);
	}

	public String getStop() {
		return FixTags.stopPrice.readFrom(this.order);
	}

	public Double getOffsetAmount() {
		return FixTags.offsetAmount.readFrom(this.order);
	}

	public Double getOffsetPercent() {
		return FixTags.offsetPct.readFrom(this.order);
	}

	public Double getTrailingAmount() {
		return FixTags.trailingAmount.readFrom(this.order);
	}

	public String getTrailingAmountUnit() {
		return FixTags.trailingAmountUnit.readFrom(this.order);
	}

	public Number getCumFill() {
		return FixTags.cumFill.readFrom(this.order);
	}

	public String getOrdStatus() {
		return FixTags.orderStatus.readFrom(this.order);
	}

	public String getTif() {
		return FixTags.tif.readFrom(this.order);
	}

	public String getStartTime() {
		return FixTags.startTime.readFrom(this.order);
	}

	public String getEndTime() {
		return FixTags.endTime.readFrom(this.order);
	}

	public String getFgColor() {
		return FixTags.fgColor.readFrom(this.order);
	}

	public String getBgColor() {
		return FixTags.bgColor.readFrom(this.order);
	}

	public Boolean getNotEditable() {
		return FixTags.orderNotEditable.readFrom(this.order);
	}

	public Boolean getCannotCancel() {
		return FixTags.cannotCancelOrder.readFrom(this.order);
	}

	public Boolean getOutsideRth() {
		return FixTags.outsideRth.readFrom(this.order);
	}

	public Boolean getUsePriceManagementAlgo() {
		return FixTags.usePriceManagementAlgo.readFrom(this.order);
	}

	public Boolean getOrderActive() {
		return FixTags.alertActive.readFrom(this.order);
	}

	public boolean isPresent() {
		return this.order != null;
	}

	public Double getLmtPriceOffset() {
		return FixTags.limitPriceOffset.readFrom(this.order);
	}

	public Character getWorkingIndicator() {
		return FixTags.workingIndicator.readFrom(this.order);
	}

	public Integer getAttachOrderTypes() {
		return FixTags.attachOrderTypes.readInteger(this.order);
	}

	public Character getAllocationMethod() {
		return FixTags.allocationMethod.readFrom(this.order);
	}

	public Double getAllocationPercentage() {
		return FixTags.allocationPercentage.readFrom(this.order);
	}

	public Map<String, String> getAttributes() {
		return this.attributes;
	}

	public String getAlgoAttributes() {
		return FixTags.editableFields.readFrom(this.order);
	}

	/**
	 * Adds the size and the cumulative fill, treating a missing value as zero, then floors the
	 * sum. For example, size 100 and fill 25.5 give 125.5, which is floored to 125 and returned as
	 * 125.0.
	 */
	public double getEffectiveSize() {
		double result = 0.0D;
		Number size = getSize();
		Number cumFill = getCumFill();
		if (size != null) {
			result += size.doubleValue();
		}
		if (cumFill != null) {
			result += cumFill.doubleValue();
		}
		return Double.valueOf(Math.floor(result)).intValue();
	}

	public OrderStatusTracker(Long orderId) {
		this.orderId = orderId;
	}

	/**
	 * True from subscribe until unsubscribe (the listener they set and clear), replies or not.
	 */
	public boolean isSubscribed() {
		return this.listener != null;
	}

	public void subscribe(MarketDataListener listener) {
		// Asks for all fields with a timeout of -1, which is passed on unchanged to
		// TradingControl.
		subscribeWith(listener, true, -1L);
	}

	public void subscribeWith(MarketDataListener listener, boolean requestAll, long timeout) {
		this.listener = listener;
		sendRequest(this.orderId, requestAll, timeout, new MarketDataSubscriber() {
			@Override
			public void onUpdate(OrderStatusRecord update) {
				// Cleared first because the request has completed, so a later sendRequest will not
				// try to cancel it.
				OrderStatusTracker.this.requestId = null;

				MarketDataListener listener = OrderStatusTracker.this.listener;
				if (listener != null) {
					if (LogUtils.isRecording()) {
						LogUtils.logMessage(StringUtils.concat("requestOrderStatus.OK: ", update));
					}

					boolean subOrderCancel = false;

					// When a status is already stored, a cancelled reply replaces it outright,
					// while any other reply first inherits every stored field it lacks; both kinds
					// are then accepted.
					if ((OrderStatusTracker.this.order != null) && (update.isCancelled())) {
						subOrderCancel = true;
					}

					if ((OrderStatusTracker.this.order != null) && (!update.isCancelled())) {
						// carry over fields of the previous status that the update lacks
						ObjectVector ordFields = OrderStatusTracker.this.order.getFields();

						int cnt = ordFields.size();
						for (int i = 0; i < cnt; i++) {
							FixTag field = (FixTag) ordFields.get(i);
							// Fields are matched by tag number, so a tag the update already
							// carries keeps the update's value.
							if (update.getFieldValue(field.getDefinition().getTag()) == null) {
								update.addField(field);
							}
						}
						subOrderCancel = true;
					}

					// When no status is stored, a reply is accepted only if it has a non-empty
					// request id. An accepted reply refreshes the attributes, becomes the stored
					// status and triggers listener.onStart.
					if ((subOrderCancel) || (update.hasAccount())) {
						OrderStatusTracker.this.updateAttributes(update);

						OrderStatusTracker.this.order = update;
						listener.onStart();
					}
				}
			}

			@Override
			public void onError(String text) {
				OrderStatusTracker.this.requestId = null;

				MarketDataListener listener = OrderStatusTracker.this.listener;
				if (listener != null) {
					LogUtils.logFailure("requestOrderStatus.fail: " + text);
					listener.onError(text);
				}
			}

			@Override
			public void onStart() {
				// Reached on timeout, which the listener receives as onStop.
				OrderStatusTracker.this.requestId = null;

				MarketDataListener listener = OrderStatusTracker.this.listener;
				if (listener != null) {
					listener.onStop();
				}
			}

			@Override
			public Long getSubscriptionId() {
				// OrderStatusListener.dispatch compares this id with incoming request ids to
				// decide which pushed data belongs to this tracker.
				return OrderStatusTracker.this.orderId;
			}

			@Override
			public void onData(Hashtable data, Long requestId, Long requestTypes) {
				MarketDataListener listener = OrderStatusTracker.this.listener;
				if (listener != null) {
					listener.onData(data, requestId, requestTypes);
				}
			}
		});
	}

	private void sendRequest(Long orderId, boolean requestAll, long timeout, MarketDataSubscriber subscriber) {
		// Cancels the previous pending request before replacing requestId with the new one. That
		// id may be null after a reply has cleared it.
		TradingControl.getInstance().cancelOrderRequest(this.requestId);
		this.requestId = TradingControl.getInstance().sendOrderRequest(orderId, requestAll, timeout, subscriber);
	}

	public void unsubscribe() {
		// Cleared before the request is sent, so callbacks from the earlier subscription stop
		// notifying the listener from then on.
		this.listener = null;
		// Sends a null order id with requestAll true and a timeout of -1. These callbacks only log
		// and clear requestId, except onData, which forwards data only if a listener has been set
		// again.
		sendRequest(null, true, -1L, new MarketDataSubscriber() {
			@Override
			public void onUpdate(OrderStatusRecord update) {
				OrderStatusTracker.this.requestId = null;

				if (LogUtils.isRecording()) {
					LogUtils.logMessage(StringUtils.concat("requestOrderStatus.unsubscribe.OK: ", update));
				}
			}

			@Override
			public void onError(String text) {
				OrderStatusTracker.this.requestId = null;
				if (LogUtils.isNotEmpty(text)) {
					LogUtils.logFailure("requestOrderStatus.unsubscribe.fail: " + text);
				}
			}

			@Override
			public void onStart() {
				OrderStatusTracker.this.requestId = null;

				if (LogUtils.isRecording()) {
					LogUtils.logMessage("Fail on timeout on unsubscribe");
				}
			}

			@Override
			public Long getSubscriptionId() {
				return OrderStatusTracker.this.orderId;
			}

			@Override
			public void onData(Hashtable data, Long requestId, Long requestTypes) {
				MarketDataListener listener = OrderStatusTracker.this.listener;
				if (listener != null) {
					listener.onData(data, requestId, requestTypes);
				}
			}
		});
	}

	private void updateAttributes(OrderStatusRecord update) {
		// A reply without algo attributes leaves the previous map in place rather than clearing
		// it.
		Map<String, String> newAttributes = parseAttributes(update);
		if (newAttributes != null) {
			this.attributes = newAttributes;
		}
	}

	// entries are separated by U+001E, key and value within an entry by U+001D
	private Map<String, String> parseAttributes(OrderStatusRecord update) {
		// Example: a raw value of key a, U+001D, 1, U+001E, key b gives {a=1, b=""}. An entry
		// without a value maps to the empty string, and a repeated key keeps its first position
		// but takes the later value.
		String algoAttribsRaw = FixTags.algoAttribs.readFrom(update);
		if (LogUtils.isNotEmpty(algoAttribsRaw)) {
			String[] algoAttribsParts = algoAttribsRaw.split("\u001e");
			// String.split drops trailing empty strings, so a value made only of separators gives
			// no parts, and null is returned.
			if (algoAttribsParts.length > 0) {
				Map<String, String> newAttributes = new LinkedHashMap<>();
				for (String algoAttribsPart : algoAttribsParts) {
					String[] algoAttribsSubParts = algoAttribsPart.split("\u001d");
					String value = algoAttribsSubParts.length > 1 ? algoAttribsSubParts[1] : "";
					newAttributes.put(algoAttribsSubParts[0], value);
				}
				return newAttributes;
			}
		}
		return null;
	}
}
