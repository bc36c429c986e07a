/*
 * Turns a bond-filter response into filter groups for a listener, and converts the chosen filter
 * values to and from the JSON sent back. process either forwards the message's error text or
 * parses the JSON payload into FilterGroup lists, each led by the shared allValuesFilter entry.
 * createFilterJson writes selected values as col_id/selected_value pairs and skips that entry.
 * findFilterValue reads one pair back and falls back to that entry when the pair is absent.
 * findCurrencyFilter picks the "USD" value out of the group matching placeholderGroup's column, in
 * the form createFilterJson accepts.
 */
package contract;

import atws.shared.AppResources;
import atws.shared.lang.ResourceLookup;
import app.JsonHelper;
import app.LogUtils;
import app.handlers.CommandListener;
import com.connection.fix.FixUtils;
import messages.FixFieldMap;
import messages.MessageProxy;
import messages.core.FixTags;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class BondFilteringCommand implements CommandListener {

	public BondFilteringCommand(Listener listener) {
		m_listener = listener;
	}

	@Override
	public void process(MessageProxy msg) {
		FixFieldMap fields = msg.getFields();
		// An error is reported only when the isOk field is present and false; a message without
		// isOk is parsed as a success.
		if (FixTags.isOk.has(fields) && !FixTags.isOk.get(fields)) {
			m_listener.onError(FixTags.text.get(fields));
		} else {
			String jsonPayload = FixTags.jsonPayload.get(fields);
			List<FilterGroup> filters = new ArrayList<FilterGroup>();
			boolean hasEuro = false;
			// Any exception thrown while parsing is logged and replaced by the localized generic
			// error, and the method returns at once, so the listener never receives a partial
			// filter list.
			try {
				JSONObject _json = new JSONObject(jsonPayload);
				hasEuro = JsonHelper.getBooleanOrFalse(_json, "has_non_tradable");
				JSONArray array = JsonHelper.getArrayOrNull(_json, "filters");
				// When the filters array is empty the listener still gets an empty list together
				// with the flag.
				if (!LogUtils.isEmptyArray(array)) {
					for (int i = 0; i < array.length(); i++) {
						JSONObject data = array.getJSONObject(i);
						String columnId = JsonHelper.getStringOrNull(data, "column_id");
						String displayText = JsonHelper.getStringOrNull(data, "display_text");
						JSONArray filtering_values = JsonHelper.getArrayOrNull(data, "filtering_values");

						List<FilterValue<String>> values = new ArrayList<FilterValue<String>>();
						// Every group's values start with the same allValuesFilter instance, so
						// index 0 of each list is the "all" choice and the server's values follow
						// in payload order.
						values.add(allValuesFilter);
						for (int j = 0; j < filtering_values.length(); j++) {
							JSONObject value = filtering_values.getJSONObject(j);
							// Each value records its group's column id, which createFilterJson
							// later writes as "col_id".
							values.add(new FilterValue<String>(JsonHelper.getStringOrNull(value, "value"), JsonHelper.getStringOrNull(value, "text"), columnId));
						}
						filters.add(new FilterGroup(columnId, displayText, values));
					}
				}
			} catch (Exception e) {
				LogUtils.logError("BondFilteringCommand.process failed", e);
				m_listener.onError(ResourceLookup.getString(AppResources.StringRes.ERROR));
				return;
			}
			m_listener.onFilters(filters, hasEuro);
		}
	}

	public interface Listener {
		void onFilters(List<FilterGroup> filters, boolean hasEuro);

		void onError(String error);
	}

	private final Listener m_listener;

	/**
	 * Equality compares column ids only, which lets List.indexOf find a group by passing
	 * placeholderGroup.
	 */
	public static class FilterGroup {
		private final String columnId;
		private final String displayText;
		private final List<FilterValue<String>> checkboxes;

		public String getColumnId() {
			return columnId;
		}

		public String getDisplayText() {
			return displayText;
		}

		public List<FilterValue<String>> getValues() {
			return checkboxes;
		}

		private FilterGroup(String columnId, String displayText, List<FilterValue<String>> checkboxes) {
			this.columnId = columnId;
			this.displayText = displayText;
			// The group keeps its own copy of the list, so later changes to the caller's list do
			// not reach it.
			this.checkboxes = new ArrayList<FilterValue<String>>(checkboxes);
		}

		@Override
		public boolean equals(Object o) {
			if (this == o) return true;
			if (o == null || getClass() != o.getClass()) return false;
			FilterGroup filterGroup = (FilterGroup) o;
			return LogUtils.equalsOrBothEmpty(filterGroup.columnId, columnId);
		}

		// group looked up by column id only (see equals)
		private static final FilterGroup placeholderGroup = new FilterGroup("5" /* Currency */, "5", Collections.<FilterValue<String>>emptyList());
	}

	/**
	 * Filter value with its display text and column id; equality is by value only.
	 */
	public static class FilterValue<T> {
		/**
		 * Only value takes part in equals; text is used for display and columnId for the JSON
		 * built by createFilterJson.
		 */
		private final T value;
		private final String text;
		private final String columnId;

		public FilterValue(T value, String text) {
			this(value, text, null);
		}

		public FilterValue(T value, String text, String columnId) {
			this.value = value;
			this.text = text;
			this.columnId = columnId;
		}

		public T getValue() {
			return value;
		}

		@Override
		public String toString() {
			// Shows text, or the value's string form when text is empty, so ("USD", "") shows
			// "USD".
			return LogUtils.isNotEmpty(text) ? text : String.valueOf(value);
		}

		@Override
		public boolean equals(Object o) {
			if (this == o) return true;
			if (o == null || getClass() != o.getClass()) return false;
			FilterValue<?> that = (FilterValue<?>) o;
			return LogUtils.equalsNullSafe(that.value, value);
		}
	}

	/**
	 * Compared only by value, so it matches any incoming "USD" entry whatever its text or column.
	 */
	private static final FilterValue<String> usdFilter = new FilterValue<String>("USD", "USD");

	/**
	 * The "all" entry, with SOH_STRING as its value; since equality is by value, createFilterJson
	 * skips any entry with that value and findFilterValue returns this instance when nothing is
	 * selected.
	 */
	private static FilterValue<String> allValuesFilter = new FilterValue<String>(FixUtils.SOH_STRING, ResourceLookup.getString(AppResources.StringRes.ALL));

	/**
	 * Builds the filter JSON object.
	 *
	 * @param displayEuroBonds - "include_non_tradable" property
	 * @param currencyFilters  - nullable list to send as "filter_values"
	 * @return {"include_non_tradable": displayEuroBonds, "filter_values": [{"col_id": ..., "selected_value": ...}]}, or null on failure
	 */
	public static JSONObject createFilterJson(Boolean displayEuroBonds, List<FilterValue<String>> currencyFilters) {
		JSONObject result = new JSONObject();
		try {
			// A null flag leaves the key out rather than writing false.
			if (displayEuroBonds != null) {
				result.put("include_non_tradable", displayEuroBonds);
			}
			if (!LogUtils.isEmptyList(currencyFilters)) {
				JSONArray array = new JSONArray();
				result.put("filter_values", array);
				for (FilterValue<String> filterValue : currencyFilters) {
					// The "all" entry means no selection and is not sent; if it is the only entry,
					// "filter_values" is still written, as an empty array, because the array is
					// added before the loop.
					if (LogUtils.equalsNullSafe(filterValue, allValuesFilter)) {
						continue;
					}
					JSONObject item = new JSONObject();
					array.put(item);
					// For example, the USD value that findCurrencyFilter returns for column "5"
					// becomes {"col_id": "5", "selected_value": "USD"}.
					item.put("col_id", filterValue.columnId);
					item.put("selected_value", filterValue.value);
				}
			}
		} catch (Exception e) {
			LogUtils.logError("contract.BondFilteringCommand.createFilterJson", e);
			return null;
		}
		return result;
	}

	/**
	 * Parses same type of json that's passed to createFilterJson, in order
	 * to find respective "selected_value" by specified column_id.
	 *
	 * @param columnId   - the "col_id" property
	 * @param jsonObject - {"filter_values": [{"col_id": ..., "selected_value": ...}]}
	 * @return - allValuesFilter if corresponding json object missing
	 */
	public static FilterValue<String> findFilterValue(String columnId, JSONObject jsonObject) {
		JSONArray filter_values = null;
		try {
			if (jsonObject != null) {
				filter_values = JsonHelper.getArrayOrNull(jsonObject, "filter_values");
			}
			if (filter_values != null) {
				for (int i = 0; i < filter_values.length(); i++) {
					JSONObject value = filter_values.getJSONObject(i);
					// The first entry whose col_id matches wins, and its selected_value serves as
					// both value and text, so "USD" gives a FilterValue shown as "USD".
					if (LogUtils.equalsOrBothEmpty(JsonHelper.getStringOrNull(value, "col_id"), columnId)) {
						String selected_value = JsonHelper.getStringOrNull(value, "selected_value");
						return new FilterValue<String>(selected_value, selected_value, columnId);
					}
				}
			}
		} catch (Exception e) {
			// Parse errors end in the same allValuesFilter result as a missing entry.
			LogUtils.logError("contract.BondFilteringCommand.findFilterValue", e);
		}
		return allValuesFilter;
	}

	public static List<FilterValue<String>> findCurrencyFilter(List<FilterGroup> incomingFilters) {
		if (!LogUtils.isEmptyList(incomingFilters)) {
			// indexOf calls placeholderGroup.equals on each group, so this finds the first group
			// whose column id is "5", whatever its text or values.
			int groupIndex = incomingFilters.indexOf(FilterGroup.placeholderGroup);
			if (groupIndex >= 0) {
				List<FilterValue<String>> currencyFilters = incomingFilters.get(groupIndex).getValues();
				if (!LogUtils.isEmptyList(currencyFilters)) {
					int currencyIndex = currencyFilters.indexOf(usdFilter);
					if (currencyIndex >= 0) {
						List<FilterValue<String>> objects = new ArrayList<FilterValue<String>>();
						// Returns the incoming entry rather than usdFilter, so the result keeps
						// the server's text and column id for createFilterJson. It returns null
						// when the list, the group or the USD value is missing.
						objects.add(currencyFilters.get(currencyIndex));
						return objects;
					}
				}
			}
		}
		return null;
	}
}
