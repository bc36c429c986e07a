/*
 * Builds one section of a contract-type listing from a response message: header strings, three
 * value groups and a list of ContractDescription items. The constructor reads the header fields
 * once and parses three of them with parseStringValues. It then groups the normalized message by
 * the conid tag and turns each resulting field map into a ContractDescription.
 */
package contract;

import app.LogUtils;
import app.ObjectVector;
import app.StringUtils;
import messages.FixFieldMap;
import messages.MessageParser;
import messages.MessageProxy;
import messages.Strings;
import messages.core.FixTags;

import java.util.ArrayList;
import java.util.List;

public class TypeGroupSection {

	private final ObjectVector m_items = new ObjectVector();
	private final String m_title;
	private final String m_subtitle;
	private final String m_kind;
	private final ValueGroup<String> m_primaryValues;
	private final ValueGroup<String> m_secondaryValues;
	private final ValueGroup<String> m_tertiaryValues;
	private final String m_description;

	public TypeGroupSection(MessageProxy msg) {
		FixFieldMap fields = msg.getFields();
		m_title = FixTags.symbol.get(fields);
		m_subtitle = FixTags.companyName.get(fields);
		m_kind = FixTags.listingExchange.get(fields);
		m_primaryValues = parseStringValues(FixTags.dividendProtected.get(fields));
		m_secondaryValues = parseStringValues(FixTags.tradingClass.get(fields));
		m_tertiaryValues = parseStringValues(FixTags.multiplier.get(fields));
		m_description = FixTags.formattedMultiplier.get(fields);
		// Each field map that groupByTags returns becomes one ContractDescription, in the order
		// the groups come back.
		int[] supportedIds = {FixTags.conid.getTag()};
		ObjectVector groups = MessageParser.groupByTags(supportedIds, msg.getNormalized());
		for (int i = 0, groupsSize = groups.size(); i < groupsSize; i++) {
			FixFieldMap desc = (FixFieldMap) groups.get(i);
			m_items.add(new ContractDescription(desc));
		}
	}

	public ObjectVector getItems() {
		return m_items;
	}

	public String getDescription() {
		return m_description;
	}

	public ValueGroup<String> getPrimaryValues() {
		return m_primaryValues;
	}

	public ValueGroup<String> getSecondaryValues() {
		return m_secondaryValues;
	}

	public ValueGroup<String> getTertiaryValues() {
		return m_tertiaryValues;
	}

	/**
	 * @return number of sub-sections.
	 */
	public int getItemCount() {
		return m_items.size();
	}

	public ContractDescription getFirstItem() {
		// Needs at least one item, so check getItemCount first.
		return (ContractDescription) m_items.get(0);
	}

	/**
	 * @param quotedFixString FIX value of entries separated by RS, each optionally followed by ";true" to mark it as the default.
	 * @return values and the default value, or null for an empty input
	 */
	public static ValueGroup<String> parseStringValues(String quotedFixString) {
		// "A<RS>B;true<RS>C" gives values [A, B, C] with default B. An entry's first part is kept
		// even when its modifier is rejected; a modifier other than "true", or a second default,
		// is logged and ignored, so the first default stays. Empty input returns null rather than
		// an empty group.
		ValueGroup<String> result = null;
		if (!LogUtils.isEmptyText(quotedFixString)) {
			List<String> initial = null;
			String defaultValue = null;

			initial = new ArrayList<String>(2);
			{
				List<String> stringModifiers = StringUtils.splitToList(quotedFixString, Strings.RS_STRING);
				for (String stringModifier : stringModifiers) {
					List<String> kv = StringUtils.splitToList(stringModifier, ";");
					if (!LogUtils.isEmptyList(kv)) {
						String val = kv.get(0);
						initial.add(val);
						if (kv.size() > 1) {
							if (defaultValue == null) {
								String modifier = kv.get(1);
								if (LogUtils.equalsIgnoreEmpty(modifier, "true")) {
									defaultValue = val;
								} else {
									LogUtils.logFailure(String.format("TypeGroupSection.parseStringValues: default value modifier '%s' is unexpected in '%s'", modifier, quotedFixString));
								}
							} else {
								LogUtils.logFailure(String.format("TypeGroupSection.parseStringValues: more than one default values in '%s'", quotedFixString));
							}
						}
					}
				}
			}
			result = new ValueGroup<String>(initial, defaultValue);
		}
		return result;
	}

	public static class ValueGroup<T> {
		private final List<T> m_values = new ArrayList<T>();
		private final T m_default;

		public ValueGroup(List<T> values, T defaultValue) {
			// Copies the values into its own list, so later changes to the caller's list do not
			// affect the group; a null list throws.
			m_values.addAll(values);
			m_default = defaultValue;
		}

		public ValueGroup(List<T> values) {
			this(values, null);
		}

		public List<T> getValues() {
			return m_values;
		}

		public T getDefaultValue() {
			return m_default;
		}
	}
}
