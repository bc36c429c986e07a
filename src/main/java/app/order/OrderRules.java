/*
 * Parses an order-rules JSON reply. "DV" holds one preset keyed by its order-type alias, "D" holds
 * time in force, size and "DSZ", and the reply also carries an error text, a preset name and a
 * flag array. Invalid field ids from the preset and from the "D" fields collect in one
 * invalidFields set. Static helpers overlay a second reply onto a first, attach profit-taker or
 * stop-loss presets, and build a request JSON in the same "D"/"DV" layout the constructor reads.
 */
package app.order;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.LogUtils;
import pricing.PriceRule;
import pricing.TradingControl;

public class OrderRules {

	/**
	 * The ids 8, 14 and 15 match those parseSizeRule adds literally when the time in force is
	 * invalid.
	 */
	protected static final OrderPreset.PresetField tifField = new OrderPreset.PresetField("TIF", 8, 14, 15);
	private static final OrderPreset.PresetField sizeField = new OrderPreset.PresetField("SIZE", 2);
	public static final OrderPreset.PresetField dszField = new OrderPreset.PresetField("DSZ", 3);


	/**
	 * Stays null when "DV" has no keys, or when its key is an empty alias other than the "invalid"
	 * marker.
	 */
	private OrderPreset presets;

	private Set<Integer> invalidFields = new LinkedHashSet<Integer>();
	private TimeInForce sizeRule;
	private Double sizeValue;
	private Double dszValue;
	private Boolean pmAlgo;
	private String error;
	private String presetName;
	/**
	 * Null when the reply has no "FG" array, and false when the array has no "BLK" flag.
	 */
	private Boolean blocked;
	private boolean closeOnly;
	private boolean scaleOnly;
	private boolean pnsOnly;




	public TimeInForce getSizeRule() {
		return sizeRule;
	}
	public Double getSizeValue() {
		return sizeValue;
	}
	public Double getDszValue() {
		return dszValue;
	}
	public Boolean getPmAlgo() {
		return pmAlgo;
	}
	public OrderPreset getPresets() {
		return presets;
	}
	public String getError() {
		return error;
	}
	public Set<Integer> getInvalidFields() {
		return invalidFields;
	}
	public Boolean getBlocked() {
		return blocked;
	}

	public boolean isCloseOnly() {
		return closeOnly;
	}

	public boolean isScaleOnly() {
		return scaleOnly;
	}

	public boolean isPnsOnly() {
		return pnsOnly;
	}

	public String getPresetName() {
		// A preset name that was never read is reported as empty text.
		return LogUtils.nullToEmpty(presetName);
	}

	public String getPresetLabel() {
		return getPresetName();
	}

	/**
	 * True when the rules name no preset.
	 */
	public Boolean isBlankPreset() {
		return LogUtils.isEmpty(presetName);
	}



	public void setPresets(final OrderPreset aPresets) {
		presets = aPresets;
	}
	public void setError(final String aError) {
		error = aError;
	}


	/**
	 * A JSONException thrown partway through is logged, and every field not yet read keeps its
	 * default.
	 */
	public OrderRules(final String json, PriceRule priceRule) {
		if (LogUtils.hasText(json)) {
			try {
				final JSONObject jsonObject = new JSONObject(json);


				// The payload is logged only while a login is pending.
				if (TradingControl.isLoginPending()) {
					LogUtils.logMessage("OrderPresets<> json=" + jsonObject);
				}

				// An absent "DV" (or "D" below), as in an error-only reply, reads as empty.
				final JSONObject DV = jsonObject.has("DV") ? jsonObject.getJSONObject("DV") : new JSONObject();
				final Iterator<String> keysLimit = DV.keys();
				// Only the first key of "DV" is read, as the order-type alias.
				if (keysLimit.hasNext()) {

					final String v = keysLimit.next();
					final OrderType orderType = OrderType.fromAlias(v);

					// Only the "invalid" marker makes an empty preset and records id 16; any other
					// empty alias leaves presets null.
					if (OrderType.EMPTY.equals(orderType)) {
						if (OrderPreset.isInvalid(v)) {
							final OrderPreset empty = new OrderPreset();
							empty.setOrderType(OrderType.EMPTY);
							setPresets(empty);
							invalidFields.add(16);
						}
					} else {
						JSONObject LMT = DV.getJSONObject(v);
						OrderPreset presets = OrderPreset.fromJson(orderType, LMT, priceRule);
						if (presets != null) {
							setPresets(presets);
							// The preset's set already includes the ids of its attached orders,
							// copied by its setters.
							invalidFields.addAll(presets.getInvalidFields());
						}
					}
					if (TradingControl.isLoginPending()) {
						LogUtils.logMessage(" invalidFields=" + invalidFields);
					}
				}

				// A missing "D" reads as an empty object, so the size rule and both sizes come
				// from absent keys.
				final JSONObject D = jsonObject.has("D") ? jsonObject.getJSONObject("D") : new JSONObject();
				sizeRule = parseSizeRule(D);
				sizeValue = readDoubleField(D, sizeField);
				dszValue = readDoubleField(D, dszField);
				pmAlgo = D.optBoolean("PMALGO", false);

				// optString returns empty text for a missing key, so an absent "ERR" or "PN"
				// becomes empty.
				error = jsonObject.optString("ERR");
				presetName = jsonObject.optString("PN");

				final JSONArray FLAGS = jsonObject.optJSONArray("FG");



				if (TradingControl.isLoginPending()) {
					LogUtils.logMessage(" FLAGS=" + FLAGS);
				}

				if (FLAGS != null) {
					blocked = false;
					// The order does not matter, because each flag only sets its own boolean to
					// true.
					for (int i=FLAGS.length()-1; i>=0; i--) {
						final String s = FLAGS.getString(i);
						if (LogUtils.matchesFlag(s, "BLK")) {
							blocked = true;
						} else if (LogUtils.matchesFlag(s, "CLS")) {
							closeOnly = true;
						} else if (LogUtils.matchesFlag(s, "SCN")) {
							scaleOnly = true;
						} else if (LogUtils.matchesFlag(s, "PNS")) {
							pnsOnly = true;
						}
					}
				}
			} catch (JSONException ex) {
				LogUtils.logFailure("Could not parse json payload (8082) from OrderRulesResponse message.");
			}
		} else {
			LogUtils.logFailure("JSON payload (8082) in OrderRulesResponse message is null. Cannot create Order Presets.");
		}
	}


	/**
	 * Reads the time in force; an invalid value marks its fields invalid.
	 */
	protected TimeInForce parseSizeRule(JSONObject json) {
		// The invalid ids are the time-in-force ids for the main order, profit taker and stop
		// loss. Both markers yield TimeInForce.BLANK.
		final String value = json.optString(tifField.getKey());
		TimeInForce ret;
		if (OrderPreset.isInvalid(value)) {
			invalidFields.add(8);
			invalidFields.add(14);
			invalidFields.add(15);
			ret = TimeInForce.BLANK;
		} else if (OrderPreset.isEmpty(value)) {
			ret = TimeInForce.BLANK;
		} else {
			ret = TimeInForce.fromString(value, false);
		}
		return ret;
	}

	/**
	 * Unlike the preset reader, this one uses Double.MAX_VALUE for both markers and always records
	 * the main id. A value that fails to parse yields null.
	 */
	private Double readDoubleField(JSONObject json, OrderPreset.PresetField key) {
		Double ret = null;
		final String value = json.optString(key.getKey());
		if (value != null) {
			if (OrderPreset.isInvalid(value)) {
				invalidFields.add(key.getId());
				ret = Double.MAX_VALUE;
			} else if (OrderPreset.isEmpty(value)) {
				ret = Double.MAX_VALUE;
			} else {
				try {
					ret = Double.parseDouble(value);
				} catch (NumberFormatException ex) {
					/* ignore */
				}
			}
		}
		return ret;
	}

	public static OrderRules parse(final String json, PriceRule priceRule) {
		// Empty text yields null without reaching the constructor, so its failure log is not
		// written.
		return LogUtils.isEmptyText(json) ? null : new OrderRules(json, priceRule);
	}


	/**
	 * Overlays each non-null value of the second preset onto the first, but not orth or the
	 * attached orders. If the second has no preset, the first keeps its values but its type
	 * becomes EMPTY. If the first has no preset, the second's preset object is shared, not copied.
	 * Only the second preset's invalid ids are added, not the ones from its "D" fields. The error
	 * is always replaced, even with empty text.
	 */
	public static void mergeFrom(final OrderRules _first, final OrderRules _second) {
		if (_first != null && _second != null) {
			OrderPreset first = _first.getPresets();
			OrderPreset second = _second.getPresets();
			if (first != null) {
				if (second != null) {
					if (second.getOrderType() != null) {
						first.setOrderType(second.getOrderType());
					}
					if (second.getLimitPrice() != null) {
						first.setLimitPrice(second.getLimitPrice());
					}
					if (second.getPercentChange() != null) {
						first.setPercentChange(second.getPercentChange());
					}
					if (second.getStopPrice() != null) {
						first.setStopPrice(second.getStopPrice());
					}
					if (second.getTrailAmount() != null) {
						first.setTrailAmount(second.getTrailAmount());
					}
					if (second.getTrailUnit() != null) {
						first.setTrailUnit(second.getTrailUnit());
					}
					if (second.getRefOffset() != null) {
						first.setRefOffset(second.getRefOffset());
					}
					if (second.getTrailType() != null) {
						first.setTrailType(second.getTrailType());
					}
				} else {
					first.setOrderType(OrderType.EMPTY);
				}
			} else {
				_first.setPresets(second);
			}
			if (second != null) {
				_first.getInvalidFields().addAll(second.getInvalidFields());
			}
			_first.setError(_second.getError());
		}
	}

	/**
	 * Does nothing to the presets unless the first reply has one. The matching attached preset is
	 * taken from the second reply, or a default is used when that reply or its attached order is
	 * missing. The setter merges the attached ids into the first preset, and those are then copied
	 * into the first reply's set. For other change types nothing is attached, but the ids and
	 * error are still copied.
	 */
	public static void attachPresets(final OrderChangeType type, final OrderRules _first, final OrderRules _second) {
		if (_first != null && _second != null) {
			OrderPreset first = _first.getPresets();
			if (first != null) {
				OrderPreset second = _second.getPresets();
				if (OrderChangeType.ATTACH_PROFIT_TAKER == type) {
					if (second != null) {
						second = second.getProfitTaker();
					}
					first.setProfitTaker(second == null ? defaultProfitTaker() : second);
				} else if (OrderChangeType.ATTACH_STOP_LOSS == type) {
					if (second != null) {
						second = second.getStopLoss();
					}
					first.setStopLoss(second == null ? defaultStopLoss() : second);
				}
				_first.getInvalidFields().addAll(first.getInvalidFields());
			}
			_first.setError(_second.getError());
		}
	}

	private static OrderPreset defaultProfitTaker() {
		OrderPreset ret = new OrderPreset();
		OrderType orderType = OrderType.LIMIT;
		ret.setOrderType(orderType);
		return ret;
	}

	/**
	 * The default stop loss is an empty order with id 11 invalid, the same id parseAttached
	 * records for an invalid stop-loss key.
	 */
	private static OrderPreset defaultStopLoss() {
		OrderPreset ret = new OrderPreset();
		ret.setOrderType(OrderType.EMPTY);
		ret.getInvalidFields().add(11);
		return ret;
	}

	/**
	 * Produces {"D": {SIZE, DSZ, TIF}, "DV": {orderPresets: {LP, SP, ROA, TA, TU, TT, ORTH, and
	 * optionally PTOD or SLOD}}}, leaving out any null argument. When isUnknown is set, the price
	 * fields are dropped but ORTH is kept.
	 */
	public static JSONObject buildRequest(
					final OrderChangeType type,
					boolean isUnknown,
                    final Object d_sz,
                    final Object d_ds,
                    final String orderPresets,
                    final Object lp_lmt,
                    final Object sp_sp,
                    final Object tt_tat,
                    final Object roa_roa,
                    final Object v_ta,
                    final Object tif_ttp,
                    final Object orth_orh,
                    final Object tu_tac,
                    final String invalid,
                    final Object prt_ptp,
                    final Object prm_prm) {

		JSONObject result;

		try {

            JSONObject root = new JSONObject();
            JSONObject D = new JSONObject();
			putIfPresent(D, sizeField.getKey(), d_sz);
            putIfPresent(D, dszField.getKey(), d_ds);
            putIfPresent(D, tifField.getKey(), tif_ttp);
            root.put("D", D);
            JSONObject DV = new JSONObject();
            JSONObject LMT = new JSONObject();
            if (!isUnknown) {
                putIfPresent(LMT, OrderPreset.LIMIT.getKey(), lp_lmt);
                putIfPresent(LMT, OrderPreset.STOP_PRICE.getKey(), sp_sp);
                putIfPresent(LMT, OrderPreset.REF_OFFSET.getKey(), roa_roa);
                putIfPresent(LMT, OrderPreset.TRAIL_AMOUNT.getKey(), v_ta);
                putIfPresent(LMT, OrderPreset.TRAIL_UNIT.getKey(), tu_tac);
                putIfPresent(LMT, OrderPreset.TRAIL_TYPE.getKey(), tt_tat);
            }
            putIfPresent(LMT, "ORTH", orth_orh);

            // Filled only for a stop loss with a non-null invalid argument, as {LP: prm_prm, SP:
            // prt_ptp}; otherwise it stays an empty object.
            JSONObject attachType = new JSONObject();
            String nestedKey;
            final String key;
            if (type == OrderChangeType.ATTACH_PROFIT_TAKER) {
                key = "invalid";
                nestedKey = "PTOD";
            } else if (type == OrderChangeType.ATTACH_STOP_LOSS) {
                if (invalid != null) {
                    putIfPresent(attachType, OrderPreset.LIMIT.getKey(), prm_prm);
                    putIfPresent(attachType, OrderPreset.STOP_PRICE.getKey(), prt_ptp);
                    // The caller's string becomes the nested order-type alias, which parseAttached
                    // reads back as the key of SLOD.
                    key = invalid;
                    nestedKey = "SLOD";
                } else {
                    key = "invalid";
                    nestedKey = "SLOD";
                }
            } else {
                nestedKey = null;
                key = "invalid";
            }
            // Change types other than the two attach types add no attached section.
            if (nestedKey != null) {
                JSONObject nested = new JSONObject();
                nested.put(key, attachType);
                LMT.put(nestedKey, nested);
            }
            DV.put(orderPresets, LMT);
            root.put("DV", DV);

			result = root;
		} catch (JSONException e) {
			LogUtils.logFailure("Could not create secondary order rules request");
			// On a JSON failure the caller gets null rather than a partial object.
			result = null;
		}

		return result;
	}

	private static void putIfPresent(final JSONObject root, final String field, final Object value) throws JSONException {
		// Skipping nulls leaves absent arguments out of the request instead of storing them as
		// JSON null.
		if (value != null) {
			root.put(field, value);
		}
	}
}
