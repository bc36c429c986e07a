/*
 * Builds the "e" symbol search message. Each search pattern carries filter flags, which are added
 * to the default flags and sent as a base64 bitmask. Patterns with flags send the search text as a
 * symbol, together with reqMore and an optional security type filter. NAME, whose flags are empty,
 * sends the text as a search key instead.
 */
package contract;

import app.LogUtils;
import marketdata.Bitmask;
import marketdata.Flags;
import messages.Message2;
import messages.core.FixTags;

public class SymbolSearchRequest extends Message2 {

	public static enum SearchPattern {
		/**
		 * NAME has no flags, which sends its search down the search key branch.
		 */
		SYMBOL(new Flags(7)), COMPANY(new Flags(8)), SYMBOL_AND_COMPANY(new Flags(7, 8)), NAME(new Flags());

		private final Flags filterTypes;


		private Flags getFilterTypes() {

			return filterTypes;
		}


		SearchPattern(Flags filterTypes) {

			this.filterTypes = filterTypes;
		}

	}

	private static final Flags DEFAULT_FLAGS = new Flags(4, 2, 1, 6);

	public SymbolSearchRequest() {

		super("e");
	}


	public static SymbolSearchRequest createSearchRequest(String searchString, boolean limitTypes,
			SearchPattern pattern, String secTypes) {

		SymbolSearchRequest command = new SymbolSearchRequest();
		command.assignId();
		// The pattern's flags are added to this Flags built from the defaults, not to the shared
		// DEFAULT_FLAGS.
		Flags dataFlags = new Flags(DEFAULT_FLAGS);
		if (!LogUtils.isNullOrEmpty(pattern.getFilterTypes().getValues())) {
			dataFlags.addFlags(pattern.getFilterTypes());
			command.addField(FixTags.symbol.fieldOf(searchString));
			command.addField(FixTags.reqMore.field(limitTypes));
			if (secTypes != null) {
				command.addField(FixTags.secTypeFilter.fieldOf(secTypes));
			}
		} else {
			command.addField(FixTags.searchKey.fieldOf(searchString));
		}
		Bitmask datamask = Bitmask.fromFlags(dataFlags);
		command.addField(FixTags.dataFlagsExtended.fieldOf(Bitmask.toBase64(datamask)));
		return command;
	}

}
