/*
 * Extends the account record with bond fields and keeps one shared instance per contract.
 * getInstance keeps instances in a synchronized map and creates a missing entry under the map's
 * lock. applyMessage first runs the base merge, then reads each bond tag, stores it and appends
 * its column id to the list the base returned. getBondValue walks the stored JSON object along a
 * path of keys, and reset with resetSession also clears the JSON, isin and stateCode.
 */
package pricing;

import app.LogUtils;
import contract.ComboContract;
import marketdata.ColumnIds;
import messages.Message2;
import messages.core.FixTags;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Bond contract extension
 *
 */
public class BondInfo extends AccountInfo {
	private static final Map<ComboContract, BondInfo> instances = Collections.synchronizedMap(new HashMap<ComboContract, BondInfo>());
	private JSONObject bondJson;
	private String bondRating;
	private String bondType;
	private String debtClass;
	private String isin;
	private String organizationType;
	private String stateCode;
	private String calendarsDaysToLtd;
	/**
	 * The same sentinel applyMessage compares getInt's result against, so a message without the
	 * tag leaves this value as is.
	 */
	private int priceRenderingHint = Integer.MAX_VALUE;
	private int contractResearchCapabilities;
	/**
	 * Private so instances come only from getInstance, one per contract.
	 */
	private BondInfo(ComboContract contract) {
		super(contract);
	} 
	public JSONObject getBondJson() {
		return bondJson;
	}
	public String getBondName() {
		return bondType;
	}
	public String getBondIssuer() {
		return debtClass;
	}
	public String getBondStatus() {
		return isin;
	}
	public String getBondCurrency() {
		return organizationType;
	}
	public String getBondDate() {
		return stateCode;
	}
	public String getBondSeries() {
		return calendarsDaysToLtd;
	}
	public int getBondLimit() {
		return priceRenderingHint;
	}
	public int getBondRank() {
		return contractResearchCapabilities;
	}
	public static BondInfo getInstance(ComboContract contract) {
		// Double-checked lookup: the first get takes the synchronized map's own lock, and the
		// second get under the lock ensures one instance per contract.
		BondInfo ret = instances.get(contract);
		if (ret == null) {
			synchronized(instances) {
				ret = instances.get(contract);
				if (ret == null) {
					instances.put(contract, ret = new BondInfo(contract));
				}
			}
		}
		return ret;
	}
	@Override
	public List<Integer> applyMessage(Message2 msg2) {
		final List<Integer>  ret = super.applyMessage(msg2);
		String value = FixTags.bondFixedData.get(msg2);
		if (value != null) {
			// Invalid JSON is logged and bondJson keeps its previous value, yet the column id is
			// still added because the tag was present.
			try {
				bondJson = new JSONObject(value);
			} catch (JSONException jsone) {
				LogUtils.logFailure("Invalid Bond Data JSON: " + jsone.getMessage());
			}
			ret.add(ColumnIds.FIELD_171);
		}
		value = FixTags.bondRating.get(msg2);
		if (value != null) {
			bondRating = value;
			ret.add(ColumnIds.FIELD_167);
		}
		value = FixTags.bondType.get(msg2);
		if (value != null) {
			bondType = value;
			ret.add(ColumnIds.FIELD_169);
		}
		value = FixTags.debtClass.get(msg2);
		if (value != null) {
			debtClass = value;
			ret.add(ColumnIds.FIELD_166);
		}
		value = FixTags.isin.get(msg2);
		if (value != null) {
			isin = value;
			ret.add(ColumnIds.FIELD_170);
		}
		value = FixTags.organizationType.get(msg2);
		if (value != null) {
			organizationType = value;
			ret.add(ColumnIds.FIELD_165);
		}
		value = FixTags.stateCode.get(msg2);
		if (value != null) {
			stateCode = value;
			ret.add(ColumnIds.FIELD_168);
		}
		value = FixTags.calendarsDaysToLtd.get(msg2);
		if (value != null) {
			calendarsDaysToLtd = value;
			ret.add(ColumnIds.FIELD_60);
		}
		int value1 = FixTags.priceRenderingHint.getInt(msg2);
		if (value1 != Integer.MAX_VALUE) {
			priceRenderingHint = value1;
			ret.add(ColumnIds.FIELD_46);
		}
		// Presence is tested by null here, unlike the sentinel check used for priceRenderingHint.
		Integer value0 = FixTags.contractResearchCapabilities.getInteger(msg2);
		if (value0 != null) {
			contractResearchCapabilities = value0.intValue();
			ret.add(ColumnIds.FIELD_53);
		}
		return ret;
	}
	@Override
	public void reset(boolean resetSession) {
		super.reset(resetSession);
		// With resetSession only bondJson, isin and stateCode are cleared; the other bond fields
		// keep their values until a message replaces them.
		if (resetSession) {
			bondJson = null;
			isin = null;
			stateCode = null;
		}
	}
	/**
	 * Every field but the last names a nested object to descend into, and the last is the string
	 * key read; ("a","b") reads bondJson["a"]["b"]. A null bondJson or any JSONException, such as
	 * a missing key, gives null.
	 */
	public String getBondValue(String... fields) {
		String ret = null;
		if (bondJson != null) {
			final String name = fields[fields.length - 1];
			try {
				JSONObject json = bondJson;
				if (fields.length > 1) {
					for (int i = 0; i < fields.length - 1; i++) {
						json = json.getJSONObject(fields[i]);
					}
				}
				ret = json.getString(name);
			} catch (JSONException jsone) {
			}
		}
		return ret;
	}
}
